/*
 * Wraps the notification endpoints: device registration, a paged fetch, deletion by id or in bulk,
 * marking all as read, and a PUT of ids. Most methods build a map, serialize it to JSON with a
 * fresh Jackson ObjectMapper, and hand it with an OkHttp Callback to the inherited request
 * helpers; get instead adds the page to the query. The callback parses the reply and calls
 * apiResult or apiError on the delegate. Methods with a delegate judge success by the body's code
 * field being 200, while the two without a delegate report nothing to the caller.
 */
package com.lanvoza.api;

import android.content.Context;
import android.provider.Settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.Notification;
import com.lanvoza.tools.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationApi extends Api {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Returns without sending when no UserUtils instance is available; the body carries the user
     * id, the device's ANDROID_ID as uuid, and the token.
     */
    public void sendRegister(String token, String notificationOs, Context context) {

        UserUtils utils = UserUtils.getInstance(context);
        if (utils == null) return;
        String userId = utils.getId();

        Map<String, String> data = new HashMap<>();
        data.put("userId", userId);
        data.put("uuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("token", token);

        // notification_os is left out of the body entirely, rather than sent as null, when no
        // value is given.
        if (notificationOs != null) {
            data.put("notification_os", notificationOs);
        }

        String params = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            params = mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }


        this.postApi("https://app.example/api/notification/register?os=android&version=1.42.1", new Callback() {
            // Failures are ignored, so the caller gets no signal either way.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                // The body is never read, so closing the response here is what releases its
                // connection back to OkHttp.
                response.close();
            }

        }, params);
    }

    /**
     * Fetches one page of notifications and delivers the mapped results list to the delegate on
     * code 200.
     */
    public void get(final Integer page, final ApiDelegate<ArrayList<Notification>> delegate) {
        String route = "https://app.example/api/notification/message/get?os=android&version=1.42.1";
        String userId = UserUtils.getInstance(App.getContext()).getId();

        route = route.replace("{userId}", userId);
        // page is appended as a query parameter, so page 2 adds &page=2 to the route.
        route += "&page=" + page;

        this.getApi(route, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    String body = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();

                    // The TypeReference keeps the generic list-of-Notification element type that
                    // erasure would otherwise lose, so results come back as Notification objects.
                    ApiResult<ArrayList<Notification>> nResponse = mapper.readValue(body, new TypeReference<ApiResult<ArrayList<Notification>>>() {});
                    int code = nResponse.getCode();

                    // A non-200 code on page 1 reports -1 and on any later page -2, letting the
                    // delegate separate a failed first load from a failed follow-up page; both
                    // carry the same message.
                    if (code == 200) {
                        delegate.apiResult(nResponse.getResults());
                    } else if (page == 1) {
                        delegate.apiError(-1, "No product");
                    } else {
                        delegate.apiError(-2, "No product");
                    }

                } catch (Exception e) {
                    // Any read or mapping error, including a malformed body, lands here with the
                    // incorrect-data message.
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Posts the ids under key id; an empty list leaves the map empty so the body is {}, while [3,
     * 7] gives {"id":[3,7]}.
     */
    public void deleteId(ArrayList<Integer> ids, final ApiDelegate delegate) {
        Map<String, ArrayList<Integer>> data = new HashMap<>();
        if (ids.size() > 0)
            data.put("id", ids);

        String route = "https://app.example/api/notification/message/delete?os=android&version=1.42.1";
        String params = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            params = mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        this.postApi(route, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    // Unlike LikeApi, success here is the numeric code field equal to 200 rather
                    // than a status string.
                    String body  = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readValue(body, JsonNode.class);
                    // A reply without code makes get return null and asInt throw, which the catch
                    // below turns into the generic error.
                    int code = jsonNode.get("code").asInt();

                    if (code == 200) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, params);
    }

    /**
     * Sends the ids under key ids with a PUT and takes no delegate, so no outcome reaches the
     * caller.
     */
    public void putVues(ArrayList<String> ids) {
        Map<String, ArrayList<String>> data = new HashMap<>();
        data.put("ids", ids);

        String route = "https://app.example/api/notification/message?os=android&version=1.42.1";
        String params = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            params = mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        this.putApi(route, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body  = response.body().string();

                try {
                    JSONObject result = new JSONObject(body);
                    if (!result.getString("status").equals("success")) {
                    }
                } catch (JSONException e) {
                }
            }
        }, params);
    }

    public void markAllAsRead(final ApiDelegate delegate) {
        // The empty map serializes to {}, so the request carries an empty JSON object as its body.
        Map<String, ArrayList<String>> data = new HashMap<>();
        String route = "https://app.example/api/notification/message/markAllAsRead?os=android&version=1.42.1";
        String params = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            params = mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        this.postApi(route, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures and non-200 codes share the same generic error, so callers
                // cannot tell them apart.
                delegate.apiError(-1, "Oops !");

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    String body  = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readValue(body, JsonNode.class);
                    int code = jsonNode.get("code").asInt();

                    if (code == 200) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, params);
    }

    /**
     * Same request shape as markAllAsRead, sent to the deleteAll route.
     */
    public void deleteAll( final ApiDelegate delegate) {
        Map<String, ArrayList<String>> data = new HashMap<>();
        String route = "https://app.example/api/notification/message/deleteAll?os=android&version=1.42.1";
        String params = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            params = mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        this.postApi(route, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    String body  = response.body().string();

                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = mapper.readValue(body, JsonNode.class);
                    // As in deleteId, a missing code field throws and falls to the catch.
                    int code = jsonNode.get("code").asInt();

                    if (code == 200) {
                        delegate.apiResult(null);
                    } else {
                        String message = "Oops !";
                        // On a non-200 code the server's message text is passed on when present,
                        // otherwise the generic text.
                        if (jsonNode.has("message")) {
                            message = jsonNode.get("message").asText();
                        }
                        delegate.apiError(-1, message);
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, params);
    }
}
