/*
 * Fetches the active offline-mode session for a bucket and hands it to a delegate as a string map.
 * getSession builds the URL and passes it with an OkHttp callback to the inherited getApi. The
 * callback reports success through apiResult and failures through apiError with code -1 and a
 * message from app resources. Both run on the thread OkHttp uses for callbacks.
 */
package com.lanvoza.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.ApiResult;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class APIOfflineMode extends Api{

    /**
     * Get active offline mode session in given bucket
     * @param bucket Bucket
     */
    public void getSession(String bucket, ApiDelegate<HashMap<String, String>> delegate){
        String url = "https://app.example/api/offline-mode/session/{bucket}?os=android&version=1.42.1";
        // The bucket is inserted as given, with no encoding.
        url = url.replace("{bucket}", bucket);

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure, timeout and cancellation all map to code -1 with the
                // connection-problem message.
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body. Every status code is parsed the same way, so
                    // an error body that does not match ApiResult ends in the catch below.
                    String strResponse = response.body().string();

                    ObjectMapper om = new ObjectMapper();
                    ApiResult<HashMap<String, String>> apiResult =
                            om.readValue(strResponse, new TypeReference<ApiResult<HashMap<String, String>>>() {});

                    // The catch also takes exceptions thrown by the delegate's apiResult and
                    // reports them as incorrect data.
                    delegate.apiResult(apiResult.getResults());
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }

            }
        });
    }

}
