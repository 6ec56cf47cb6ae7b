/*
 * Holds one product capture (barcode, brand id, category) with a product photo and a list of
 * ingredient and info photos, and stores itself as JSON in SharedPreferences under the key
 * ean_userId. The constructor with arguments sets a random id, the creation time and the current
 * user id. When offline mode is off, it also marks the entry selected and dumped if the user's
 * selected entity is of type "marque" and lists this brand among its reply-as brands. delete
 * removes the photo files, empties the list, then drops the stored entry.
 */
package com.lanvoza.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvoza.App;
import com.lanvoza.model.BrandReplyAs;
import com.lanvoza.model.Entite;
import com.lanvoza.model.User;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Lets stored JSON that carries extra properties still be read back without failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionViewer implements Serializable {

    private PhotoViewer photoProduit;
    private ArrayList<PhotoViewer> photoIngredients = new ArrayList<>();
    /**
     * ean and userId together form the preferences key, so both must be set before saving or
     * deleting.
     */
    private String ean, id, topLevelCategory = "cosmetic", id_marque_produit, uploadId, userId;
    /**
     * Flags are the strings "0" and "1", not booleans.
     */
    private String selected="0", dumped="0", selectedEntiteId="";
    private long created_at;
    private boolean uploaded = false;


    /**
     * Leaves every field at its default; Jackson needs this form to rebuild an instance from
     * stored JSON.
     */
    public CollectionViewer() {
    }

    public CollectionViewer(String ean, String id_marque_produit, String topLevelCategory){

        Context context = App.getContext();
        this.id = UUID.randomUUID().toString();
        this.ean = ean;
        this.id_marque_produit = id_marque_produit;
        this.topLevelCategory = topLevelCategory;
        // Seconds since the epoch, not milliseconds.
        this.created_at = System.currentTimeMillis()/1000;
        this.userId = UserUtils.getInstance(context).getId();

        // In offline mode the user is not read, so selected and dumped stay "0".
        if(!Tools.isOfflineModeEnabled(context)) {
            User currentUser = UserUtils.getInstance(context).getUser();
            if (currentUser.getEntiteSelect() != null) {
                Entite currentEntityActive = currentUser.getEntiteSelect();
                if (currentEntityActive.getType().equals("marque")) {
                    for (BrandReplyAs brandReplyAs : currentEntityActive.getBrandReplyAs()) {
                        // The first matching brand sets the flags and stops the loop.
                        if (brandReplyAs.getId().equals(id_marque_produit)) {
                            dumped = "1";
                            selected = "1";
                            selectedEntiteId = currentEntityActive.getId();
                            break;
                        }
                    }
                }
            }
        }
    }

    public void addPhotoProduit(File file){
        // Type code 0; an earlier product photo is replaced without its file being deleted here.
        photoProduit = new PhotoViewer(file, 0, ean);
    }

    /**
     * Ingredient photos (code 1) and info photos (code 2) share one list, so positions in
     * removePhotoIngredients count both kinds.
     */
    public void addPhotoIngredients(File file){
        photoIngredients.add(new PhotoViewer(file, 1, ean));
    }
    public void addPhotoInfos(File file){
        photoIngredients.add(new PhotoViewer(file, 2, ean));
    }

    public void removePhotoProduit(){
        if(photoProduit != null) {
            photoProduit.getFile().delete();
            photoProduit = null;
        }
    }

    /**
     * position must be in range, or get throws IndexOutOfBoundsException; the file is deleted
     * before the entry is removed.
     */
    public void removePhotoIngredients(int position){
        if(photoIngredients.get(position) != null) {
            photoIngredients.get(position).getFile().delete();
            photoIngredients.remove(position);
        }
    }

    public String getId() {
        return id;
    }

    public String getEan() {
        return ean;
    }

    public PhotoViewer getPhotoProduit() {
        return photoProduit;
    }

    public ArrayList<PhotoViewer> getPhotoIngredients() {
        return photoIngredients;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public void savePreference(SharedPreferences preferences){
        ObjectMapper objectMapper = new ObjectMapper();
        String json = "";
        try {
            // On a serialization error the exception is only printed and the stored value stays as
            // it was.
            json = objectMapper.writeValueAsString(this);
            preferences.edit()
                    .putString(this.ean + "_" + this.userId, json)
                    .apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public void delete(SharedPreferences preferences){

        removePhotoProduit();

        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // walked.
        for (Iterator<PhotoViewer> iterator = photoIngredients.iterator(); iterator.hasNext(); ) {
            PhotoViewer photo = iterator.next();
            photo.getFile().delete();
            iterator.remove();
        }

        removePreference(preferences);
    }

    private void removePreference(SharedPreferences preferences){
        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
        try {
            // Any exception is reported to Crashlytics instead of reaching the caller.
            sharedPreferencesEditor.remove(this.ean + "_" + this.userId).apply();
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public String getId_marque_produit() {
        return id_marque_produit;
    }

    public String getTopLevelCategory() {
        return topLevelCategory;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getUserId() {
        return userId;
    }

    public String getSelected() {
        return selected;
    }

    public String getDumped() {
        return dumped;
    }

    public String getSelectedEntiteId() {
        return selectedEntiteId;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isUploaded() {
        return uploaded;
    }
}
