/*
 * Wraps the routine endpoints of the backend. Each public method builds a request from model
 * objects, serializes it to JSON with Jackson or puts ids into the URL, and hands it to the
 * inherited postApi, getApi or deleteApi with an OkHttp Callback. Each callback reads the reply
 * once, checks status and code with org.json, maps results with Jackson, often updates the passed
 * Routine, RoutineProduct or SearchBuilder in place, and then calls apiResult or apiError on the
 * delegate. Most callbacks report transport failures and server messages with code 0 and
 * unexpected codes under a success status with -1. The search methods share paging state through
 * the SearchBuilder's cursor mark, and the product actions all go through
 * setDefaultDataActionProduct and actionProduct.
 */
package com.lanvoza.api;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.SearchBathroomDelegate;
import com.lanvoza.delegate.SearchRoutineDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.BannerImage;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.Media;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineCategory;
import com.lanvoza.model.RoutineConfig;
import com.lanvoza.model.RoutineExpiration;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.SearchBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no request state apart from LOGTAG: every method builds fresh maps, ObjectMapper instances
 * and callbacks per call, so one instance can run several requests at once. The only shared state
 * any method writes outside its arguments is Constants.ROUTINE_CONFIG, in get.
 */
public class RoutineApi extends Api {

    /**
     * Tag for the Log.v calls in hideProduct, getCategoryPage and getFilters. getClass() gives the
     * runtime class, so here it is "IB-RoutineApi", and in a subclass the prefix is followed by
     * that subclass's simple name.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Runs one page of the main routine search. The request carries the keywords, the cursor mark,
     * the checked filter values and at most one menu value. On a 200 reply the builder's cursor
     * mark and hasUserContent flag are updated before the delegate gets the page, so the next call
     * to search continues where this one ended.
     */
    public void search(final SearchBuilder searchBuilder, final SearchRoutineDelegate delegate) {
        Map<String, Object> data = new HashMap<>();

        // Keywords are sent only for a non-null, non-empty query; an empty query leaves the key
        // out of the JSON instead of sending an empty string.
        if (searchBuilder.getQuery() != null && !searchBuilder.getQuery().equals(""))
            data.put("keywords", searchBuilder.getQuery());

        // Always sent, even when null. resetSearch sets it to "*" and each 200 reply replaces it,
        // which is how calls page through the results.
        data.put("cursorMark", searchBuilder.getCursorMark());

        Map<String, Object> filtres  = new HashMap<>();

        // Builds filters as key to list of checked values. Example: a filter with key skin whose
        // values a and b are checked and c is not gives {"skin": ["a", "b"]}. A filter with
        // nothing checked is left out, so filters may be sent as an empty object.
        for (Filtre filtre: searchBuilder.getFilters()){
            ArrayList<String> stringArray = new ArrayList<>();

            for (ValeurFiltre valeurFiltre: filtre.getValeurs()){
                // Values whose valeur is null are skipped even when checked, so no null entry
                // reaches the JSON array.
                if (valeurFiltre.getValeur() != null) {
                    if (valeurFiltre.isChecked()) {
                        stringArray.add(valeurFiltre.getValeur());
                    }
                }
            }
            if (stringArray.size()>0){
                filtres.put(filtre.getKey(), stringArray);
            }
        }

        data.put("filters", filtres);

        // Only menus with exactly one selected value contribute. Every such menu writes the same
        // "menu" key, so when two menus qualify the later one in the list wins. A menu with zero
        // or several selections sends nothing.
        if (searchBuilder.getMenus() != null && searchBuilder.getMenus().size() > 0){
            for (Filtre filtre: searchBuilder.getMenus()){
                if (filtre.getValeursFiltreSelected() != null && filtre.getValeursFiltreSelected().size() ==1 ) {
                    data.put("menu", filtre.getValeursFiltreSelected().get(0).getValeur());
                }
            }
        }

        // Stays "" when Jackson cannot serialize the map. The exception is only printed and the
        // request is still posted with the empty body; the same pattern is used by every method
        // below that builds a JSON body.
        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/search?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure reports code 0 with the localized internetConnectionProblem
                // text.
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An OkHttp response body can be read only once, so the text is kept in a local
                // and parsed twice: by org.json for status, code and cursorMark, and by Jackson
                // for the typed results.
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    // Two-level check: status must be "success", then code decides. 200 carries
                    // results, 204 means an empty page, and any other code under success is
                    // reported as malformed data with -1.
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            // The TypeReference subclass keeps the generic type
                            // ApiResult<ArrayList<Routine>> at runtime, so Jackson builds Routine
                            // objects rather than plain maps.
                            ApiResult<ArrayList<Routine>> list = mapper.readValue(myResponse, new TypeReference<ApiResult<ArrayList<Routine>>>(){});

                            // getString throws JSONException when cursorMark is absent, which
                            // lands in the catch below and reports dataReceivedIsIncorrect even
                            // though the results were already parsed.
                            searchBuilder.setCursorMark(mJsonObject.getString("cursorMark"));

                            // hasUserContent is optional; when it is absent the builder keeps
                            // whatever value it had from an earlier page.
                            if (mJsonObject.has("hasUserContent")) searchBuilder.setHasUserContent(mJsonObject.getBoolean("hasUserContent"));

                            delegate.apiResult(list.getResults());
                        }
                        else if (mJsonObject.getInt("code") == 204 ){
                            // A 204 reply gives the delegate an empty list rather than null, so
                            // callers can iterate without a null check. The cursor mark is left
                            // unchanged in this case.
                            delegate.apiResult(new ArrayList<Routine>());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        // A non-success reply passes the server's own message with code 0; a reply
                        // with no message key throws and ends in the catch below.
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    // Any org.json error, including a body that is not JSON at all, is reported as
                    // dataReceivedIsIncorrect with code 0.
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Pages through bathroom routines with only the cursor mark in the request. Unlike search, the
     * delegate also receives ownerNumFound, which is null when the reply omits it and is passed
     * with both the 200 and the 204 results.
     */
    public void searchBathrooms(final SearchBuilder searchBuilder, final SearchBathroomDelegate delegate) {
        Map<String, Object> data = new HashMap<>();

        data.put("cursorMark", searchBuilder.getCursorMark());

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/bathroom/search?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {

                        Integer ownerNumFound = null;

                        // Read before the code check so the 204 branch can pass the same value.
                        if (mJsonObject.has("ownerNumFound")) ownerNumFound = (Integer) mJsonObject.get("ownerNumFound");

                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<ArrayList<Routine>> list = mapper.readValue(myResponse, new TypeReference<ApiResult<ArrayList<Routine>>>(){});

                            // The cursor mark is replaced only on 200, so a 204 page leaves the
                            // builder on the same mark.
                            searchBuilder.setCursorMark(mJsonObject.getString("cursorMark"));

                            delegate.apiResult(list.getResults(), ownerNumFound);
                        }
                        else if (mJsonObject.getInt("code") == 204 ){
                            delegate.apiResult(new ArrayList<Routine>(), ownerNumFound);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }
        }, body);
    }

    /**
     * Creates or updates a routine at the given url; publish calls it with another endpoint. It
     * sends the title, the checked values of visible filters, the checked values of the other
     * filters and the id when the routine already has one. On success it copies server-set fields
     * back into the same Routine object and hands that object to the delegate.
     */
    public void add(String url, final Routine routine, final ApiDelegate<Routine> delegate){
        Map<String, Object> data = new HashMap<>();

        data.put("title", routine.getTitle());

        Map<String, Object> filters  = new HashMap<>();

        for (Filtre filtre: routine.getFilters()){
            // Filters marked hidden are skipped here, while the otherFilters loop below has no
            // such test, so every filter in otherFilters is considered.
            if (!filtre.isHidden()){
                ArrayList<String> stringArray = new ArrayList<>();

                for (ValeurFiltre valeurFiltre: filtre.getValeurs()){
                    // Unlike search, a null valeur is not filtered out here, so a checked value
                    // whose valeur is null puts null into the array.
                    if (valeurFiltre.isChecked()) {
                        stringArray.add(valeurFiltre.getValeur());
                    }
                }
                if (stringArray.size()>0){
                    filters.put(filtre.getKey(), stringArray);
                }
            }
        }

        data.put("filters", filters);

        Map<String, Object> otherFilters  = new HashMap<>();

        for (Filtre filtre: routine.getOtherFilters()){
            ArrayList<String> stringArray = new ArrayList<>();

            for (ValeurFiltre valeurFiltre: filtre.getValeurs()){
                if (valeurFiltre.isChecked()) {
                    stringArray.add(valeurFiltre.getValeur());
                }
            }
            // As with filters, an entry appears in other_filters only when at least one of its
            // values is checked. Example: two other filters, one with values x and y checked and
            // one with none, give a map with a single key.
            if (stringArray.size()>0){
                otherFilters.put(filtre.getKey(), stringArray);
            }
        }

        data.put("other_filters", otherFilters);

        // The presence of id is what marks the payload as an update; the reply handler below uses
        // the same null test to tell a new routine from an existing one.
        if (routine.getId() != null) {
            data.put("id", routine.getId());
        }

        // The map is serialized once, after all keys are in place; keys added later would not
        // reach the request.
        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }


        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            // The reply's results object is mapped into a temporary Routine, used
                            // only as a source of fields for the caller's routine.
                            ApiResult<Routine> result = mapper.readValue(myResponse, new TypeReference<ApiResult<Routine>>(){});

                            // Only a routine that had no id before this call takes the
                            // server-assigned identity fields: id, hash, type, creation date,
                            // share link and stats. An existing routine keeps its local values for
                            // these.
                            if (routine.getId() == null) {
                                routine.setId(result.getResults().getId());
                                routine.setHash(result.getResults().getHash());
                                routine.setType(result.getResults().getType());
                                routine.setCreated_at(result.getResults().getCreated_at());
                                routine.setShare_link(result.getResults().getShare_link());
                                routine.setStats(result.getResults().getStats());
                            }
                            // These three fields are refreshed on every successful save, whether
                            // the routine was just created or already existed.
                            routine.setComments_disabled(result.getResults().isComments_disabled());
                            routine.setIs_refused(result.getResults().isRefused());
                            routine.setStatus(result.getResults().getStatus());

                            // The delegate receives the caller's own Routine instance after the
                            // updates above, not the temporary object from the reply.
                            delegate.apiResult(routine);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        // Code 402 under a non-success status is passed on as 402, so callers can
                        // tell it apart; every other non-success reply reports 0 with the server
                        // message.
                        if (mJsonObject.getInt("code") == 402 ){
                            delegate.apiError(402, mJsonObject.getString("message"));
                        }
                        else {
                            delegate.apiError(0, mJsonObject.getString("message"));
                        }
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }
        }, body);
    }

    /**
     * Shared engine for addProduct, editProduct, replaceProduct, renewProduct and
     * duplicateProduct. The action string picks the endpoint, datas is serialized as the body and
     * sent with the optional image under bannerPropertyName. On a 200 reply it updates
     * routineProduct from results, merges returned categories into the routine, places the product
     * in the routine's list according to the action, and applies any pending category move before
     * calling the delegate.
     */
    public void actionProduct(final Routine routine, final RoutineProduct routineProduct, String action, HashMap<String, Object> datas, String bannerPropertyName, File image, final ApiDelegate<Routine> delegate) {
        String url = "";
        // The five accepted action strings each map to one endpoint; any other string leaves url
        // as "".
        switch (action){
            case "edit":
                url = "https://cosmetics.example/api/routine/product/edit?os=android&version=1.42.1";
                break;
            case "add":
                url = "https://cosmetics.example/api/routine/product?os=android&version=1.42.1";
                break;
            case "duplicate":
                url = "https://cosmetics.example/api/routine/product/duplicate?os=android&version=1.42.1";
                break;
            case "replace":
                url = "https://cosmetics.example/api/routine/product/replace?os=android&version=1.42.1";
                break;
            case "renew":
                url = "https://cosmetics.example/api/routine/product/renew?os=android&version=1.42.1";
                break;
        }

        String body = "";

        try {
            // datas is serialized as given, so every key the caller added (after, old, product_id,
            // hidden_at) is in the body; actionProduct reads after and old back from the same map
            // later.
            body = new ObjectMapper().writeValueAsString(datas);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            // results must be an object here; a missing or non-object value throws
                            // and ends in the dataReceivedIsIncorrect error.
                            JSONObject resultObject = mJsonObject.getJSONObject("results");

                            // When results has no id_titre key, the reply's ean array and optional
                            // miniature are copied into the product item; a reply with id_titre
                            // leaves the item's barcodes and image as they were. On the request
                            // side setDefaultDataActionProduct chooses between id_titre and brand,
                            // name and image.
                            if (! resultObject.has("id_titre")) {
                                ArrayList<String> arr = new ArrayList<>();

                                // In this branch the ean array is required; getJSONArray throws
                                // when it is missing, which ends in the dataReceivedIsIncorrect
                                // error.
                                JSONArray barcodeArray = resultObject.getJSONArray("ean");
                                for (int i = 0; i < barcodeArray.length(); i ++) {
                                    arr.add(barcodeArray.getString(i));
                                }
                                routineProduct.getProductItem().setEan(arr);

                                if (resultObject.has("miniature")){
                                    routineProduct.getProductItem().setImage_produit(resultObject.getString("miniature"));
                                }
                            }
                            // From here on routineProduct carries the id from the reply. The renew
                            // branch below still finds the original entry because datas captured
                            // that entry's id under "after" before this overwrite.
                            routineProduct.setId(resultObject.getString("id"));

                            if (resultObject.has("categories")) {
                                ObjectMapper mapper = new ObjectMapper();
                                ArrayList<RoutineCategory> list = mapper.readValue(resultObject.getJSONArray("categories").toString(), new TypeReference<ArrayList<RoutineCategory>>(){});

                                // Each returned category is marked checked and added to the
                                // routine's list only when no existing category has the same id,
                                // so repeated actions do not duplicate categories. Example:
                                // routine categories 1 and 2, reply 2 and 3, give routine
                                // categories 1, 2, 3 and product categories 2, 3. When the
                                // routine's list is null nothing is merged, but the product still
                                // gets the whole list.
                                for (RoutineCategory category : list){
                                    category.setChecked(true);
                                    if (routine.getCategories() != null) {
                                        boolean addToArray = true;
                                        for (RoutineCategory currentRoutineCategory : routine.getCategories()) {
                                            // Existing routine categories must have non-null ids,
                                            // since equals is called on each of them.
                                            if (currentRoutineCategory.getId().equals(category.getId())) {
                                                addToArray = false;
                                            }
                                        }
                                        if (addToArray) {
                                            routine.getCategories().add(category);
                                        }
                                    }
                                }

                                routineProduct.setCategories(list);
                            }

                            // Runs for every action: an expiration key in results sets or clears
                            // the product's expiration, and no key leaves it unchanged.
                            setExpiration(resultObject, routineProduct);

                            // 0: add, 1: duplicate, 2: renew, 3: edit, 4: replace
                            int actionId = -1;

                            // Derives the number from the same action string used for the url; an
                            // unknown action keeps -1, and the switch below then leaves the
                            // routine's product list untouched.
                            switch (action){
                                case "edit":
                                    actionId = 3;
                                    break;
                                case "add":
                                    actionId = 0;
                                    break;
                                case "duplicate":
                                    actionId = 1;
                                    break;
                                case "replace":
                                    actionId = 4;
                                    break;
                                case "renew":
                                    actionId = 2;
                                    break;
                            }

                            switch (actionId) {
                                // Add and duplicate both insert the product after the id held in
                                // "after": the caller's productId for add, and the source
                                // product's own id for duplicate, so a copy is placed right after
                                // its original.
                                case 0:
                                case 1:
                                    routine.addProduct(routineProduct, (String)datas.get("after"));
                                    break;
                                case 3:
                                    // Edit passes null where replace passes the id of the entry
                                    // being swapped out.
                                    routine.updateProduct(routineProduct, null);
                                    break;
                                case 2:
                                    // For renew, "after" holds the id the product had before the
                                    // reply, as set by renewProduct, so the renewed entry goes
                                    // right after it. Each entry still carrying that id then gets
                                    // a copy of its categories as old categories, hidden_at set to
                                    // the device's current time in milliseconds, and every routine
                                    // category with id -300 appended to its categories.
                                    String currentId = (String) datas.get("after");
                                    routine.addProduct(routineProduct, currentId);

                                    for (RoutineProduct selectedRoutineProduct : routine.getProducts()) {
                                        if (selectedRoutineProduct.getId().equals(currentId)) {
                                            // The old-categories list is a copy, so appending to
                                            // getCategories() just below does not change the
                                            // snapshot.
                                            selectedRoutineProduct.setOldCategories(new ArrayList<>(selectedRoutineProduct.getCategories()));
                                            selectedRoutineProduct.setHidden_at(Calendar.getInstance().getTimeInMillis());

                                            for (RoutineCategory category: routine.getCategories()) {
                                                if (category.getId().equals(-300)) {
                                                    selectedRoutineProduct.getCategories().add(category);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    // Replace hands updateProduct the id sent as "old", the entry
                                    // the new product takes the place of.
                                    routine.updateProduct(routineProduct, (String)datas.get("old"));
                                    break;
                            }

                            // Runs after the list update so the product's final categories are
                            // tested against the routine's current category; its boolean result is
                            // not used here.
                            doProductCategoryMoveIfNecessary(routine, routineProduct);
                            delegate.apiResult(routine);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body, bannerPropertyName, image, null);
    }

    /**
     * Asks the product whether it must move out of the routine's current category. When isMoveToDo
     * says so, the product is removed from that category by id and true is returned; otherwise
     * nothing changes and the result is false. The current category's id is read only in the
     * removing case.
     */
    private boolean doProductCategoryMoveIfNecessary(Routine routine, RoutineProduct product) {
        if (product.isMoveToDo(routine.getCurrentCategory())) {
            routine.removeProductFromCategory(product.getId(), routine.getCurrentCategory().getId());
            return true;
        }

        return false;
    }

    /**
     * Inserts a new product after the product whose id is productId. The position travels to the
     * server as "after" and is read back by actionProduct to place the product locally.
     */
    public void addProduct(Routine routine, RoutineProduct routineProduct, String productId, String bannerPropertyName, File image, final ApiDelegate<Routine> delegate){
        HashMap<String, Object> datas = setDefaultDataActionProduct(routine, routineProduct);
        datas.put("after", productId);

        this.actionProduct(routine, routineProduct, "add", datas, bannerPropertyName, image, delegate);
    }

    /**
     * Sends the product's id as product_id so the server updates that entry; locally actionProduct
     * updates it in place.
     */
    public void editProduct(Routine routine, RoutineProduct routineProduct, String bannerPropertyName, File image, final ApiDelegate<Routine> delegate){
        HashMap<String, Object> datas = setDefaultDataActionProduct(routine, routineProduct);
        datas.put("product_id", routineProduct.getId());

        this.actionProduct(routine, routineProduct, "edit", datas, bannerPropertyName, image, delegate);
    }

    /**
     * The id of the product being swapped out travels as "old"; actionProduct reads it back from
     * datas after the reply to update the routine's list.
     */
    public void replaceProduct(Routine routine, RoutineProduct routineProduct, String replaceProductId, String bannerPropertyName, File image, final ApiDelegate<Routine> delegate){
        HashMap<String, Object> datas = setDefaultDataActionProduct(routine, routineProduct);
        datas.put("old", replaceProductId);

        this.actionProduct(routine, routineProduct, "replace", datas, bannerPropertyName, image, delegate);
    }

    /**
     * Sends the product's id both as product_id and as after, plus hiddenAt. Locally,
     * actionProduct uses after to place the renewed entry and stamps the original with the
     * device's current time, not with hiddenAt.
     */
    public void renewProduct(Routine routine, RoutineProduct routineProduct, Long hiddenAt, String bannerPropertyName, File image, final ApiDelegate<Routine> delegate){
        HashMap<String, Object> datas = setDefaultDataActionProduct(routine, routineProduct);
        datas.put("product_id", routineProduct.getId());
        datas.put("after", routineProduct.getId());
        datas.put("hidden_at", hiddenAt);

        this.actionProduct(routine, routineProduct, "renew", datas, bannerPropertyName, image, delegate);
    }

    /**
     * Uses the product's own id for both product_id and after, so the copy is inserted directly
     * after its source.
     */
    public void duplicateProduct(Routine routine, RoutineProduct routineProduct, String bannerPropertyName, File image, final ApiDelegate<Routine> delegate){
        HashMap<String, Object> datas = setDefaultDataActionProduct(routine, routineProduct);
        datas.put("product_id", routineProduct.getId());
        datas.put("after", routineProduct.getId());

        this.actionProduct(routine, routineProduct, "duplicate", datas, bannerPropertyName, image, delegate);
    }

    /**
     * Records an opening date, or clears it when timestamp is null. On 200 it snapshots the
     * current categories as old categories, stores timestamp, applies any expiration from results
     * and then adjusts the -200 categories: a non-null timestamp removes them from the product, a
     * null one adds the routine's -200 categories to it.
     */
    public void openProduct(final Routine routine, final RoutineProduct routineProduct, Long timestamp, final ApiDelegate<Routine> delegate) {
        Map<String, Object> datas = new HashMap<>();
        datas.put("routine_id", routine.getId());
        datas.put("product_id", routineProduct.getId());
        datas.put("opened_at", timestamp);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(datas);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/product/open?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            // Copying the list, or starting empty when it is null, keeps the
                            // snapshot independent of the category edits below.
                            ArrayList<RoutineCategory> currentCategories = (routineProduct.getCategories() != null) ? new ArrayList<>(routineProduct.getCategories()) : new ArrayList<>();
                            routineProduct.setOldCategories(currentCategories);

                            routineProduct.setOpened_at(timestamp);

                            // results is optional here; without it the product's expiration stays
                            // as it was.
                            if (mJsonObject.has("results")) {
                                JSONObject resultObject = mJsonObject.getJSONObject("results");
                                setExpiration(resultObject, routineProduct);
                            }

                            if (timestamp != null) {
                                // A ListIterator is used because removing inside a for-each loop
                                // over the same list would throw ConcurrentModificationException.
                                // iter.remove deletes every entry with id -200, not just the first
                                // one.
                                ListIterator<RoutineCategory> iter = routineProduct.getCategories().listIterator();
                                while(iter.hasNext()){
                                    if(iter.next().getId().equals(-200)){
                                        iter.remove();
                                    }
                                }
                            } else {
                                // Appends each routine category with id -200 without checking
                                // whether the product already holds it.
                                for (RoutineCategory category: routine.getCategories()) {
                                    if (category.getId().equals(-200)) {
                                        routineProduct.getCategories().add(category);
                                    }
                                }
                            }

                            delegate.apiResult(routine);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Three outcomes from the expiration key: absent leaves the product's expiration as it was,
     * JSON null clears it, and an object is mapped by Jackson into a RoutineExpiration. A Jackson
     * failure is rethrown as an unchecked RuntimeException, so it does not reach the callers'
     * JSONException handlers.
     */
    private void setExpiration(JSONObject object, RoutineProduct routineProduct) throws JSONException {
        try {
            if (object.has("expiration")) {
                // In org.json, has() is also true for a key holding JSON null, so isNull is needed
                // to separate the clearing case from a real object.
                if (!object.isNull("expiration")) {
                    JSONObject expirationObject = object.getJSONObject("expiration");
                    ObjectMapper mapper = new ObjectMapper();
                    RoutineExpiration expiration = mapper.readValue(expirationObject.toString(), new TypeReference<RoutineExpiration>(){});

                    routineProduct.setExpiration(expiration);
                } else {
                    routineProduct.setExpiration(null);
                }
            }
        } catch (JsonProcessingException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Moves product id to sit after the product after within routine_id on the server. No local
     * routine list is touched here, and the delegate gets null on success.
     */
    public void updateProductPosition(final String routine_id, final String id, final String after, final ApiDelegate delegate){
        Map<String, Object> data = new HashMap<>();
        data.put("routine_id", routine_id);
        data.put("id", id);
        data.put("after", after);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        this.postApi("https://cosmetics.example/api/routine/product/update-position?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            delegate.apiResult(null);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Builds the body shared by the product actions: routine id, product identity, first EAN,
     * description, frequency fields and, for bathroom routines only, categories, pao, ddm, price
     * and currency. Callers add the action-specific keys to the returned map afterwards.
     */
    private HashMap<String, Object> setDefaultDataActionProduct(Routine routine, RoutineProduct routineProduct) {

        HashMap<String, Object> datas = new HashMap<>();
        datas.put("routine_id", routine.getId());

        // A non-empty product item id wins: then only id_titre identifies the product. Otherwise
        // brand is sent when non-empty, and name and image are always sent, even when null.
        if (routineProduct.getProductItem().getId() != null && !routineProduct.getProductItem().getId().equals("")) {
            datas.put("id_titre", routineProduct.getProductItem().getId());
        }
        else {
            if (routineProduct.getProductItem().getMarque_produit() != null && !routineProduct.getProductItem().getMarque_produit().equals("")) datas.put("brand", routineProduct.getProductItem().getMarque_produit());
            datas.put("name", routineProduct.getProductItem().getNom_produit());
            datas.put("image", routineProduct.getProductItem().getImage_produit());
        }

        // Only the first EAN is sent even when the item holds several; a null or empty list sends
        // no ean key.
        if (routineProduct.getProductItem().getEan() != null && routineProduct.getProductItem().getEan().size() > 0) datas.put("ean", routineProduct.getProductItem().getEan().get(0));

        datas.put("description", routineProduct.getDescription());

        // When a frequency type is set it must have at least one selected value, because get(0) is
        // read without a size check; only the first selection is used.
        if (routineProduct.getFrequency_type() != null) {
            datas.put("frequency_type", routineProduct.getFrequency_type().getValeursFiltreSelected().get(0).getValeur());

            if (routineProduct.getFrequency_type().getValeursFiltreSelected().get(0).getValeur().equals("recurring")) {
                // The recurring value is sent as text. The period is the first selected value or,
                // when nothing is selected, the first listed value, so the request always carries
                // a period; that list must then not be empty.
                datas.put("frequency_recurring_value", String.valueOf(routineProduct.getFrequency_recurring_value()));

                if (routineProduct.getFrequency_recurring_period().getValeursFiltreSelected().size() > 0) {
                    datas.put("frequency_recurring_period", routineProduct.getFrequency_recurring_period().getValeursFiltreSelected().get(0).getValeur());
                } else {
                    datas.put("frequency_recurring_period", routineProduct.getFrequency_recurring_period().getValeurs().get(0).getValeur());
                }
            } else if (routineProduct.getFrequency_type().getValeursFiltreSelected().get(0).getValeur().equals("days")) {
                // Days are sent as indexed keys. Example: selected keys mon and thu give
                // frequency_days[0]=mon and frequency_days[1]=thu, in the order
                // getDaysKeysSelected returns them; with no days selected no key is sent.
                int i = 0;
                for (String key : routineProduct.getDaysKeysSelected()) {
                        datas.put("frequency_days[" + i + "]", key);
                    i++;
                }
            }
        }

        // Bathroom-only fields. routine.getType() must not be null, since equals is called on it.
        if (routine.getType().equals("bathroom")) {
            if (routineProduct.getCategories() != null && routineProduct.getCategories().size() > 0) {
                ArrayList<String> stringArray = new ArrayList<>();
                ArrayList<Integer> integerArray = new ArrayList<>();

                // Only checked categories are sent. Those without an id go by name, those with an
                // id go by id. Example: checked {id null, name Shelf} and {id 5} plus unchecked
                // {id 7} give new_categories_name [Shelf] and categories_id [5]; a list that stays
                // empty is left out.
                for (RoutineCategory category: routineProduct.getCategories()){
                    if (category.isChecked()) {
                        if (category.getId() == null) {
                            stringArray.add(category.getName());
                        } else {
                            integerArray.add(category.getId());
                        }
                    }
                }

                if (stringArray.size() > 0 ){
                    datas.put("new_categories_name", stringArray);
                }

                if (integerArray.size() > 0 ) {
                    datas.put("categories_id", integerArray);
                }
            }

            // pao and ddm are always sent for bathroom routines, turned into text by
            // String.valueOf; price and currency are sent only when set.
            datas.put("pao", String.valueOf(routineProduct.getPao()));
            datas.put("ddm", String.valueOf(routineProduct.getDdm()));
            if (routineProduct.getPrice() != null) datas.put("price",routineProduct.getPrice());
            if (routineProduct.getCurrency() != null) datas.put("currency", routineProduct.getCurrency());
        }

        return datas;
    }

    /**
     * Uploads an image file as the routine banner, with routine_id as a form parameter and the
     * file under the name banner. Only code is checked, not status; on 200 just the banner of the
     * returned routine is copied into the given Routine, which then goes to the delegate.
     */
    public void uploadBanner(final Routine routine, File image, final ApiDelegate delegate) {
        HashMap<String, String> params = new HashMap<>();
        params.put("routine_id", routine.getId());

        postApi("https://cosmetics.example/api/routine/banner?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is reported with -1 and the dataReceivedIsIncorrect text, as
                // in uploadUnsplashBanner.
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String myResponse = response.body().string();
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getInt("code") == 200) {

                        ObjectMapper objectMapper = new ObjectMapper();
                        ApiResult<Routine> apiResult = objectMapper.readValue(myResponse, new TypeReference<ApiResult<Routine>>(){});
                        Routine routineApiResult = apiResult.getResults();

                        routine.setBanner(routineApiResult.getBanner());

                        delegate.apiResult(routine);

                    } else {
                        delegate.apiError(-1, mJsonObject.getString("message"));
                    }
                } catch (Exception err) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, params, "banner", image);
    }

    /**
     * Sets the banner from a BannerImage instead of a file: its url, link, author name and link,
     * colors and blur-hash data go as JSON to the same banner endpoint, and the reply is handled
     * as in uploadBanner. The image must have non-null author and placeholder objects, since their
     * getters are called directly.
     */
    public void uploadUnsplashBanner(final Routine routine, BannerImage image, final ApiDelegate delegate) {
        Map<String, Object> data = new HashMap<>();
        data.put("routine_id", routine.getId());
        data.put("banner_url", image.getUrl());
        data.put("banner_link", image.getLink());
        data.put("banner_author", image.getAuthor().getName());
        data.put("banner_author_link", image.getAuthor().getLink());
        data.put("banner_colors", image.getPlaceholder().getColors());
        data.put("blur_hash", image.getPlaceholder().getBlur_hash());
        data.put("blur_hash_width", image.getPlaceholder().getBlur_hash_width());
        data.put("blur_hash_height", image.getPlaceholder().getBlur_hash_height());

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        this.postApi("https://cosmetics.example/api/routine/banner?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String myResponse = response.body().string();
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getInt("code") == 200) {

                        ObjectMapper objectMapper = new ObjectMapper();
                        ApiResult<Routine> apiResult = objectMapper.readValue(myResponse, new TypeReference<ApiResult<Routine>>(){});
                        Routine routineApiResult = apiResult.getResults();

                        routine.setBanner(routineApiResult.getBanner());

                        delegate.apiResult(routine);

                    } else {
                        delegate.apiError(-1, mJsonObject.getString("message"));
                    }
                } catch (Exception err) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }

        }, body); }

    /**
     * Deletes the routine's banner. Like the other delete-style methods, it checks only status,
     * reports every error with -1, and uses the fixed, non-localized text "Oops !" for transport
     * and parse errors and the server message otherwise.
     */
    public void deleteBanner(String routine_id, final ApiDelegate delegate) {
        // The id is placed into the query string as given, without URL encoding.
        String url = "https://cosmetics.example/api/routine/banner/delete?routine_id={id}&os=android&version=1.42.1".replace("{id}", routine_id);

        deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Deletes a whole routine by id in the query string; no local object is changed, and the
     * delegate gets null on success.
     */
    public void delete(String routine_id, final ApiDelegate delegate) {
        String url = "https://cosmetics.example/api/routine/delete?id={id}&os=android&version=1.42.1";

        url = url.replace("{id}", routine_id);

        deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Removes the user userId from the bathroom routine routineId on the server; the delegate gets
     * null on success.
     */
    public void leave(final String routineId, final String userId, final ApiDelegate delegate) {
        Map<String, Object> data = new HashMap<>();
        data.put("routine_id", routineId);
        data.put("user_id", userId);

        String body = "";
        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/bathroom/leave?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            delegate.apiResult(null);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Hides a product at timestamp, or unhides it when timestamp is null. On 200 it stores
     * hidden_at, records old categories, and then takes expiration and categories from results
     * when present.
     */
    public void hideProduct(final Routine routine, final RoutineProduct routineProduct, final Long timestamp, final ApiDelegate<Routine> delegate) {
        Map<String, Object> datas = new HashMap<>();
        datas.put("routine_id", routine.getId());
        datas.put("product_id", routineProduct.getId());
        datas.put("hidden_at", timestamp);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(datas);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/product/hide?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            routineProduct.setHidden_at(timestamp);

                            ArrayList<RoutineCategory> categories = new ArrayList<>();

                            // Unhiding: the old categories become just the first routine category
                            // with id -300, since the loop stops at the first match, or an empty
                            // list when there is none. Hiding: the old categories are a copy of
                            // the product's current ones.
                            if (timestamp == null) {
                                for (RoutineCategory category : routine.getCategories()) {
                                    if (category.getId().equals(-300)) {
                                        categories.add(category);
                                        break;
                                    }
                                }
                            } else {
                                categories = routineProduct.getCategories() != null ? new ArrayList<>(routineProduct.getCategories()) : new ArrayList<>();
                            }

                            routineProduct.setOldCategories(categories);

                            if (mJsonObject.has("results")) {
                                JSONObject resultObject = mJsonObject.getJSONObject("results");
                                setExpiration(resultObject, routineProduct);

                                // Categories from the reply replace the product's list wholesale,
                                // and an explicit JSON null clears it; an absent key keeps the
                                // list. Unlike actionProduct, nothing is merged into the routine
                                // and the categories are not marked checked.
                                if (resultObject.has("categories")) {
                                    if (!resultObject.isNull("categories")) {
                                        ObjectMapper mapper = new ObjectMapper();
                                        ArrayList<RoutineCategory> list = mapper.readValue(resultObject.getJSONArray("categories").toString(), new TypeReference<ArrayList<RoutineCategory>>(){});

                                        routineProduct.setCategories(list);
                                    } else {
                                        routineProduct.setCategories(null);
                                    }
                                }
                            }

                            delegate.apiResult(routine);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    // Logs the org.json message before reporting the error; Jackson mapping errors
                    // are not JSONException and do not pass through this catch.
                    Log.v(LOGTAG, "onResponse: " + err.getMessage());
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }

        }, body);
    }

    /**
     * Both ids go into the query string; nothing local is changed, and the delegate gets null on
     * success.
     */
    public void deleteProduct(String routine_id, String id, final ApiDelegate delegate) {
        String url = "https://cosmetics.example/api/routine/product/delete?routine_id={routine_id}&id={id}&os=android&version=1.42.1".replace("{routine_id}", routine_id).replace("{id}", id);

        deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Saves the routine description on the server; the delegate receives null rather than a
     * Routine on success.
     */
    public void editDescription(String id, String description, final ApiDelegate<Routine> delegate){
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("description", description);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/description?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            delegate.apiResult(null);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else
                        delegate.apiError(0, mJsonObject.getString("message"));
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Loads one routine by id; the hash argument is not used in the request. On 200 the results
     * object is mapped with Jackson and, for bathroom routines, prepared for later product edits
     * before the delegate gets it.
     */
    public void get(String id, String hash, final ApiDelegate<Routine> delegate){
        String url = "https://cosmetics.example/api/routine/get/{id}?os=android&version=1.42.1";
        url = url.replace("{id}", id);

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();

                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            Routine routine = mapper.readValue(mJsonObject.getJSONObject("results").toString(), new TypeReference<Routine>(){});

                            // When the reply carries allowed_media_platforms, the whole reply is
                            // mapped into a RoutineConfig and stored in the shared static
                            // Constants.ROUTINE_CONFIG, replacing any earlier config for all code
                            // that reads it; otherwise the stored config is left as it was.
                            if (mJsonObject.has("allowed_media_platforms")) {
                                Constants.ROUTINE_CONFIG = mapper.readValue(mJsonObject.toString(), new TypeReference<RoutineConfig>() {
                                });
                            }

                            // Every product category of a bathroom routine is marked checked.
                            // setDefaultDataActionProduct sends only checked categories, so
                            // without this a later save of a loaded product would drop its
                            // categories.
                            if (routine.getType().equals("bathroom") && routine.getProducts() != null) {
                                for (RoutineProduct product : routine.getProducts()) {
                                    if (product.getCategories() != null) {
                                        for (RoutineCategory category : product.getCategories()) {
                                            category.setChecked(true);
                                        }
                                    }
                                }
                            }

                            delegate.apiResult(routine);
                        } else {
                            // Unlike most methods here, an unexpected code under success reports
                            // the server message, so the reply must include one or the catch below
                            // is reached.
                            delegate.apiError(0, mJsonObject.getString("message"));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }
        });
    }

    /**
     * Fetches one page of a category's products; 204 gives an empty list. The routine id and page
     * go into the path and the category into the query; a null categoryId becomes the text null
     * through String.valueOf.
     */
    public void getCategoryPage(String routineId, int page, Integer categoryId, final ApiDelegate<ArrayList<RoutineProduct>> delegate){
        String url = "https://cosmetics.example/api/routine/get/{id}/page/{page}?category_id={category_id}&os=android&version=1.42.1";
        url = url.replace("{id}", routineId).replace("{page}", String.valueOf(page)).replace("{category_id}", String.valueOf(categoryId));

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<ArrayList<RoutineProduct>> list = mapper.readValue(myResponse, new TypeReference<ApiResult<ArrayList<RoutineProduct>>>(){});

                            delegate.apiResult(list.getResults());
                        }
                        else if (mJsonObject.getInt("code") == 204 ){
                            delegate.apiResult(new ArrayList<RoutineProduct>());
                        } else {
                            delegate.apiError(0, mJsonObject.getString("message"));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    Log.v(LOGTAG, "onResponse: " + err.getMessage());
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }
        });
    }

    /**
     * The path joins id and hash with a hyphen, so id 12 and hash ab give get/12-ab/similar. No
     * cursor is kept, so each call returns one fixed list.
     */
    public void getSimilar(String id, String hash, final SearchRoutineDelegate delegate){
        String url = "https://cosmetics.example/api/routine/get/{id}-{hash}/similar?os=android&version=1.42.1";
        url = url.replace("{id}", id).replace("{hash}", hash);

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<ArrayList<Routine>> list = mapper.readValue(myResponse, new TypeReference<ApiResult<ArrayList<Routine>>>(){});

                            delegate.apiResult(list.getResults());
                        }
                        else if (mJsonObject.getInt("code") == 204 ){
                            delegate.apiResult(new ArrayList<Routine>());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }
        });
    }

    /**
     * Reuses the search endpoint with user_id and a one-element exclude_ids list, so the routine
     * excludeId is left out; rows is sent only when given. Like search, it advances the builder's
     * cursor mark on 200.
     */
    public void searchSameAuthor(final SearchBuilder searchBuilder, String userId, String excludeId, Integer rows, final SearchRoutineDelegate delegate) {
        Map<String, Object> data = new HashMap<>();

        ArrayList<String> excludeIds = new ArrayList<>();
        excludeIds.add(excludeId);

        data.put("user_id", userId);
        data.put("exclude_ids", excludeIds);
        if (rows != null) data.put("rows", rows);
        data.put("cursorMark", searchBuilder.getCursorMark());

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/search?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<ArrayList<Routine>> list = mapper.readValue(myResponse, new TypeReference<ApiResult<ArrayList<Routine>>>(){});

                            searchBuilder.setCursorMark(mJsonObject.getString("cursorMark"));

                            delegate.apiResult(list.getResults());
                        }
                        else if (mJsonObject.getInt("code") == 204 ){
                            delegate.apiResult(new ArrayList<Routine>());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Searches routines by barcode. On 200 it stores both the next cursor mark and numFound in the
     * builder; a reply without numFound throws JSONException and ends in the parse error.
     */
    public void searchEan(final SearchBuilder searchBuilder, String ean, final SearchRoutineDelegate delegate) {
        Map<String, Object> data = new HashMap<>();
        data.put("ean", ean);
        data.put("cursorMark", searchBuilder.getCursorMark());

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/search?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<ArrayList<Routine>> list = mapper.readValue(myResponse, new TypeReference<ApiResult<ArrayList<Routine>>>(){});

                            searchBuilder.setCursorMark(mJsonObject.getString("cursorMark"));
                            searchBuilder.setNumFound(mJsonObject.getInt("numFound"));

                            delegate.apiResult(list.getResults());
                        }
                        else if (mJsonObject.getInt("code") == 204 ){
                            delegate.apiResult(new ArrayList<Routine>());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));

                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Fills a routine's filters and otherFilters from the filter endpoint, replacing both lists,
     * and hands the same routine to the delegate.
     */
    public void getFilters(final Routine routine, final ApiDelegate<Routine> delegate){
        getApi("https://cosmetics.example/api/routine/filters?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();
                            // This inner catch (Exception) also catches Jackson errors and logs
                            // them. If filters parses but otherFilters does not, the routine's
                            // filters have already been replaced when the error is reported.
                            try {
                                routine.setFilters(mapper.readValue(mJsonObject.getJSONObject("results").getJSONArray("filters").toString(), new TypeReference<ArrayList<Filtre>>(){}));
                                routine.setOtherFilters(mapper.readValue(mJsonObject.getJSONObject("results").getJSONArray("otherFilters").toString(), new TypeReference<ArrayList<Filtre>>(){}));

                                delegate.apiResult(routine);
                            } catch (Exception e) {
                                Log.v(LOGTAG, "onResponse: " + e.getMessage());
                                delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                            }
                        } else {
                            delegate.apiError(0, mJsonObject.getString("message"));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }
        });
    }

    /**
     * Fetches the filters for a routine type; only results.filters is read. type is appended to
     * the query without URL encoding.
     */
    public void getFilters(String type, final ApiDelegate<ArrayList<Filtre>> delegate){
        getApi("https://cosmetics.example/api/routine/filters?os=android&version=1.42.1" + "&type=" + type, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();
                            ArrayList<Filtre> filtres = mapper.readValue(mJsonObject.getJSONObject("results").getJSONArray("filters").toString(), new TypeReference<ArrayList<Filtre>>(){});
                            delegate.apiResult(filtres);
                        } else {
                            delegate.apiError(0, mJsonObject.getString("message"));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }
        });
    }

    /**
     * Sends the vote as an int for routine id; the delegate gets null on success.
     */
    public void vote(String id, int vote, final ApiDelegate<Routine> delegate){
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("vote", vote);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/vote?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200) {
                            delegate.apiResult(null);
                        }  else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));

                }
            }
        }, body);
    }

    /**
     * Records a routine view without a delegate: failures are ignored and the reply content is
     * never read.
     */
    public void stat(String routineId) {
        Map<String, Object> data = new HashMap<>();
        data.put("routine_id", routineId);

        String body = "";
        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/stats/view/routine?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection, which OkHttp requires when the
                // body is not consumed.
                response.close();
            }

        }, body);
    }

    /**
     * Succeeds on status alone; the code is not checked, and the delegate gets null.
     */
    public void notification(String id, final ApiDelegate delegate){
        Map<String, Object> datas = new HashMap<>();
        datas.put("id", id);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(datas);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/notification?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    }  else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Puts "*" back as the cursor mark, so the next search, searchBathrooms, searchSameAuthor or
     * searchEan call sends it instead of the mark left by the last page.
     */
    public void resetSearch(SearchBuilder searchBuilder){
        searchBuilder.setCursorMark("*");
    }

    /**
     * Links a media URL on a platform to the routine given by media.getObject_id(). The delegate
     * gets the Media built from the reply, not the instance passed in.
     */
    public void addMedia(final Media media, final ApiDelegate<Media> delegate) {
        Map<String, Object> datas = new HashMap<>();
        datas.put("routine_id", media.getObject_id());
        datas.put("platform", media.getMediaPlatform().getKey());
        datas.put("url", media.getUrl());

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(datas);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/media/add?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();
                            ApiResult<Media> result = mapper.readValue(myResponse, new TypeReference<ApiResult<Media>>(){});

                            Media currentMedia = result.getResults();

                            delegate.apiResult(currentMedia);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Both ids go into the query string; the delegate gets null on success and nothing local is
     * changed.
     */
    public void deleteMedia(String media_id, String routine_id, final ApiDelegate delegate) {
        String url = "https://cosmetics.example/api/routine/media/delete?id={id}&routine_id={routine_id}&os=android&version=1.42.1";

        url = url.replace("{id}", media_id).replace("{routine_id}", routine_id);

        deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Marks routine id as a favorite; the delegate gets null on 200.
     */
    public void addFavorite(String id, final ApiDelegate delegate){
        Map<String, Object> datas = new HashMap<>();
        datas.put("routine_id", id);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(datas);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/favorite/add?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();
                            delegate.apiResult(null);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Renames category id on the server; the delegate gets null on 200 and no local category is
     * renamed here.
     */
    public void editCategory(final int id, String name, final ApiDelegate delegate){
        Map<String, Object> datas = new HashMap<>();
        datas.put("id", id);
        datas.put("name", name);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(datas);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/categories/update?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            delegate.apiResult(null);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else
                        delegate.apiError(0, mJsonObject.getString("message"));
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Removes the favorite mark from a routine; errors follow the delete-style convention with -1
     * and "Oops !".
     */
    public void deleteFavorite(String routine_id, final ApiDelegate delegate) {
        String url = "https://cosmetics.example/api/routine/favorite/delete?routine_id={routine_id}&os=android&version=1.42.1".replace("{routine_id}", routine_id);

        deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Same payload and reply handling as add, only the endpoint differs; a routine without id
     * takes its server identity fields as in add.
     */
    public void publish(Routine routine, final ApiDelegate<Routine> delegate){
        this.add("https://cosmetics.example/api/routine/publish?os=android&version=1.42.1", routine, delegate);
    }

    /**
     * Asks the server to translate a routine into language to. The delegate gets a new Routine
     * holding only translation data: detected languages, title and description translations, and
     * products that carry just their EAN list and description translations, which is all that
     * identifies each product.
     */
    public void translate(String id, String to, final ApiDelegate<Routine> delegate) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("to", to);

        String body = "";

        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/translate?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            JSONObject resultObject = mJsonObject.getJSONObject("results");

                            ObjectMapper mapper = new ObjectMapper();

                            Routine routine = new Routine();

                            // The detected languages are optional and stored as text whatever JSON
                            // type they arrive in.
                            if (resultObject.has("language_title")) routine.setDetected_language_title(resultObject.get("language_title").toString());
                            if (resultObject.has("language_description")) routine.setDetected_language_description(resultObject.get("language_description").toString());

                            if (resultObject.has("title_translations")) routine.setTitle_translations(mapper.readValue(resultObject.get("title_translations").toString(), new TypeReference<HashMap<String, String>>(){}));
                            if (resultObject.has("description_translations")) routine.setDescription_translations(mapper.readValue(resultObject.get("description_translations").toString(), new TypeReference<HashMap<String, String>>(){}));

                            if (resultObject.has("products")) {
                                JSONArray productsArray = resultObject.getJSONArray("products");
                                ArrayList<RoutineProduct> list = new ArrayList<>();
                                for (int i = 0; i < productsArray.length(); i ++) {
                                    JSONObject object = productsArray.getJSONObject(i);
                                    // Entries without a product key are skipped. For the others,
                                    // product.ean and description_translations are required; a
                                    // missing one throws and the whole reply is reported as
                                    // incorrect.
                                    if (object.has("product")) {
                                        RoutineProduct product = new RoutineProduct();

                                        ProductItem productItem = new ProductItem();

                                        productItem.setEan(mapper.readValue(object.getJSONObject("product").get("ean").toString(), new TypeReference<ArrayList<String>>(){}));
                                        product.setProductItem(productItem);

                                        product.setDescription_translations(mapper.readValue(object.get("description_translations").toString(), new TypeReference<HashMap<String, String>>(){}));
                                        list.add(product);
                                    }
                                }
                                routine.setProducts(list);
                            }

                            delegate.apiResult(routine);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Creates a bathroom routine and returns the Routine built from the reply. A null or empty
     * title leaves the body as "". As in add, code 402 under a non-success status is reported as
     * 402.
     */
    public void bathroomCreate(String title, final ApiDelegate<Routine> delegate) {
        String body = "";

        if (title != null && !title.equals("")) {
            Map<String, Object> data = new HashMap<>();
            data.put("title", title);

            try {
                body = new ObjectMapper().writeValueAsString(data);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        postApi("https://cosmetics.example/api/routine/bathroom/create?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<Routine> result = mapper.readValue(myResponse, new TypeReference<ApiResult<Routine>>(){});
                            Routine routine = result.getResults();

                            delegate.apiResult(routine);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        if (mJsonObject.getInt("code") == 402 ){
                            delegate.apiError(402, mJsonObject.getString("message"));
                        }
                        else {
                            delegate.apiError(0, mJsonObject.getString("message"));
                        }
                    }
                } catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * Joins the bathroom routine routineId with an invitation hash; the delegate gets null on
     * success.
     */
    public void joinInvite(String routineId, String hash, final ApiDelegate delegate) {
        Map<String, Object> data = new HashMap<>();
        data.put("routine_id", routineId);
        data.put("hash", hash);

        String body = "";
        try {
            body = new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://cosmetics.example/api/routine/bathroom/join?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        if (mJsonObject.getInt("code") == 200 ){
                            delegate.apiResult(null);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, mJsonObject.getString("message"));
                    }
                }  catch (JSONException err) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body);
    }

    /**
     * String.valueOf turns a null id into the text null in the query; on success the delegate gets
     * null.
     */
    public void deleteCategory(Integer id, final ApiDelegate delegate){
        String url = "https://cosmetics.example/api/routine/categories/delete?id={id}&os=android&version=1.42.1".replace("{id}", String.valueOf(id));

        deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                try {
                    JSONObject mJsonObject = new JSONObject(myResponse);
                    if (mJsonObject.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, mJsonObject.getString("message"));
                    }
                } catch (JSONException err) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }
}
