/*
 * Holds one routine as deserialized by Jackson: its metadata, filters, an ordered product list,
 * per-category product lists, stats, translations, access list and moderation flags. The product
 * list and filter list are created on first use by their getters and the product mutators, so
 * callers can add to them without null checks. The product edit methods keep the flat list and the
 * category lists in step. The translation checks also look at each product. The permission checks
 * compare user ids against the owner and the access list, and getPublishErrorMessage builds a
 * localized list of what is still missing before the routine can be published with a given
 * visibility.
 */
package com.lanvoza.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Unknown JSON properties are ignored on read, and null fields are left out on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Routine implements Serializable, RoutineTranslateInterface {
    /**
     * The tag uses the runtime class's simple name, so a subclass gets its own name after the
     * "IB-" prefix.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    @JsonProperty("id")
    private String id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("hash")
    private String hash;
    @JsonProperty("type")
    private String type;
    @JsonProperty("user")
    private User user;
    @JsonProperty("description")
    private String description;
    @JsonProperty("banner")
    private BannerImage banner;
    @JsonProperty("filters")
    private ArrayList<Filtre> filters;
    @JsonProperty("created_at")
    private long created_at;
    @JsonProperty("published_at")
    private long published_at;
    @JsonProperty("stats")
    private Map<String,StatCount> stats;
    @JsonProperty("share_link")
    private String share_link;
    @JsonProperty("invite_link")
    private String invite_link;
    @JsonProperty("access")
    private ArrayList<User> access;
    @JsonProperty("medias")
    private ArrayList<Media> medias;
    @JsonProperty("status")
    private String status;
    @JsonProperty("title_translations")
    private HashMap<String,String> title_translations;
    @JsonProperty("description_translations")
    private HashMap<String,String> description_translations;
    @JsonProperty("language_title")
    private String detected_language_title;
    @JsonProperty("language_description")
    private String detected_language_description;
    @JsonProperty("categories")
    private ArrayList<RoutineCategory> categories;

    /**
     * These primitive flags read as false when the JSON omits them.
     */
    @JsonProperty("is_like")
    private boolean is_like;
    @JsonProperty("is_dislike")
    private boolean is_dislike;
    @JsonProperty("is_refused")
    private boolean is_refused;
    @JsonProperty("is_banned")
    private boolean is_banned;
    @JsonProperty("is_subscribed")
    private boolean isSubscribed=false;
    @JsonProperty("manual_unsubscribed")
    private boolean manualUnsubscribed=false;
    @JsonProperty("is_comments_disabled")
    private boolean is_comments_disabled=false;
    @JsonProperty("refused_reasons")
    private String refused_reasons;
    @JsonProperty("ban_reason")
    private String ban_reason;
    @JsonProperty("is_favorite")
    private boolean is_favorite=false;

    /**
     * Secondary filters that getFilter searches only after the main filters list.
     */
    @JsonProperty("otherFilters")
    private ArrayList<Filtre> otherFilters;

    /**
     * Ordered product list that addProduct and updateProduct insert into; it stays null until a
     * getter or mutator creates it.
     */
    private ArrayList<RoutineProduct> products;

    private boolean isTranslated;

    /**
     * Stored only; getCountProducts takes its own category argument, which hides this field inside
     * that method.
     */
    private RoutineCategory currentCategory;

    private String afterId;

    // la liste des filtres principaux
    private ArrayList<String> filtresPrincipaux = new ArrayList<>();

    /**
     * Seeds the three main filter keys, and getValeurFiltresSelected only returns values from
     * filters whose key is in this list.
     */
    public Routine(){
        filtresPrincipaux.add(Filtre.PERIOD_ID);
        filtresPrincipaux.add(Filtre.AGE_ID);
        filtresPrincipaux.add(Filtre.BODY_PARTS_ID);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Goes through the main filters in list order and then each filter's values, keeping those
     * that are checked and have a non-null value. otherFilters is never read here, and the result
     * is an empty list when nothing matches.
     */
    public ArrayList<ValeurFiltre> getValeurFiltresSelected(){
        ArrayList<ValeurFiltre> valeurfilters = new ArrayList<>();
        for(Filtre filtre: getFilters()){
            if(filtresPrincipaux.contains(filtre.getKey())){
                for(ValeurFiltre valeurFiltre : filtre.getValeurs()){
                    if(valeurFiltre.isChecked() && valeurFiltre.getValeur()!=null ) {
                        valeurfilters.add(valeurFiltre);
                    }
                }
            }
        }
        return valeurfilters;
    }

    /**
     * Creating the list here means a product added to the returned list is stored on this routine.
     */
    public ArrayList<RoutineProduct> getProducts() {
        if(products==null){
            products = new ArrayList<>();
        }
        return products;
    }

    public void setProducts(ArrayList<RoutineProduct> products) {
        this.products = products;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Filtre> getFilters() {
        if(filters==null){
            filters = new ArrayList<>();
        }
        return filters;
    }

    public void setFilters(ArrayList<Filtre> filters) {
        this.filters = filters;
    }

    /**
     * Returns the first filter whose key equals the given key, searching filters before
     * otherFilters, or null when neither list has it.
     */
    public Filtre getFilter(String key) {
        for (Filtre filtre : getFilters()) {
            if (filtre.getKey().equals(key)) {
                return filtre;
            }
        }

        if (otherFilters != null) {
            for (Filtre filtre : otherFilters) {
                if (filtre.getKey().equals(key)) {
                    return filtre;
                }
            }
        }

        return null;
    }

    /**
     * Gives the id of the product just before index, for use as the addAfterId of addProduct. For
     * example, index 2 returns products.get(1).getId(), while index 0 or a negative index returns
     * an empty string. The index must not exceed products.size(), or get throws.
     */
    public String getAddAfterId(int index) {
        if(products==null){
            products = new   ArrayList<>();
        }
        if(index>0) {
            return products.get(index - 1).getId();
        }
        return "";
    }

    /**
     * With a null addAfterId the product goes to the front. Otherwise it goes right after the
     * first product whose id matches, or is appended when no id matches. For example, [A,B,C] with
     * "B" gives [A,B,new,C].
     */
    public void addProduct(RoutineProduct product, String addAfterId) {

        if(products==null){
            products = new ArrayList<>();
        }
        if(addAfterId!=null) {
            boolean added = false;
            if(products.size()>0) {
                int i = 0;
                for (RoutineProduct produit : products) {
                    if (produit.getId().equals(addAfterId)) {

                        // The loop breaks right after this insert, so the for-each iterator never
                        // sees the changed list and throws no ConcurrentModificationException.
                        products.add(i + 1, product);

                        added = true;
                        break;
                    }
                    i++;
                }
            }
            if(!added){
                products.add(product);
            }
        }

        else{
            products.add(0,product);
        }
    }


    /**
     * Replaces the product with the target id in the flat list and in every category list that
     * holds it. It appends newProduct to the flat list only when no list contained the target.
     */
    public void updateProduct(RoutineProduct newProduct, String oldProductId) {
        if(products==null){
            products = new ArrayList<>();
        }
        boolean added=false;
        // A non-null oldProductId lets the caller replace an entry whose id differs from
        // newProduct's own id.
        String thisProductId = (oldProductId==null  ? newProduct.getId() : oldProductId);
        if(products.size()>0) {
            int index = 0;
            for (RoutineProduct product : products) {
                if (product.getId().equals(thisProductId)) {
                    products.set(index, newProduct);
                    added=true;
                    break;
                }
                index++;
            }
        }
        // produits rangés par catégorie
        if(categories!=null && categories.size()>0){
            // Only the first match in each category is replaced, but every category is searched,
            // so one product listed in two categories is updated in both.
            for (RoutineCategory categorie : categories){
                if(categorie.getProducts()!=null && categorie.getProducts().size()>0) {
                    int index = 0;
                    for (RoutineProduct product : categorie.getProducts()) {
                        if (product.getId().equals(thisProductId)) {
                            categorie.getProducts().set(index, newProduct);
                            added = true;
                            break;
                        }
                        index++;
                    }
                }
            }
        }

        // A product found only in a category list counts as found and is not appended to the flat
        // list.
        if(!added){
            products.add(newProduct);
        }
    }

    public BannerImage getBanner() {
        return banner;
    }

    public void setBanner(BannerImage banner) {
        this.banner = banner;
    }

    public ArrayList<Filtre> getOtherFilters() {
        return otherFilters;
    }

    public void setOtherFilters(ArrayList<Filtre> otherFilters) {
        this.otherFilters = otherFilters;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public long getPublished_at() {
        return published_at;
    }

    public void setPublished_at(long published_at) {
        this.published_at = published_at;
    }

    public boolean isLiked() {
        return is_like;
    }

    public void setLiked(boolean is_like) {
        this.is_like = is_like;
    }

    public boolean isDisliked() {
        return is_dislike;
    }

    public void setDisliked(boolean is_dislike) {
        this.is_dislike = is_dislike;
    }

    public Map<String, StatCount> getStats() {
        return stats;
    }

    public void setStats(Map<String, StatCount> stats) {
        this.stats = stats;
    }

    /**
     * Adds i to the "vote" count. The formatted string is rewritten only while the count is under
     * 1000; for example, 998+1 becomes "999", but 999+1 keeps the previous formatted text. stats
     * must be non-null and hold "vote".
     */
    public void refreshVoteCount(int i){
        stats.get("vote").setCount(stats.get("vote").getCount()+i);
        if(stats.get("vote").getCount()<1000){
            stats.get("vote").setFormattedCount(String.valueOf(stats.get("vote").getCount()));
        }
    }

    /**
     * Same rule as refreshVoteCount, but it sets an absolute value for any key that already exists
     * in stats.
     */
    public void setStat(String key, int value){
        stats.get(key).setCount(value);
        if(stats.get(key).getCount()<1000){
            stats.get(key).setFormattedCount(String.valueOf(stats.get(key).getCount()));
        }
    }

    public void setShare_link(String share_link) {
        this.share_link = share_link;
    }
    public String getShare_link() {
        return share_link;
    }

    public String getInvite_link() {
        return invite_link;
    }

    public void setInvite_link(String invite_link) {
        this.invite_link = invite_link;
    }
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public boolean isManualUnsubscribed() {
        return manualUnsubscribed;
    }

    public void setManualUnsubscribed(boolean manualUnsubscribed) {
        this.manualUnsubscribed = manualUnsubscribed;
    }

    public boolean isComments_disabled() {
        return is_comments_disabled;
    }

    public void setComments_disabled(boolean comments_disabled) {
        is_comments_disabled = comments_disabled;
    }

    public ArrayList<Media> getMedias() {
        return medias;
    }

    public void setMedias(ArrayList<Media> medias) {
        this.medias = medias;
    }

    public boolean is_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public String getDetected_language_title() {
        return detected_language_title;
    }

    public void setDetected_language_title(String detected_language_title) {
        this.detected_language_title = detected_language_title;
    }

    public String getDetected_language_description() {
        return detected_language_description;
    }

    public void setDetected_language_description(String detected_language_description) {
        this.detected_language_description = detected_language_description;
    }
    public HashMap<String, String> getTitle_translations() {
        return title_translations;
    }

    public void setTitle_translations(HashMap<String, String> title_translations) {
        this.title_translations = title_translations;
    }

    public HashMap<String, String> getDescription_translations() {
        return description_translations;
    }

    public void setDescription_translations(HashMap<String, String> description_translations) {
        this.description_translations = description_translations;
    }

    /**
     * Retourner si cet objet doit etre traduit
     */
    @Override
    public boolean canTranslate() {
        // une langue détectée pour le titre ou la description => on peut traduire
        if(getDetected_language_title()!=null || getDetected_language_description()!=null){
            return true;
        }

        // Without a detected language, the routine is still translatable if any one of its
        // products is.
        if(getProducts()!=null && getProducts().size()>0) {
            for (RoutineProduct routineProduct : getProducts()) {
                if (routineProduct.canTranslate()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retourner s'il manque des traductions à cet objet ou à ses produits
     */
    @Override
    public boolean isMissingTranslation() {
        // canTranslate can be true because of a product alone, so a routine without detected
        // languages but with a translatable product still reports missing when either of its own
        // translation maps is null.
        if(canTranslate()) {
            if (getTitle_translations()==null || getDescription_translations()==null) {
                return true;
            }
        }

        // Even when the routine's own maps are present, a single product with missing translations
        // makes the whole routine report missing.
        if(getProducts()!=null && getProducts().size()>0) {
                for (RoutineProduct routineProduct : getProducts()) {
                    if (routineProduct.isMissingTranslation()) {
                        return true;
                    }
                }
        }
        return false;
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }


    public boolean isBanned() {
        return is_banned;
    }

    public boolean isRefused() {
        return is_refused;
    }

    public void setIs_refused(boolean is_refused) {
        this.is_refused = is_refused;
    }

    public String getRefused_reasons() {
        return refused_reasons;
    }

    public String getBan_reason() {
        return ban_reason;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Lists what blocks publishing. Products are needed for "public" and "shared", while a banner
     * and a non-empty description are needed only for "public". It returns the header, a blank
     * line, then one bullet per problem in check order, or null when nothing is missing or the
     * visibility is some other value. visibility must be non-null.
     */
    public String getPublishErrorMessage(Context context,String visibility) {
        ArrayList<String> list = new ArrayList<>();

        if ((getProducts() == null || getProducts().size() == 0) &&   (visibility.equals("public")   || visibility.equals("shared"))) {
            list.add("• "+context.getString(R.string.addProduct));
        }

        if (getBanner() == null && (visibility.equals("public"))) {
            list.add("• "+context.getString(R.string.addImage));
        }

        if ((getDescription() == null || getDescription().equals(""))   && (visibility.equals("public"))) {
            list.add("• "+context.getString(R.string.addDescription));
        }

        // For example, "public" with no banner and an empty description gives the header, "\n\n",
        // then two bullet lines joined by a newline.
        if(list.size()>0){
            return context.getString(R.string.pleaseCorrectFollowing) + "\n\n" + list.stream().collect(Collectors.joining("\n"));
        }

        return null;
    }

    public ArrayList<RoutineCategory> getCategories() {
        return categories;
    }

    public RoutineCategory getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(RoutineCategory currentCategory) {
        this.currentCategory = currentCategory;
    }

    public String getAfterId() {
        return afterId;
    }

    public void setAfterId(String afterId) {
        this.afterId = afterId;
    }

    public ArrayList<User> getAccess() {
        return access;
    }
    /**
     * True for the owner or for any user in the access list.
     */
    public boolean canEdit(User activeUser) {
        if(isProprietaire(activeUser)){
            return true;
        }
        else if(isContributeur(activeUser)){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Compares ids only; both the routine's user and activeUser must be non-null.
     */
    public boolean isProprietaire(User activeUser) {
        return (getUser().getId().equals(activeUser.getId()));
    }
    /**
     * A null access list means no contributors, so the result is false.
     */
    public boolean isContributeur(User activeUser) {
        if(getAccess()!=null) {
            for (User user : getAccess()) {
                if (user.getId().equals(activeUser.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For type "bathroom" the answer comes from the "produit" stat count; for other types it comes
     * from the local product list. type must be non-null.
     */
    public boolean hasProducts() {
        if(type.equals("bathroom")){
            if(stats!=null && stats.get("produit")!=null &&  stats.get("produit").getCount()>0) {
                return true;
            }
        }
        else{
            if(products!=null && products.size()>0) {
                return true;
            }
        }

        return false;
    }

    /**
     * For "bathroom" with a category given, it returns the count of the category in categories
     * with the same id (the last match wins, and 0 when none match). For "bathroom" without a
     * category, it falls back to the "produit" stat. For other types it returns the local list
     * size.
     */
    public int getCountProducts(RoutineCategory currentCategory) {
        int countProducts=0;
        if(type.equals("bathroom")){

            if(currentCategory!=null){
                // categories must be non-null whenever a category is passed for a "bathroom"
                // routine.
                for(RoutineCategory routineCategory2 : categories){
                    if(routineCategory2.getId().equals(currentCategory.getId())){
                        countProducts = routineCategory2.getCount();
                    }
                }
            }
            else if(stats!=null && stats.get("produit")!=null) {
                countProducts= stats.get("produit").getCount();
            }
        }
        else{
            if(products!=null && products.size()>0) {
                countProducts= products.size();
            }
        }
        return countProducts;
    }

    /**
     * Removes every product with the given id from the category whose id equals category_id,
     * lowering that category's count by one per removal. The flat product list is not touched.
     */
    public void removeProductFromCategory(String productId, Integer category_id) {
        if(categories!=null && categories.size()>0){
            for(RoutineCategory routineCategory : categories){
                if(routineCategory.getId().equals(category_id)){
                    if(routineCategory.getProducts()!=null && routineCategory.getProducts().size()>0) {
                        // ListIterator.remove is used so that removing during iteration does not
                        // throw ConcurrentModificationException.
                        ListIterator<RoutineProduct> iter = routineCategory.getProducts().listIterator();
                        while (iter.hasNext()) {
                            RoutineProduct routineProduct = iter.next();

                            if (routineProduct.getId().equals(productId)) {
                                iter.remove();
                                routineCategory.setCount(routineCategory.getCount()-1);
                            }
                        }
                    }
                }
            }
        }
    }
}
