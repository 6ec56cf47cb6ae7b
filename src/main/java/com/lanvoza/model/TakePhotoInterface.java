package com.lanvoza.model;

/**
 * Callbacks a photo screen uses to end itself or to report an unfinished photo.
 */
public interface TakePhotoInterface {

    /**
     * Demande de finir l'activity photo
     */
    void finishActivity();

    /**
     * Avertir que la photo n'a pas été finalisé
     */
    void cancelLastPhotoIngredient();
}
