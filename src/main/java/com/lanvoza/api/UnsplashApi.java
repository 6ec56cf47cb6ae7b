/*
 * Searches banner images through the server's unsplash photo search endpoint: search turns a
 * SearchBuilder and a routine type into a JSON request, posts it, and maps a successful reply into
 * a list of BannerImage for the SearchUnsplashDelegate. Failures reach apiError with code 0 or -1,
 * and read or parse errors are also logged.
 */
package com.lanvoza.api;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.SearchUnsplashDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.BannerImage;
import com.lanvoza.tools.SearchBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UnsplashApi extends Api {

    /**
     * Log tag built from the class name, "IB-UnsplashApi" for this class; used only when a reply
     * cannot be read or parsed.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * routineType is sent unchanged as the "type" field.
     */
    public void search(SearchBuilder searchBuilder, String routineType, final SearchUnsplashDelegate delegate) {
        String json = "";
        Map<String, Object> map = new HashMap<>();
        // keyword is sent only for a non-null, non-empty query, so an empty query posts just type
        // and page.
        if(searchBuilder.getQuery() != null && !searchBuilder.getQuery().equals("")){
            map.put("keyword", searchBuilder.getQuery());
        }
        map.put("type", routineType);
        map.put("page", searchBuilder.getPageNumber());

        try {
            json = new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        String url = "https://cosmetics.example/api/unsplash/photos/search?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read inside the try, so a read failure reaches the delegate as an error.
                try {
                    final String txtResponse = response.body().string();

                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    if (jsonResponse.getString("status").equals("success")) {
                        if (jsonResponse.getInt("code") == 200) {
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<ArrayList<BannerImage>> apiResult = mapper.readValue(txtResponse, new TypeReference<ApiResult<ArrayList<BannerImage>>>() {
                            });
                            delegate.apiResult(apiResult.getResults());
                        } else if (jsonResponse.getInt("code") == 204) {
                            // Code 204 counts as success with an empty list, whereas topic
                            // subscription reports 204 as an error.
                            delegate.apiResult(new ArrayList<BannerImage>());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, jsonResponse.getString("message"));
                    }
                } catch (JSONException | IOException e) {
                    // String.valueOf turns a null exception message into the text "null", because
                    // Android's Log rejects a null message.
                    Log.v(LOGTAG, String.valueOf(e.getMessage()));
                    // Jackson mapping errors are IOExceptions too, so they also end here with code
                    // 0 and dataReceivedIsIncorrect.
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, json);
    }
}
