/*
 * Sends like create and delete requests through the inherited request helpers and turns each reply
 * into a single delegate callback. Success is decided by the JSON field status equalling success,
 * not by the HTTP code; every other outcome (network failure, another status, an unparseable body)
 * ends in apiError(-1, "Oops !").
 */
package com.lanvoza.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.delegate.ApiDelegate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeApi extends Api {

    /**
     * Posts id and type as a JSON object; a serialization failure only prints the stack trace,
     * leaving params as the empty string, which is still sent.
     */
    public void create(String id, String type, final ApiDelegate delegate) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("type", type);

        String params = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            params = mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://app.example/api/like/add?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // string() reads the whole body; a body without a status field throws
                // JSONException, which is routed to apiError like a failed status.
                String body = response.body().string();
                try {
                    JSONObject result = new JSONObject(body);
                    if (result.getString("status").equals("success")) {
                        // Success carries no payload, so the delegate receives null.
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, params);
    }


    public void delete(String likeId, final ApiDelegate delegate) {
        String route = "https://app.example/api/like/{id}?os=android&version=1.42.1";
        // likeId is substituted into the path as is, so an id of 42 targets like/42 with the same
        // query string kept after it.
        route = route.replace("{id}", likeId);

        deleteApi(route, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject result = new JSONObject(body);
                    if (result.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }
}
