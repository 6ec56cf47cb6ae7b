package com.lanvoza.api;

import com.lanvoza.App;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.User;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.UserUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the api classes. Requests are sent asynchronously on one shared client; callbacks run on
 * OkHttp threads. A signed-in user's session goes with every request in the IB-* headers.
 */
public class Api {

    /**
     * Operation types of paged comment loads: replace the list, add a page after it or before it.
     */
    public static final int DEFAULT = 0;
    public static final int APPEND = 1;
    public static final int PREPEND = 2;

    /**
     * Multipart form field that carries the JSON body next to a file.
     */
    private static final String JSON_FIELD = "json";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    // System property lanvoza.backend = base URL (e.g. http://127.0.0.1:5678): https://HOST/PATH?QUERY is then sent to BASE/HOST/PATH?QUERY.
    private static final String BACKEND_PROPERTY = "lanvoza.backend";

    /**
     * The address a request for url goes to: url itself, or under the lanvoza.backend base with
     * the original host as first path segment. The property is read for each request.
     */
    private static String resolveUrl(String url) {
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (backend == null || backend.isEmpty()) {
            return url;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return url;
        }
        String base = backend.endsWith("/") ? backend.substring(0, backend.length() - 1) : backend;
        String query = httpUrl.encodedQuery();
        return base + "/" + httpUrl.host() + httpUrl.encodedPath() + (query != null ? "?" + query : "");
    }

    /**
     * The response's body, or null once the delegate has heard "Oops !" for a body that cannot be
     * read: OkHttp only logs an IOException that onResponse throws.
     */
    static String bodyOrError(Response response, ApiDelegate delegate) {
        try {
            return response.body().string();
        } catch (IOException e) {
            delegate.apiError(-1, "Oops !");
            return null;
        }
    }

    public void getApi(String url, Callback callback) {
        send(request(url).get(), callback);
    }

    public void postApi(String url, Callback callback, String json) {
        send(request(url).post(jsonBody(json)), callback);
    }

    public void postApi(String url, Callback callback, HashMap<String, String> params, String fileField, File file) {
        postApi(url, callback, null, fileField, file, params);
    }

    /**
     * Multipart POST: the params as form fields, json (when given) in the field "json" and file
     * (when given) under fileField.
     */
    public void postApi(String url, Callback callback, String json, String fileField, File file, HashMap<String, String> params) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        boolean hasPart = false;
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() != null && param.getValue() != null) {
                    builder.addFormDataPart(param.getKey(), param.getValue());
                    hasPart = true;
                }
            }
        }
        if (json != null) {
            builder.addFormDataPart(JSON_FIELD, null, RequestBody.create(json, JSON));
            hasPart = true;
        }
        if (file != null && fileField != null) {
            builder.addFormDataPart(fileField, file.getName(), RequestBody.create(file, fileType(file)));
            hasPart = true;
        }
        RequestBody body = hasPart ? builder.build() : new FormBody.Builder().build();
        send(request(url).post(body), callback);
    }

    public void putApi(String url, Callback callback, String json) {
        send(request(url).put(jsonBody(json)), callback);
    }

    public void deleteApi(String url, Callback callback) {
        send(request(url).delete(), callback);
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(resolveUrl(url));

        // The same headers as the photo upload (PhotoApi.upload).
        if (App.getContext() != null) {
            UserUtils userUtils = UserUtils.getInstance(App.getContext());
            if (userUtils.isConnect() && userUtils.getUser() != null) {
                User user = userUtils.getUser();
                addHeader(builder, "IB-Session-Id", user.getSessionId());
                addHeader(builder, "IB-Session-Key", user.getSessionKey());
                addHeader(builder, "IB-API-Version", "1.2");
                addHeader(builder, "IB-UUID", userUtils.getUuid());
                addHeader(builder, "IB-Locale", LocaleHelper.localeToString());
            }
        }
        return builder;
    }

    private static void addHeader(Request.Builder builder, String name, String value) {
        if (value != null) {
            builder.header(name, value);
        }
    }

    private static RequestBody jsonBody(String json) {
        return RequestBody.create(json != null ? json : "", JSON);
    }

    private static MediaType fileType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MediaType mediaType = type != null ? MediaType.parse(type) : null;
        return mediaType != null ? mediaType : MediaType.get("application/octet-stream");
    }

    private static void send(Request.Builder builder, Callback callback) {
        CLIENT.newCall(builder.build()).enqueue(callback);
    }
}
