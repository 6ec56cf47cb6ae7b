/*
 * Records a product view in a Couchbase Lite database, keeping one document per ean and user pair.
 * updateOrInsert loads the document with that id. It either copies the item's top-level fields
 * onto it again and appends a view entry, or builds a fresh document through initDocument, which
 * applies the same two steps; the result is then saved. All values are fixed at construction
 * except requirePhotos, which must be set before updateOrInsert to reach the new view entry.
 */
package com.lanvoza.model;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.MutableArray;
import com.couchbase.lite.MutableDictionary;
import com.couchbase.lite.MutableDocument;
import com.lanvoza.tools.LocaleHelper;

public class OfflineHistoryItem {

    private String id;
    private String ean;
    private String userId;
    private long createdAt;
    private Boolean isScan = true;
    /**
     * Field initializers run in declaration order, so this copies isScan's true and starts true.
     */
    private Boolean isMiniFiche = isScan;
    private Boolean requirePhotos = false;
    private String locale_device;
    private String version;

    public OfflineHistoryItem(String ean, User user) {
        //produit-id
        this.id = ean + "-" + user.getId();
        this.ean = ean;
        this.userId = user.getId();
        // Whole seconds, the division dropping the milliseconds: 5999 ms becomes 5.
        createdAt = System.currentTimeMillis() / 1000L;
        this.locale_device = LocaleHelper.localeToString();
        this.version = "1.42.1";
    }



    /**
     * Overwrites the top-level keys, so on an existing document they reflect the latest view;
     * created_at is stored as a double.
     */
    public void setHistoryInfo(MutableDocument mutableDocument) {
        mutableDocument.setString("ean", this.ean);
        mutableDocument.setString("id_user", this.userId);
        mutableDocument.setBoolean("is_scan", this.isScan);
        mutableDocument.setDouble("created_at", this.createdAt);
        mutableDocument.setString("locale_device", this.locale_device);
    }


    /**
     * Each call appends exactly one snapshot of the item's current values, so calling it twice
     * records two views.
     */
    public void addViewInfo(MutableDocument mutableDocument) {

        MutableDictionary viewDictionary = new MutableDictionary();
        viewDictionary.setString("locale_device", this.locale_device);
        viewDictionary.setBoolean("is_scan", this.isScan);
        viewDictionary.setBoolean("is_mini_fiche", this.isMiniFiche);
        viewDictionary.setBoolean("require_photos", this.requirePhotos);
        viewDictionary.setDouble("created_at", this.createdAt);
        if(this.version != null) viewDictionary.setString("version", this.version);

        //Si le tableau vues existait déjà on le recupère
        MutableArray viewsArray = mutableDocument.getArray("views");
        //Si il n'existait pas encore on le créé
        if (viewsArray == null) viewsArray = new MutableArray();

        //On ajoute cette vue à la liste
        viewsArray.addDictionary(viewDictionary);

        // Writing the array back attaches a newly created one to the document.
        mutableDocument.setArray("views", viewsArray);

    }


    public MutableDocument initDocument() {
        //Initialisation d'un nouveau document
        MutableDocument mDoc = new MutableDocument(this.id);
        setHistoryInfo(mDoc);
        addViewInfo(mDoc);
        return mDoc;
    }


    /**
     * Call setRequirePhotos first if needed, since the view entry copies requirePhotos at this
     * point.
     */
    public void updateOrInsert(Database database) {
        //On vérifie si ce produit a déjà été visité
        Document document = database.getDocument(this.id);

        MutableDocument mDoc;
        if (document != null) {
            //Si cette recherche existe déjà, on rajoute les nouvelles infos
            mDoc = document.toMutable();
            setHistoryInfo(mDoc);
            addViewInfo(mDoc);
        } else {
            //Sinon on créé un nouveau document
            mDoc = initDocument();
        }

        try {
            database.save(mDoc);
        } catch (CouchbaseLiteException e) {
            //Échec d'enregistrement ignoré
        }
    }

    public void setRequirePhotos(Boolean requirePhotos) {
        this.requirePhotos = requirePhotos;
    }
}
