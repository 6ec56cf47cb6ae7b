/*
 * Holds a product prediction read from JSON together with local editing state. Jackson fills the
 * scored values, compositions, the nested product and the extra key-value fields list. The
 * "images" object is flattened into image and thumbnail by unpackNestedImages. Other state is set
 * through setters: files to upload, the OCR file list with its active index, eans, brand id,
 * category and collection. The is_bio flag lives as an entry of fields, read and written through
 * getFieldBio and setFieldBio rather than as a field of its own.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)


public class Prediction implements Serializable{

    /**
     * Built from the runtime class name, giving "IB-Prediction" for this class.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    @JsonProperty("id")
    private Integer id;


    @JsonProperty("score")
    private Float score;

    @JsonProperty("category_name")
    private String category_name;

    @JsonProperty("category_id")
    private Integer category_id;

    @JsonProperty("collection_id")
    private String collection_id;


    @JsonProperty("compositions")
    private ArrayList<InciComposition> compositions;


    @JsonProperty("created_at")
    private Long created_at;


    @JsonProperty("updated_at")
    private Long updated_at;

    @JsonProperty("title")
    private String title;

    @JsonProperty("is_approximate_score")
    private boolean is_approximate_score;


    @JsonProperty("is_unrated")
    private boolean is_unrated;

    /**
     * The JSON key "product" fills productLight.
     */
    @JsonProperty("product")
    private ProductLight productLight;

    /**
     * image and thumbnail get no key of their own: they come from the nested "images" object or
     * from setImage and setThumbnail.
     */
    private String image;


    private String thumbnail;


    @JsonProperty("fields")
    private ArrayList<PredictionField> fields;

    private boolean congratulations;

    /**
     * Opération de dé-imbrication des images qui sont une map dans le Json
     */
    @JsonProperty("images")
    private void unpackNestedImages(Map<String,Object> images) {
        // Each call overwrites both values, and missing keys leave null: {"image":"a"} sets image
        // to "a" and thumbnail to null. A non-string value makes the cast throw
        // ClassCastException.
        image = (String)images.get("image");
        thumbnail = (String)images.get("thumbnail");
    }



    public Integer getId() {
        return id;
    }

    public boolean isUnrated() {
        return this.is_unrated;
    }

    public String getTitle() {
        return title;
    }

    public Float getScore() {
        return score;
    }

    public Integer getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public Long getCreated_at() {
        return created_at;
    }

    public Long getUpdated_at() {
        return this.updated_at;
    }

    public ArrayList<InciComposition> getCompositions() {
        return compositions;
    }

    public String getImage() {
        return this.image;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public boolean isApproximate_score() { return this.is_approximate_score; }

    public ArrayList<PredictionField> getFields() {
        return fields;
    }

    public boolean getFieldBio() {
        boolean is_bio = false;
        if(fields != null) {
            for (PredictionField field : fields) {
                // The first "is_bio" entry wins; no list or no such entry gives false. The
                // comparison expects each entry to have a non-null field name.
                if (field.getField().equals("is_bio")) return field.getValueAsBoolean();
            }
        }
        return is_bio;
    }



    /**
     * imageDelete, imageToUpload, lines and imageRecroppedToUpload carry no JsonProperty and are
     * set through their setters.
     */
    private boolean imageDelete;

    private File imageToUpload;

    private String lines;

    private boolean imageRecroppedToUpload = false;

    public boolean isImageDelete() {
        return imageDelete;
    }

    public File getImageToUpload() {
        return imageToUpload;
    }

    public void setCompositions(ArrayList<InciComposition> inciCompositions) {
        this.compositions = inciCompositions;
    }

    public void setCategory_id(Integer category_id) {
        this.category_id = category_id;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageToUpload(File imageToUpload) {
        this.imageToUpload = imageToUpload;
    }

    public void setImageDelete(boolean imageDelete) {
        this.imageDelete = imageDelete;
    }


    public void setImage(String image) {
        this.image = image;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }


    /**
     * If the list has items, every "is_bio" entry is updated, and a list without one gains
     * an entry only for true. With no list or an empty one, only true adds an entry. false leaves it absent,
     * which getFieldBio also reads as false.
     */
    public void setFieldBio(boolean is_bio) {
        if(fields != null && fields.size() > 0) {
            boolean found = false;
            for (PredictionField field : fields) {
                if (field.getField().equals("is_bio")) {
                    // Every matching entry is updated, so duplicates stay consistent with
                    // getFieldBio, which reads the first.
                    field.setValue(is_bio);
                    found = true;
                }
            }
            if (!found && is_bio) {
                PredictionField predictionField = new PredictionField();
                predictionField.setField("is_bio");
                // Stored as a Boolean, which getValueAsBoolean casts back.
                predictionField.setValue(true);
                fields.add(predictionField);
            }
        }
        else{
            if(is_bio){
                // An empty list is replaced by a new one, so a list previously obtained from
                // getFields does not receive the entry.
                fields = new ArrayList<>();
                PredictionField predictionField = new PredictionField();
                predictionField.setField("is_bio");
                predictionField.setValue(true);
                fields.add(predictionField);
            }
        }
    }


    ///Interactions avec OCR

    //Liste des fichiers pour l'OCR
    private ArrayList<File> fileOCRArrayList;


    //index de l'image active dans l'arraylist de fichiers pour l'OCR
    private Integer indexFileOCRActive = 0;




    //Fichier de l'image du produit
    private File fileImageProduit;





    public ArrayList<File> getFileOCRArrayList() {
        return fileOCRArrayList;
    }


    /**
     * Creates the list on first use, so adding works even when it was never set.
     */
    public void addFileOCRArrayList(File fileOCR) {
        if(this.fileOCRArrayList == null){
            this.fileOCRArrayList = new ArrayList<>();
        }
        this.fileOCRArrayList.add(fileOCR);
    }

    public void setFileOCRArrayList(ArrayList<File> fileOCRArrayList) {
        this.fileOCRArrayList = fileOCRArrayList;
    }

    public void removeFileOCRArrayList(int indexDelete) {

        try {
            if (this.fileOCRArrayList != null) {
                // The int parameter selects removal by index, not by object. An out-of-range index
                // is swallowed below, and indexFileOCRActive is left unchanged, so callers must
                // adjust it themselves.
                this.fileOCRArrayList.remove(indexDelete);
            }
        }
        catch(IndexOutOfBoundsException e){
            ;
        }
    }

    public Integer getIndexFileOCRActive() {
        return indexFileOCRActive;
    }

    /**
     * Starts at 0, and no check against the OCR list's size is made here.
     */
    public void setIndexFileOCRActive(Integer indexFileOCRActive) {
        this.indexFileOCRActive = indexFileOCRActive;
    }

    public File getFileImageProduit() {
        return fileImageProduit;
    }

    public void setFileImageProduit(File fileImageProduit) {
        this.fileImageProduit = fileImageProduit;
    }





    private String ean;

    public String getEan() {
        return ean;
    }

    /**
     * ean and eans are independent: setting one does not update the other.
     */
    public void setEan(String ean) {
        this.ean = ean;
    }





    private ArrayList<String> eans;


    public ArrayList<String> getEans() {
        return eans;
    }

    public void setEans(ArrayList<String> eans) {
        this.eans = eans;
    }


    private String id_marque_produit;

    public String getId_marque_produit() {
        return id_marque_produit;
    }

    public void setId_marque_produit(String id_marque_produit) {
        this.id_marque_produit = id_marque_produit;
    }


    private String topLevelCategory;

    public String getTopLevelCategory() {
        return this.topLevelCategory;
    }

    public void setTopLevelCategory(String topLevelCategory) {
        this.topLevelCategory = topLevelCategory;
    }


    /**
     * Refers to the Collection type of this package, since java.util.Collection is not imported
     * here.
     */
    private Collection collection;

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }


    public String getLines() {
        return this.lines;
    }

    public void setLines(String lines) {
        this.lines = lines;
    }


    /**
     * collection_id comes from JSON and is separate from the collection object; neither setter
     * updates the other.
     */
    public String getCollection_id() {
        return this.collection_id;
    }

    public void setCollection_id(String collection_id) {
        this.collection_id = collection_id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isCongratulations() {
        return congratulations;
    }

    public void setCongratulations(boolean congratulations) {
        this.congratulations = congratulations;
    }

    public ProductLight getProductLight() {
        return this.productLight;
    }

    public boolean isImageRecroppedToUpload() {
        return this.imageRecroppedToUpload;
    }

    public void setImageRecroppedToUpload(boolean imageCroppedToUpload) {
        this.imageRecroppedToUpload = imageCroppedToUpload;
    }
}
