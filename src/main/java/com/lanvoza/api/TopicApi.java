/*
 * Wraps the server's topic endpoints: each public method builds a fixed URL with the os and
 * version query parameters, often serializes a request map to JSON with Jackson, and passes a
 * Callback to the inherited getApi, postApi or deleteApi helpers. Each reply is first parsed as an
 * org.json JSONObject so its status or code field can be checked, and only then, where a typed
 * value is needed, mapped by Jackson into an ApiResult whose results go to the delegate. Callers
 * learn the outcome only through the delegate's apiResult or apiError, with a numeric code (0, -1,
 * -2 or -3) and a message that is usually a localized string resource. Apart from reading the
 * current user through UserUtils, the class keeps no state; search writes the returned cursor mark
 * back into the caller's TopicSearchBuilder.
 */
package com.lanvoza.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ApiSearchDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.ProductComment;
import com.lanvoza.model.Theme;
import com.lanvoza.model.User;
import com.lanvoza.tools.TopicSearchBuilder;
import com.lanvoza.tools.UserUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicApi extends Api {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    public TopicApi() {
    }

    /**
     * Get topic
     */
    public void get(Integer id, final ApiDelegate<ProductComment> delegate) {
        // The {id} placeholder is replaced with the id's decimal text, so id 42 gives
        // .../api/topic/42?os=android&version=1.42.1; a null id becomes the text "null" through
        // String.valueOf(Object).
        String url = "https://cosmetics.example/api/topic/{id}?os=android&version=1.42.1";
        url = url.replace("{id}", String.valueOf(id));
        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures report code -1 here, while most other methods in this class
                // report 0 for the same case.
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // This single catch of Exception covers a failed body read, malformed JSON, a
                // missing code field and a Jackson mapping failure alike, and reports each as
                // dataReceivedIsIncorrect.
                try {
                    String txtResponse = response.body().string();
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    // Only the body's own code field decides success; the HTTP status of the
                    // response is never examined.
                    if (jsonResponse.getInt("code") == 200) {
                        ObjectMapper mapper = new ObjectMapper();

                        // The anonymous TypeReference subclass keeps the full generic type
                        // ApiResult<ProductComment> at runtime, so Jackson can build the nested
                        // ProductComment rather than a plain map.
                        ApiResult<ProductComment> apiResult = mapper.readValue(txtResponse, new TypeReference<ApiResult<ProductComment>>() {
                        });
                        delegate.apiResult(apiResult.getResults());
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Posts {"id": id} and reports success as apiResult(null); the delegate is raw, so no typed
     * value comes back.
     */
    public void notification(Integer id, final ApiDelegate delegate) {
        String url = "https://cosmetics.example/api/topic/notification?os=android&version=1.42.1";
        String json = "";
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);

        // A serialization failure is only printed; the request is still posted afterwards.
        try {
            json = new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the try, so an IOException from this read leaves
                // onResponse instead of reaching the delegate.
                final String txtResponse = response.body().string();

                try {
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    // A status other than "success" passes the server's message on with code 0; a
                    // missing status or message makes getString throw, and the catch reports
                    // dataReceivedIsIncorrect instead.
                    if (jsonResponse.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(0, jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {

                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }

        }, json);
    }

    /**
     * Posts the id with action "mark" when solved is true and "unmark" otherwise, so solved(7,
     * false, d) sends id 7 and action "unmark"; response handling matches notification.
     */
    public void solved(Integer id, boolean solved, final ApiDelegate delegate) {
        String url = "https://cosmetics.example/api/topic/solved?os=android&version=1.42.1";
        String json = "";
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        if (solved) {
            map.put("action", "mark");
        } else {
            map.put("action", "unmark");
        }
        User user = UserUtils.getInstance(App.getContext()).getUser();
        // user_secure_data is added only when the current user holds secure data; otherwise the
        // body carries just id and action.
        if (user.getSecureData() != null) {
            map.put("user_secure_data", user.getSecureData());
        }
        try {
            json = new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String txtResponse = response.body().string();

                try {
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    if (jsonResponse.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(0, jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }

        }, json);
    }

    /**
     * Get subscribed topics
     */
    public void subscription(final HashMap<String, Object> parameters, final ApiDelegate<ArrayList<ProductComment>> delegate) {
        String url = "https://cosmetics.example/api/topic/subscription?os=android&version=1.42.1";
        String page = "&page=";
        // The page is appended after the fixed query string, so page 2 gives
        // ...version=1.42.1&page=2; without the key no page parameter is sent.
        if (parameters.containsKey("page")) {
            url += page + parameters.get("page");
        }

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String txtResponse = response.body().string();
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    // Unlike get, this method tells code 204 apart from other non-200 codes.
                    if (jsonResponse.getInt("code") == 200) {
                        ObjectMapper mapper = new ObjectMapper();

                        ApiResult<ArrayList<ProductComment>> apiResult = mapper.readValue(txtResponse, new TypeReference<ApiResult<ArrayList<ProductComment>>>() {
                        });
                        delegate.apiResult(apiResult.getResults());
                    } else if (jsonResponse.getInt("code") == 204) {
                        // Code 204 means no topics: a page above 1 gives apiError(-2, "") while
                        // page 1 or no page key gives apiError(-1, ""), so page 3 yields -2. The
                        // cast needs page stored as an Integer; another type throws
                        // ClassCastException, which the outer catch turns into
                        // dataReceivedIsIncorrect.
                        if (parameters.containsKey("page") && (Integer) parameters.get("page") > 1) {
                            delegate.apiError(-2, "");
                        } else {
                            delegate.apiError(-1, "");
                        }
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }


    /**
     * Sends params together with the image file under the part name "image" through the postApi
     * overload that takes form fields and a file, and returns the ProductComment found in results.
     */
    public void addTopic(HashMap<String, String> params, File image, final ApiDelegate<ProductComment> delegate) {
        String url = "https://cosmetics.example/api/topic?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String txtResponse = response.body().string();
                try {
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    // Two checks must both pass, status "success" and code 200: success with
                    // another code gives -1 and dataReceivedIsIncorrect, and any other status
                    // gives 0 with the server's message.
                    if (jsonResponse.getString("status").equals("success")) {
                        if (jsonResponse.getInt("code") == 200) {
                            ObjectMapper mapper = new ObjectMapper();

                            // readValue throws JsonProcessingException, which is not a
                            // JSONException, so the catch below handles both.
                            ApiResult<ProductComment> apiResult = mapper.readValue(txtResponse, new TypeReference<ApiResult<ProductComment>>() {
                            });
                            delegate.apiResult(apiResult.getResults());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, jsonResponse.getString("message"));
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, params, "image", image);
    }

    /**
     * Calls deleteApi on the same /topic/{id} URL that get reads. Unlike most methods here it
     * reports both server errors and parse failures with code -1, the latter with the literal text
     * "Oops !" rather than a string resource.
     */
    public void delete(Integer id, final ApiDelegate delegate) {
        String url = "https://cosmetics.example/api/topic/{id}?os=android&version=1.42.1";
        url = url.replace("{id}", String.valueOf(id));
        deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String txtResponse = response.body().string();
                try {
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    if (jsonResponse.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Posts to the same URL as addTopic with the same params and image part, and handles the reply
     * the same way.
     */
    public void putTopic(HashMap<String, String> params, File image, final ApiDelegate<ProductComment> delegate) {
        String url = "https://cosmetics.example/api/topic?os=android&version=1.42.1";

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String txtResponse = response.body().string();
                try {
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    if (jsonResponse.getString("status").equals("success")) {
                        if (jsonResponse.getInt("code") == 200) {
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<ProductComment> apiResult = mapper.readValue(txtResponse, new TypeReference<ApiResult<ProductComment>>() {
                            });
                            delegate.apiResult(apiResult.getResults());
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, jsonResponse.getString("message"));
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, params, "image", image);
    }

    /**
     * Fetches the themes as a list of lists, then drops beta themes for users who may not see them
     * before handing the lists over.
     */
    public void getThemes(final ApiDelegate<ArrayList<ArrayList<Theme>>> delegate) {
        String url = "https://cosmetics.example/api/topic/themes" + "?os=android&version=1.42.1";

        getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String txtResponse = response.body().string();
                try {
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    if (jsonResponse.getString("status").equals("success")) {
                        if (jsonResponse.getInt("code") == 200) {
                            ObjectMapper mapper = new ObjectMapper();

                            ApiResult<ArrayList<ArrayList<Theme>>> apiResult = mapper.readValue(txtResponse, new TypeReference<ApiResult<ArrayList<ArrayList<Theme>>>>() {
                            });
                            ArrayList<ArrayList<Theme>> themes = apiResult.getResults();

                            UserUtils userUtils = UserUtils.getInstance(App.getContext());

                            // Beta themes are only kept for connected beta testers
                            for (ArrayList<Theme> themeList : themes) {
                                // Null inner lists are skipped but stay in the outer list, so the
                                // delegate can still receive null entries.
                                if (themeList == null) {
                                    continue;
                                }

                                // Removing through the Iterator avoids the
                                // ConcurrentModificationException that calling remove on the list
                                // inside a for-each loop would throw.
                                for (Iterator<Theme> iterator = themeList.iterator(); iterator.hasNext(); ) {
                                    Theme theme = iterator.next();
                                    if (theme.isBeta()) {
                                        // isConnect is tested first, so getUser is not consulted
                                        // for a signed-out user; a beta theme is kept only when
                                        // the user is connected and has the role "beta-testeur",
                                        // so a connected user without that role loses it.
                                        if (!userUtils.isConnect() || !userUtils.getUser().hasRole("beta-testeur")) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }

                            // The lists delivered are the same ones Jackson built, edited in place
                            // by the loop above.
                            delegate.apiResult(themes);
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, jsonResponse.getString("message"));
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }

        });
    }

    /**
     * action is sent unchanged; the reply's top-level is_favorite flag, not an ApiResult, becomes
     * the result.
     */
    public void favorite(Integer id, String action, final ApiDelegate<Boolean> delegate) {
        String url = "https://cosmetics.example/api/topic/favorite?os=android&version=1.42.1";
        String json = "";
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("action", action);

        try {
            json = new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String txtResponse = response.body().string();

                try {
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    if (jsonResponse.getString("status").equals("success")) {
                        if (jsonResponse.getInt("code") == 200) {
                            // A missing or unparsable is_favorite makes getBoolean throw
                            // JSONException, which ends in dataReceivedIsIncorrect.
                            delegate.apiResult(jsonResponse.getBoolean("is_favorite"));
                        } else {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }

        }, json);
    }

    /**
     * Posts every TopicSearchBuilder field as one JSON object, null values included since Jackson
     * writes map entries as given; the key "row" carries getRows.
     */
    public void search(final TopicSearchBuilder topicSearchBuilder, final ApiSearchDelegate<ArrayList<ProductComment>> delegate) {
        String json = "";
        String url = "https://cosmetics.example/api/topic/search?os=android&version=1.42.1";
        Map<String, Object> map = new HashMap<>();
        map.put("keywords", topicSearchBuilder.getKeywords());
        map.put("cursorMark", topicSearchBuilder.getCursorMark());
        map.put("row", topicSearchBuilder.getRows());
        map.put("sort", topicSearchBuilder.getSort());
        map.put("theme", topicSearchBuilder.getTheme());
        map.put("exact", topicSearchBuilder.isExact());

        try {
            json = new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // Here, unlike the other methods, a serialization failure stops at once with
            // apiError(-1, "Oops !") and no request is sent.
            delegate.apiError(-1, "Oops !");
            return;
        }

        postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String txtResponse = response.body().string();
                    JSONObject jsonResponse = new JSONObject(txtResponse);

                    if (jsonResponse.getInt("code") == 200) {
                        ObjectMapper mapper = new ObjectMapper();

                        ApiResult<ArrayList<ProductComment>> apiResult = mapper.readValue(txtResponse, new TypeReference<ApiResult<ArrayList<ProductComment>>>() {
                        });

                        // The returned cursor mark is written back into the caller's builder, so
                        // calling search again with the same builder sends the new mark; a null
                        // mark leaves the previous one in place.
                        if (apiResult.getCursorMark() != null) {
                            topicSearchBuilder.setCursorMark(apiResult.getCursorMark());
                        }

                        // An empty result list is reported as apiError(-3) with the server's
                        // search suggestion as the message; non-empty results are delivered
                        // together with numFound.
                        if (apiResult.getResults().size() == 0) {
                            delegate.apiError(-3, apiResult.getSearchSuggestion());
                        } else {
                            delegate.apiResult(apiResult.getResults(), apiResult.getNumFound());
                        }

                    } else if (topicSearchBuilder.getCursorMark().equals("*")) {
                        // Reached for any code other than 200 while the builder's cursor mark
                        // equals "*"; any other mark gives dataReceivedIsIncorrect, and this
                        // branch sends the literal "No product" rather than a string resource.
                        delegate.apiError(-1, "No product");
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (JSONException | IOException e) {
                    // Jackson's JsonProcessingException extends IOException, so this catch also
                    // covers mapping failures as well as a failed body read.
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, json);
    }

    /**
     * Posts the id and the target language under the key "to" and returns the results map as the
     * server sends it; only status is checked, never code.
     */
    public void translate(String id, String targetLang, final ApiDelegate<HashMap<String, String>> delegate) {
        String url = "https://cosmetics.example/api/topic/translate?os=android&version=1.42.1";
        String json = "";
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("to", targetLang);

        try {
            json = new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure gives the literal "Oops !" with code -1, not the
                        // connection-problem string resource.
                        delegate.apiError(-1, "Oops !");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String txtResponse = response.body().string();

                        try {
                            JSONObject jsonResponse = new JSONObject(txtResponse);

                            if (jsonResponse.getString("status").equals("success")) {
                                ObjectMapper mapper = new ObjectMapper();
                                ApiResult<HashMap<String, String>> apiResult = mapper.readValue(txtResponse, new TypeReference<ApiResult<HashMap<String, String>>>() {
                                });

                                delegate.apiResult(apiResult.getResults());
                            } else {
                                // A missing message makes getString throw, which the catch also
                                // turns into anErrorOccurred; an empty message takes the else
                                // branch to the same text.
                                if (jsonResponse.getString("message") != null && !jsonResponse.getString("message").equals("")) {
                                    delegate.apiError(-1, jsonResponse.getString("message"));
                                } else {
                                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.anErrorOccurred));
                                }
                            }
                        } catch (JSONException | JsonProcessingException e) {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.anErrorOccurred));
                        }
                    }

                }, json);

    }
}
