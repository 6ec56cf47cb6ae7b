/*
 * Sends lock and unlock requests for a product identified by its EAN, each posting {"ean": ean} as
 * JSON to its own endpoint and ignoring the outcome.
 */
package com.lanvoza.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class TraitementApi extends Api {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    public TraitementApi() {
    }

    /**
     * No delegate is taken, so the caller never learns whether the lock was applied, and transport
     * failures are dropped.
     */
    public void lock(String ean) {
        String url = "https://cosmetics.example/api/traitement/lock?os=android&version=1.42.1";
        String json = "";
        HashMap<String, Object> map = new HashMap<>();
        map.put("ean", ean);

        try {
            // A serialization failure is only printed; the request is still posted.
            json = new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed without reading it, which releases the OkHttp connection
                // it holds, since nothing else consumes the body.
                response.close();
            }

        }, json);
    }

    /**
     * Same flow as lock, against the unlock endpoint, with the result likewise ignored.
     */
    public void unlock(String ean) {
        String url = "https://cosmetics.example/api/traitement/unlock?os=android&version=1.42.1";
        String json = "";
        HashMap<String, Object> map = new HashMap<>();
        map.put("ean", ean);

        try {
            json = new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }

        }, json);
    }
}
