/*
 * Sends the premium plan steps to the cosmetics web service: one call starts a purchase and one
 * enables the plan. Each method copies the expected keys into a map, serialises it to JSON with
 * Jackson, posts it through the inherited postApi and reports to an ApiDelegate. A network failure
 * gives a connection message; a reply that cannot be read, or that lacks the expected fields,
 * gives the incorrect-data message.
 */
package com.lanvoza.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class PlanApi extends Api {

    /**
     * Only price, currency_code, store and revenuecat_app_user_id are copied from dataMap; a
     * missing key is sent as a JSON null.
     */
    public void initPremiumPlan(HashMap<String, String> dataMap, ApiDelegate delegate) {
        Map<String, Object> data = new HashMap<>();
        data.put("price", dataMap.get("price"));
        data.put("currency_code", dataMap.get("currency_code"));
        data.put("store", dataMap.get("store"));
        data.put("revenuecat_app_user_id", dataMap.get("revenuecat_app_user_id"));
        ObjectMapper objectMapper = new ObjectMapper();
        // If serialisation fails, the empty string is posted as the body.
        String jsonData = "";
        try {
            jsonData = objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        String url = "https://cosmetics.example/api/plans/premium/init?os=android&version=1.42.1";
        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseData = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jNode = mapper.readValue(responseData, JsonNode.class);
                    // Success needs both status "success" and code 200, and the delegate then gets
                    // null because the reply carries nothing further that is used.
                    if (jNode.get("status").asText().equals("success") && jNode.get("code").asInt() == 200) {
                        delegate.apiResult(null);
                    } else {
                        if (jNode.has("message")) {
                            // The server message is passed as the node's JSON form, via toString.
                            delegate.apiError(-1, jNode.get("message").toString());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, jsonData);
    }

    /**
     * Sends the plan's end and purchase dates taken from dataMap; each value is serialised as
     * Jackson writes its type.
     */
    public void enablePremiumPlan(HashMap<String, Object> dataMap, ApiDelegate delegate) {
        Map<String, Object> data = new HashMap<>();
        data.put("end_at", dataMap.get("end_at"));
        data.put("purchased_at", dataMap.get("purchased_at"));
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonData = "";
        try {
            jsonData = objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        String url = "https://cosmetics.example/api/plans/premium/enable?os=android&version=1.42.1";
        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseData = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jNode = mapper.readValue(responseData, JsonNode.class);
                    // Only the status is checked here, and the whole reply tree goes to the
                    // delegate so the caller can read any field.
                    if (jNode.get("status").asText().equals("success")) {
                        delegate.apiResult(jNode);
                    } else {
                        if (jNode.has("message")) {
                            // Here the message is passed as plain text via asText.
                            delegate.apiError(-1, jNode.get("message").asText());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, jsonData);
    }

}
