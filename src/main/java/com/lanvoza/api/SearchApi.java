/*
 * Builds JSON request bodies for product, ingredient, brand, category and INCI searches, posts
 * them through the inherited postApi, parses each response with Jackson and reports the outcome to
 * a delegate. Search state lives in a SearchBuilder. Its type picks both the body fields and the
 * response model. Its cursor mark is replaced by the one each successful page returns, and
 * resetSearch puts it back to "*". Several methods are fire-and-forget statistics posts that
 * ignore failures and only close the response. getSearchResult calls request_ad itself when a
 * result carries an advertisement.
 */
package com.lanvoza.api;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.AutocompleteDelegate;
import com.lanvoza.delegate.AutocompleteInciDelegate;
import com.lanvoza.delegate.SearchDelegate;
import com.lanvoza.model.Advertisements;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.BrandAutocomplete;
import com.lanvoza.model.CategoryAutocomplete;
import com.lanvoza.model.InciComposant;
import com.lanvoza.model.IngredientAutocomplete;
import com.lanvoza.model.Search;
import com.lanvoza.model.User;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.UserUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SearchApi extends Api {
    /**
     * Log tag built from the runtime class's simple name, so a subclass logs under its own name;
     * only the parse-failure path in getSearchResult uses it.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Posts a search to the URL the builder produces and reports through delegate. A 200 code
     * gives apiResult with the parsed Search. Build, serialization, network or parse failures give
     * apiError with -1. A first page that returns any other code gives -2. Nothing is posted if
     * either the URL or the body cannot be built.
     */
    public void getSearchResult(final SearchBuilder searchBuilder, final SearchDelegate delegate) {
        // The clone is what the delegate receives and what the ad request reads. The cursor mark
        // returned by the server is written only into the original builder, so the caller's
        // builder is the one that advances.
        final SearchBuilder searchBuilderClone = searchBuilder.clone();

        String url = "";
        try {
            // buildUrl can fail on encoding; the -1 error returns before any body is built.
            url = searchBuilder.buildUrl();
        }
        catch (UnsupportedEncodingException e){
            delegate.apiError(-1, "Oops !");
            return;
        }

        final Map<String, Object> requestBody = new HashMap<String, Object>();


        // An ingredient search sends only the target; every filter, sort, INCI list and user
        // restriction below applies to product searches alone.
        if(searchBuilder.getSearchType() == SearchBuilder.INGREDIENT){
            requestBody.put("for", "ingredients");
        }
        else{
            // Filter values are looked up under the keys brands, notes and filters. A missing key
            // puts a null value into the body, and the notes list is sent under inci_score.
            Map<String, ArrayList<String>> valuesFilters = searchBuilder.getValeursFiltres();
            requestBody.put("brands", valuesFilters.get("brands"));
            requestBody.put("inci_score", valuesFilters.get("notes"));
            requestBody.put("filters", valuesFilters.get("filters"));
            requestBody.put("sort", searchBuilder.getStringSort());

            // Otherwise the light key is left out rather than sent as false.
            if (searchBuilder.isLight()) {
                requestBody.put("light", true);
            }

            // Included and excluded ingredient lists are sent as plain strings taken from each
            // ValeurFiltre, and each key is left out when its list is empty.
            if(searchBuilder.getIngredientsIncluded().getValeurs().size() > 0) {
                ArrayList<String> includeInci = new ArrayList<String>();
                for (ValeurFiltre vs : searchBuilder.getIngredientsIncluded().getValeurs()) {
                    includeInci.add(vs.getValeur());
                }
                requestBody.put("include_inci", includeInci);
            }

            if(searchBuilder.getIngredientsExcluded().getValeurs().size() > 0) {
                ArrayList<String> excludeInci = new ArrayList<String>();
                for (ValeurFiltre vs : searchBuilder.getIngredientsExcluded().getValeurs()) {
                    excludeInci.add(vs.getValeur());
                }
                requestBody.put("exclude_inci", excludeInci);
            }

            requestBody.put("for", "products");

            // Restrictions and secure data are attached only for a connected user. Each
            // restriction list is sent only when it exists and is non-empty. For example, a user
            // with two FAMILLE entries and an empty INGREDIENT list sends restrictions_familles
            // with two items and no restrictions_ingredients key.
            UserUtils userUtils = UserUtils.getInstance(App.getContext());
            User user = userUtils.getUser();
            if (userUtils.isConnect()) {
                if (user.isRestrictionsActives() && user.getRestrictions() != null) {
                    if (user.getRestrictions().get("FAMILLE") != null  && user.getRestrictions().get("FAMILLE").size() > 0)  {
                        requestBody.put("restrictions_familles", user.getRestrictions().get("FAMILLE"));
                    }
                    if (user.getRestrictions().get("INGREDIENT") != null && user.getRestrictions().get("INGREDIENT").size() > 0)  {
                        requestBody.put("restrictions_ingredients", user.getRestrictions().get("INGREDIENT"));
                    }
                    if (user.getRestrictions().get("NATURAL_EXTRACT") != null && user.getRestrictions().get("NATURAL_EXTRACT").size() > 0)  {
                        requestBody.put("restrictions_natural_extracts", user.getRestrictions().get("NATURAL_EXTRACT"));
                    }
                }

                // Secure data needs only a connected user, not active restrictions.
                if (user.getSecureData() != null) {
                    requestBody.put("user_secure_data", user.getSecureData());
                }

            }
        }



        String requestBodyString = "";
        try{
            // A fresh ObjectMapper is created for each serialization and each parse throughout the
            // class; on failure here the delegate gets -1 and no request is made.
            ObjectMapper objectMapper = new ObjectMapper();
            requestBodyString = objectMapper.writeValueAsString(requestBody);
        }
        catch (JsonProcessingException e){
            delegate.apiError(-1, "Oops !");
            return;
        }


        // postApi receives the URL, the callback and the JSON body; every outcome of the request
        // reaches the delegate through this callback.
        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure is reported with -1 and the localized connection message, the
                // same code used for local failures, so callers cannot tell them apart by code
                // alone.
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseString = "";
                try {
                    responseString = response.body().string();
                    ObjectMapper objectMapper = new ObjectMapper();

                    try {
                        Search search = objectMapper.readValue(responseString, new TypeReference<Search>(){});

                        // The code field of the parsed body, not the HTTP status, decides success.
                        if(search.getCode() == 200){
                            // A missing cursor mark leaves the previous one in place, so the next
                            // call repeats that cursor.
                            if(search.getCursorMark() != null){
                                searchBuilder.setCursorMark(search.getCursorMark());
                            }

                            // Only the first advertisement is reported, with the clone's depth
                            // query, depth and query, and this happens before the delegate is told
                            // of the results.
                            if(search.getAdvertisements().size() > 0){
                                Advertisements advertisements = search.getAdvertisements().get(0);

                                // This local map shadows the search body, which has already been
                                // sent.
                                Map<String, Object> requestBody = new HashMap<>();
                                requestBody.put("advertisement_id", advertisements.getId());
                                requestBody.put("arborescence", searchBuilderClone.getDepthQuery());
                                requestBody.put("depth", searchBuilderClone.getDepth());
                                requestBody.put("keyword", searchBuilderClone.getQuery());

                                request_ad(requestBody);
                            }

                            delegate.apiResult(search, searchBuilderClone);
                        }
                        else{
                            // A non-200 code counts as an error only while the cursor is still at
                            // "*", the value resetSearch sets. On a later page neither delegate
                            // method is called, so a caller paging forward just receives no
                            // further callback.
                            if(searchBuilder.getCursorMark().equals("*")){
                                delegate.apiError(-2, "No product");
                            }
                        }

                    }
                    // Exception lors du parsing de la réponse de l'API
                    catch (Exception e) {
                        // A response that reads but fails to parse as Search is logged and
                        // reported as -1, as an unreadable body is below.
                        Log.v(LOGTAG, e.getMessage());
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                }
                catch (Exception e){
                    // Reached when the body cannot be read as a string; it is reported with the
                    // same -1 and message as a parse failure.
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, requestBodyString);

    }


    /**
     * Puts the cursor back to "*", so the next autocomplete sends it from the start and a non-200
     * code is again reported as an error.
     */
    public void resetSearch(SearchBuilder searchBuilder) {
        searchBuilder.setCursorMark("*");
    }

    /**
     * Fire-and-forget post of a keyword body: a serialization failure returns silently, a network
     * failure is ignored and a response is only closed. advertisement, clickBanner and request_ad
     * below follow the same pattern against their own endpoints.
     */
    public void saveKeyword(HashMap<String, Object> requestBody) {
        String requestBodyString = "";
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            requestBodyString = objectMapper.writeValueAsString(requestBody);
        }
        catch (JsonProcessingException e){
            return;
        }

        String url = "https://cosmetics.example/api/search/keywords?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its body and connection, which OkHttp requires
                // when the body is not read.
                response.close();
            }
        }, requestBodyString);
    }

    /**
     * Same as the four-argument form with no row limit.
     */
    public void autocomplete(String query, AutocompleteDelegate delegate, SearchBuilder searchBuilder) {
        autocomplete(query, delegate, searchBuilder, null);
    }

    /**
     * Posts an autocomplete request whose target and response model both follow the builder's
     * search type. The limit argument is sent, as rows, only for ingredient searches. The limit
     * key is always filled from the builder instead, and the builder's cursor mark is always sent,
     * so results page on from where the last call left off.
     */
    public void autocomplete(final String query, final AutocompleteDelegate delegate, final SearchBuilder searchBuilder, Integer limit) {
        final Map<String, Object> requestBody = new HashMap<String, Object>();
        requestBody.put("keywords", query);

        if (searchBuilder.getSearchType() == SearchBuilder.INGREDIENT) {
            requestBody.put("for", "ingredients");
            requestBody.put("group", false);
            if(limit != null){
                requestBody.put("rows", limit);
            }
        }
        else if (searchBuilder.getSearchType() == SearchBuilder.BRANDS) {
            requestBody.put("for", "brands");
            requestBody.put("group", false);
        }
        else if (searchBuilder.getSearchType() == SearchBuilder.CATEGORIES) {
            requestBody.put("for", "categories");
            requestBody.put("group", false);
        } else {
            // A depth above -1 adds a key named after the depth: depth 2 with depth query X sends
            // arborescence_2 set to X. Only the products branch sends it, and that branch sends no
            // group flag.
            if (searchBuilder.getDepth() > -1) {
                requestBody.put("arborescence_" + searchBuilder.getDepth(), searchBuilder.getDepthQuery());
            }
            requestBody.put("for", "products");
        }

        requestBody.put("limit", searchBuilder.getLimit());
        requestBody.put("cursorMark", searchBuilder.getCursorMark());

        String requestBodyString = "";
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            requestBodyString = objectMapper.writeValueAsString(requestBody);
        }
        catch (JsonProcessingException e){
            delegate.autoError(-1, "Oops !");
            return;
        }


        String url = "https://cosmetics.example/api/search/autocomplete?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.autoError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseString = "";
                try {
                    responseString = response.body().string();
                    ObjectMapper objectMapper = new ObjectMapper();

                    // The search type is read again when the answer arrives, so the parse model
                    // follows the builder's type at that moment.
                    if (searchBuilder.getSearchType() == SearchBuilder.INGREDIENT) {
                        ApiResult<ArrayList<IngredientAutocomplete>> apiResult =
                                objectMapper.readValue(responseString, new TypeReference<ApiResult<ArrayList<IngredientAutocomplete>>>() {
                                });
                        // On a non-200 code ingredient results fall back to an empty Autocomplete
                        // rather than an error, and the cursor mark is left unchanged.
                        if (apiResult.getCode() == 200) {
                            if (apiResult.getCursorMark() != null) {
                                searchBuilder.setCursorMark(apiResult.getCursorMark());
                            }
                            Autocomplete autocomplete = new Autocomplete();
                            autocomplete.setIngredients(apiResult.getResults());
                            delegate.autoResult(autocomplete);
                        }
                        else{
                            delegate.autoResult(new Autocomplete());
                        }
                    }
                    else if (searchBuilder.getSearchType() == SearchBuilder.BRANDS) {
                        ApiResult<ArrayList<BrandAutocomplete>> apiResult =
                                objectMapper.readValue(responseString, new TypeReference<ApiResult<ArrayList<BrandAutocomplete>>>() {
                                });
                        if (apiResult.getCode() == 200) {
                            if (apiResult.getCursorMark() != null) {
                                searchBuilder.setCursorMark(apiResult.getCursorMark());
                            }
                            Autocomplete autocomplete = new Autocomplete();

                            // An empty brand list is reported as an error with -1 and an empty
                            // message, so the caller never receives an empty brand result.
                            if(apiResult.getResults().size() > 0) {
                                autocomplete.setBrands(apiResult.getResults());
                                delegate.autoResult(autocomplete);
                            } else {
                                delegate.autoError(-1, "");
                            }

                        } else {
                            // As in getSearchResult, a non-200 code is only reported on the first
                            // page; otherwise no callback is made.
                            if(searchBuilder.getCursorMark().equals("*")){
                                delegate.autoError(-1, "");
                            }
                        }
                    }
                    else if (searchBuilder.getSearchType() == SearchBuilder.CATEGORIES) {
                        ApiResult<ArrayList<CategoryAutocomplete>> apiResult =
                                objectMapper.readValue(responseString, new TypeReference<ApiResult<ArrayList<CategoryAutocomplete>>>() {
                                });
                        if (apiResult.getCode() == 200) {
                            if (apiResult.getCursorMark() != null) {
                                searchBuilder.setCursorMark(apiResult.getCursorMark());
                            }
                            Autocomplete autocomplete = new Autocomplete();

                            // Categories handle empty lists and non-200 codes exactly as brands
                            // do.
                            if(apiResult.getResults().size() > 0) {
                                autocomplete.setCategories(apiResult.getResults());
                                delegate.autoResult(autocomplete);
                            } else {
                                delegate.autoError(-1, "");
                            }
                        } else {
                            if(searchBuilder.getCursorMark().equals("*")){
                                delegate.autoError(-1, "");
                            }
                        }
                    }
                    else {

                        // Product autocomplete takes the whole Autocomplete from results and,
                        // unlike the other branches, never updates the cursor mark.
                        ApiResult<Autocomplete> apiResult = objectMapper.readValue(responseString, new TypeReference<ApiResult<Autocomplete>>() {
                        });

                        if (apiResult.getCode() == 200) {
                            delegate.autoResult(apiResult.getResults());
                        }
                        else{
                            delegate.autoResult(new Autocomplete());
                        }
                    }
                }
                catch (Exception e){
                    // Covers unreadable bodies, parse failures and any exception thrown while
                    // handling the parsed result.
                    delegate.autoError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, requestBodyString);
    }

    /**
     * Posts the caller's map as an ad click statistic; any failure is dropped.
     */
    public void advertisement(Map<String, Object> params) {
        String requestBodyString = "";
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            requestBodyString = objectMapper.writeValueAsString(params);
        }
        catch (JsonProcessingException e){
            return;
        }

        String url = "https://cosmetics.example/api/stats/click/ad?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        }, requestBodyString);
    }

    /**
     * Same fire-and-forget pattern for banner clicks.
     */
    public void clickBanner(Map<String, Object> params) {
        String requestBodyString = "";
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            requestBodyString = objectMapper.writeValueAsString(params);
        }
        catch (JsonProcessingException e){
            return;
        }

        String url = "https://cosmetics.example/api/stats/click/banner?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        }, requestBodyString);
    }

    /**
     * Same pattern for ad requests; getSearchResult calls it with advertisement_id, arborescence,
     * depth and keyword.
     */
    public void request_ad(Map<String, Object> params) {
        String requestBodyString = "";
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            requestBodyString = objectMapper.writeValueAsString(params);
        }
        catch (JsonProcessingException e){
            return;
        }

        String url = "https://cosmetics.example/api/stats/request/ad?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        }, requestBodyString);
    }

    /**
     * Posts an INCI search with only the keywords and the builder's cursor mark. The response is
     * handled only when the builder's search type is INGREDIENT. For any other type, a successful
     * read calls neither delegate method.
     */
    public void autocompleteInci(final String query, final AutocompleteInciDelegate delegate, final SearchBuilder searchBuilder, Integer limit) {
        final Map<String, Object> requestBody = new HashMap<String, Object>();
        requestBody.put("keywords", query);

        requestBody.put("cursorMark", searchBuilder.getCursorMark());

        String requestBodyString = "";
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            requestBodyString = objectMapper.writeValueAsString(requestBody);
        }
        catch (JsonProcessingException e){
            delegate.autoError(-1, "Oops !");
            return;
        }


        String url = "https://cosmetics.example/api/inci/search?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.autoError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseString = "";
                try {
                    responseString = response.body().string();
                    ObjectMapper objectMapper = new ObjectMapper();

                    if (searchBuilder.getSearchType() == SearchBuilder.INGREDIENT) {
                        ApiResult<ArrayList<InciComposant>> apiResult =
                                objectMapper.readValue(responseString, new TypeReference<ApiResult<ArrayList<InciComposant>>>() {
                                });
                        // On 200 the returned cursor mark replaces the builder's when present;
                        // other codes give the delegate an empty list, not an error.
                        if (apiResult.getCode() == 200) {
                            if (apiResult.getCursorMark() != null) {
                                searchBuilder.setCursorMark(apiResult.getCursorMark());
                            }
                            delegate.autoResult(apiResult.getResults());
                        }
                        else{
                            delegate.autoResult(new ArrayList<InciComposant>());
                        }
                    }
                }
                catch (Exception e){
                    // Read and parse failures come here with -1, as in autocomplete.
                    delegate.autoError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, requestBodyString);
    }
}
