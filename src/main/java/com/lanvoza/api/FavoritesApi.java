/*
 * Client for the favorites endpoints: paged listing with an optional category filter, creation
 * with category links, deletion, and listing, updating and removing categories. Each method builds
 * a URL or JSON body and hands it to the inherited getApi, postApi or deleteApi with an OkHttp
 * Callback. It reports back only through the delegate from that callback, with code -1 and a
 * localized or fixed message on errors. The only state is cursorMark, which get advances after
 * each page and setCursorMark resets. So a new listing starts with setCursorMark, and pages on one
 * instance must be requested one after another.
 */
package com.lanvoza.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.FavoriteApiDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.model.HFApiResult;
import com.lanvoza.model.History;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.tools.FavoriteSearchBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesApi extends Api implements HFApi {

    /**
     * Paging cursor sent with every get. "*" asks for the first page; after a page it holds the
     * server's next cursor, already URL-encoded and ready to append to the query.
     */
    private String cursorMark = "*";

    /**
     * Get favorites
     *
     * @param userId
     * @param search
     * @param delegate
     */
    @Override
    public void get(String userId, final FavoriteSearchBuilder search,final ApiDelegate<HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>>> delegate) {
        // userId goes into the path unencoded, followed by the current cursor. Each selected
        // category adds a repeated parameter, so ids 3 and 7 give &categories[]=3&categories[]=7.
        String urlApi = "https://api.cosmetics-app.example/api/favorites/{userId}?os=android&version=1.42.1";
        urlApi = urlApi.replace("{userId}", userId);
        urlApi = urlApi + "&cursorMark=" + this.cursorMark;

        if (search.getCategories().size() > 0) {
            for (FavoritesCategory category: search.getCategories()) {
                urlApi = urlApi + "&categories[]=" + category.getId();
            }
        }

        getApi(urlApi, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();

                    JSONObject jsonObject = new JSONObject(json);
                    // On a first page with a category filter, an API code of 204 skips full
                    // parsing. The result carries only the requested categories, and cursorMark
                    // stays "*" for the next call. URLEncoder leaves * as is, so this check also
                    // matches after a reset.
                    if (search.getCategories().size() > 0 && 204 == jsonObject.getInt("code") && cursorMark.equals("*")) {
                        HFApiResult hfApiResult = new HFApiResult();
                        hfApiResult.setCategories(search.getCategories());
                        delegate.apiResult(hfApiResult);
                    }
                    else {
                        ObjectMapper mapper = new ObjectMapper();
                        // Otherwise the whole body is mapped to the generic result. Any read or
                        // parse error falls to the outer catch and is reported as incorrect data.
                        HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>> hfApiResult = mapper.readValue(json, new TypeReference<HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>>>() {});

                        try {
                            // The cursor is encoded before storing, so AoE/x= becomes AoE%2Fx%3D
                            // and can be appended as is. A null cursor makes encode throw, which
                            // the outer catch reports as incorrect data.
                            cursorMark = URLEncoder.encode(hfApiResult.getCursorMark(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            delegate.apiError(-2, e.getMessage());
                            return;
                        }

                        delegate.apiResult(hfApiResult);
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Has no body, so this HFApi form sends nothing and never calls the delegate. The overload
     * below is the one that posts.
     */
    @Override
    public void create(String userId, String ean, ApiDelegate delegate) {

    }

    /**
     * Create a favorite
     *
     * @param userId
     * @param ean
     * @param categories
     * @param delegate
     */
    public void create(String userId, String ean, ArrayList<Object> categories, final FavoriteApiDelegate delegate) {
        // The body always has userId and ean. Category keys are added only when a checked category
        // produces a name or an id.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("ean", ean);

        if (categories.size() > 0) {
            ArrayList<String> namesToCreate = new ArrayList<String>();
            ArrayList<Integer> idToAssociate = new ArrayList<Integer>();
            // The list is cast through a wildcard, so every element must be a FavoritesCategory,
            // or the loop throws ClassCastException before any request. Checked entries marked as
            // added go by name under new_categories_name; other checked ones go by id under
            // categories_id; unchecked ones are left out. For example, a checked new "Summer" and
            // a checked existing id 4 give ["Summer"] and [4].
            for (FavoritesCategory category : (ArrayList<FavoritesCategory>) (ArrayList<?>) categories) {
                if (category.isChecked()) {
                    if (category.isAdded()) {
                        namesToCreate.add(category.getName());
                    } else {
                        idToAssociate.add(category.getId());
                    }
                }
            }

            if (namesToCreate.size() > 0) {
                params.put("new_categories_name", namesToCreate);
            }
            if (idToAssociate.size() > 0) {
                params.put("categories_id", idToAssociate);
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        String jsonString = "";
        try {
            jsonString = mapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://api.cosmetics-app.example/api/favorites?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String id = "0";
                try {
                    int apiCode = 0;
                    ArrayList<Integer> associatedIds = new ArrayList<Integer>();
                    String json = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readValue(json, JsonNode.class);
                    // A body without code makes get return null. The resulting
                    // NullPointerException lands in the catch as incorrect data, and a missing id
                    // ends the same way.
                    apiCode = jsonNode.get("code").asInt();
                    if (apiCode == 200) {
                        if (jsonNode.has("userFavoriteCategories")) {
                            // userFavoriteCategories is optional; when absent, the delegate
                            // receives an empty list, not null.
                            associatedIds = mapper.readValue(jsonNode.get("userFavoriteCategories").toString(), new TypeReference<ArrayList<Integer>>() {
                            });
                        }
                        // id is passed on as text, whatever JSON type the server uses for it.
                        id = jsonNode.get("id").asText();
                        delegate.apiResult(id, associatedIds);
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, jsonString);
    }

    /**
     * Delete a favorite
     *
     * @param id
     * @param delegate
     */
    @Override
    public void delete(String id, final ApiDelegate delegate) {
        // id goes into the path unencoded. Only a JSON status of "success" counts; any other
        // status or a missing key gives the fixed "Oops !" message.
        String urlApi = "https://api.cosmetics-app.example/api/favorites/{id}?os=android&version=1.42.1";
        urlApi = urlApi.replace("{id}", id);

        deleteApi(urlApi, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that cannot be read is reported like any failure.
                String json = bodyOrError(response, delegate);
                if (json == null) return;
                JSONObject object = null;
                Boolean success = false;
                try {
                    object = new JSONObject(json);
                    if(object.getString("status").equals("success")){
                        success = true;
                    }

                    if(success == true) {
                        delegate.apiResult(null);
                    }
                    else{
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Call before the first page of any new listing, including after a filter change, since get
     * otherwise continues from the last stored cursor.
     */
    @Override
    public void setCursorMark() {
        this.cursorMark = "*";
    }

    /**
     * data is serialized as the JSON body as given. Success means an API code of 200; nothing else
     * is read from the response.
     */
    public void updateCategory(HashMap<String, Object> data, final ApiDelegate<Object> delegate) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = "";
        try {
            jsonString = mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }

        postApi("https://api.cosmetics-app.example/api/favorites/categories/update?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    int apiCode = 0;
                    String json = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readValue(json, JsonNode.class);
                    apiCode = jsonNode.get("code").asInt();

                    if (apiCode == 200) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (JsonMappingException e) {
                    // JsonMappingException, JsonProcessingException and IOException are nested
                    // subtypes and all end in the same message. NullPointerException covers a body
                    // without code.
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                } catch (JsonProcessingException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                } catch (IOException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                } catch (NullPointerException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, jsonString);
    }

    public void deleteCategorie(FavoritesCategory category, final ApiDelegate<Object> delegate) {
        String urlApi = "https://api.cosmetics-app.example/api/favorites/categories/delete/{id}?os=android&version=1.42.1";
        // The category must have a non-null id, which is turned into text for the path.
        urlApi = urlApi.replace("{id}", category.getId().toString());

        deleteApi(urlApi, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = bodyOrError(response, delegate);
                if (json == null) return;
                JSONObject object = null;
                Boolean success = false;
                try {
                    object = new JSONObject(json);
                    if(object.getString("status").equals("success")){
                        success = true;
                    }

                    if(success == true) {
                        delegate.apiResult(null);
                    }
                    else{
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    public void getCategories(final ApiDelegate<ApiResult<ArrayList<FavoritesCategory>>> delegate) {
        // The full body is mapped into ApiResult and passed on unchanged, so any server-side
        // status arrives inside the result rather than through apiError.
        getApi("https://api.cosmetics-app.example/api/favorites/categories?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    ApiResult<ArrayList<FavoritesCategory>> result = mapper.readValue(json, new TypeReference<ApiResult<ArrayList<FavoritesCategory>>>() {});
                    delegate.apiResult(result);
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Empty HFApi method: favorites send no product-list request and never call the delegate.
     */
    @Override
    public void list(ArrayList<History> histories, ApiDelegate delegate) {

    }
}
