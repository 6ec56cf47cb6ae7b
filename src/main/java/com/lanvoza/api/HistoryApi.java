/*
 * Client for the history endpoints: paged history listing, product details for local history
 * entries, recording and deleting single entries, clearing all history, and a batch push. Methods
 * build a URL or JSON body and call the inherited getApi, postApi or deleteApi with an OkHttp
 * Callback. Most report through the delegate from that callback. create(Map) and clearHistory take
 * no delegate and only close the response. cursorMark is the only state: get advances it and
 * setCursorMark resets it.
 */
package com.lanvoza.api;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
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

public class HistoryApi extends Api implements HFApi {

    /**
     * "*" requests the first page; after each parsed page it holds the server's next cursor,
     * already URL-encoded.
     */
    private String cursorMark = "*";

    /**
     * Get history
     *
     * @param userId
     * @param search
     * @param delegate
     */
    @Override
    public void get(String userId, FavoriteSearchBuilder search,final ApiDelegate<HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>>> delegate) {
        // search is not read here, so the URL carries only userId and the cursor. The cursor is
        // replaced only after a successful parse, so a failed page is requested again with the
        // same cursor.
        String urlApi = "https://api.cosmetics-app.example/api/history/{userId}?os=android&version=1.42.1";
        urlApi = urlApi.replace("{userId}", userId);
        urlApi = urlApi + "&cursorMark=" + this.cursorMark;

        getApi(urlApi, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>> hfApiResult = mapper.readValue(json, new TypeReference<HFApiResult<ArrayList<HistoryFavorites>, ArrayList<FavoritesCategory>>>(){});
                    try{
                        cursorMark = URLEncoder.encode(hfApiResult.getCursorMark(), "utf-8");
                    } catch(UnsupportedEncodingException e) {
                        delegate.apiError(-2, e.getMessage());
                        return;
                    }
                    delegate.apiResult(hfApiResult);
                }
                catch(Exception e){
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * No body: this HFApi form sends nothing and never calls the delegate. Recording history goes
     * through create(Map).
     */
    @Override
    public void create(String userId, String ean, ApiDelegate delegate) {

    }

    /**
     * List
     *
     * @param histories
     * @param delegate
     */
    @Override
    public void list(final ArrayList<History> histories, final ApiDelegate delegate) {
        // EANs are joined with commas into one path segment, so 301 and 302 give list/301,302. An
        // empty list leaves the segment empty.
        ArrayList<String> eans = new ArrayList<>();

        for (History history : histories) {
            eans.add(history.getEan());
        }

        String urlApi = "https://api.cosmetics-app.example/api/product/list/{eans}?os=android&version=1.42.1";
        urlApi = urlApi.replace("{eans}", TextUtils.join(",", eans));

        getApi(urlApi, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    HFApiResult<ArrayList<History>, ArrayList<FavoritesCategory>> hfApiResult = mapper.readValue(json, new TypeReference<HFApiResult<ArrayList<History>, ArrayList<FavoritesCategory>>>(){});
                    for (History history : hfApiResult.getResults()) {
                        // Each returned item is matched to its local entry through indexOf, which
                        // relies on History.equals. An item with no local match gives index -1,
                        // get throws, and the catch reports incorrect data. The local ean,
                        // creation date and id then overwrite those on the returned item.
                        History localHistory = histories.get(histories.indexOf(history));
                        history.setEan(localHistory.getEan());
                        history.setCreatedAt(localHistory.getCreated_at());
                        history.setId(localHistory.getId());
                    }
                    delegate.apiResult(hfApiResult);
                }
                catch(Exception e){
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * params are sent as the JSON body. Failure is ignored, and the response is closed unread, so
     * the caller learns nothing of the outcome. Closing releases the connection.
     */
    public void create(Map<String, Object> params) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = "";
        try {
            jsonString = mapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://api.cosmetics-app.example/api/history?os=android&version=1.42.1", new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        }, jsonString);
    }

    /**
     * Delete an history
     *
     * @param id
     * @param delegate
     */
    @Override
    public void delete(String id, final ApiDelegate delegate) {
        // id goes into the path unencoded. Only a JSON status of "success" reaches apiResult; any
        // other status or a missing key gives "Oops !".
        String urlApi = "https://api.cosmetics-app.example/api/history/{id}?os=android&version=1.42.1";
        urlApi = urlApi.replace("{id}", id);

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

    @Override
    public void setCursorMark() {
        // Makes the next get start again from the first page.
        this.cursorMark = "*";
    }

    public void clearHistory() {
        // The URL carries no identifier. The outcome is not reported, and the response is only
        // closed.
        String urlApi = "https://api.cosmetics-app.example/api/history/clear?os=android&version=1.42.1";

        deleteApi(urlApi, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Sends data wrapped as {"items": [...]}; the delegate hears whether the server took it.
     */
    public void push(ArrayList<HashMap<String, Object>> data, final ApiDelegate delegate){
        HashMap<String, Object> params = new HashMap<>();
        params.put("items", data);

        ObjectMapper mapper = new ObjectMapper();
        String jsonString = "";
        try {
            // Unlike create(Map), a serialization failure here is reported and nothing is posted.
            jsonString = mapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            Log.e("[COUCHBASE]", "push() - JsonProcessingException " + e.getMessage());
            delegate.apiError(-1, e.getMessage());
            return;
        }

        postApi("https://api.cosmetics-app.example/api/history/push?os=android&version=1.42.1", new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Log.i("[COUCHBASE]", "push() - onResponse " + json);
                    // Any status other than "success" passes the raw body as the error message, so
                    // {"status":"error"} arrives as that text. Unparseable JSON or an unreadable
                    // body passes the exception message instead.
                    if (new JSONObject(json).getString("status").equals("success"))
                        delegate.apiResult(null);
                    else
                        delegate.apiError(-1, json);
                } catch (JSONException | IOException e) {
                    delegate.apiError(-1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("[COUCHBASE]", "push() - onFailure " + e.getMessage());
                delegate.apiError(-1, e.getMessage());
            }
        }, jsonString);
    }
}
