/*
 * Wraps the backend comment endpoints: loading comment threads, top comments and filtered lists;
 * creating, editing, deleting, voting on, blocking, reporting and translating comments; and
 * following or blocking users. Each method builds a URL, and for POST or PUT a JSON body
 * serialized with Jackson from a small map. It passes these with an anonymous OkHttp Callback to
 * the inherited getApi, postApi, putApi or deleteApi helpers and reports the outcome only through
 * the delegate it was given. Read endpoints judge success by a numeric "code" field in the body
 * (200 with data, 204 empty), while write endpoints compare a "status" string with "success".
 */
package com.lanvoza.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ApiSearchDelegate;
import com.lanvoza.delegate.CommentDelegate;
import com.lanvoza.model.APICommentResponse;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.Comment;
import com.lanvoza.model.ProductComment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentApi extends Api {

    /**
     * Built from the runtime class name, so a subclass gets a tag with its own name after the
     * "IB-" prefix.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Loads comments for the item named by type and id, either by page or by a single comment id.
     * operation_type is not sent to the server; it is copied onto the parsed response so the
     * delegate gets it back with the data.
     */
    public void get(final Integer operation_type, final String id, String type, final Integer page, String id_commentaire, final ApiDelegate<APICommentResponse> delegate){
        String url = "https://backend.example/api/commentaire/{type}/{id}?os=android&version=1.42.1";

        // Both placeholders are filled by plain text replacement, so id and type must be non-null
        // (String.replace throws on a null replacement). For example, type "post" and id "42" give
        // .../commentaire/post/42?os=android&version=1.42.1.
        url =  url.replace("{id}", id).replace("{type}", type);
        StringBuilder urlBuilder = new StringBuilder(url);

        // id_commentaire takes precedence. When it is set, page is never sent, even if non-null.
        // When both are null, no extra parameter is appended.
        if(id_commentaire != null) {
            urlBuilder.append("&id_commentaire=");
            urlBuilder.append(id_commentaire);
        }
        else {
            if(page != null) {
                urlBuilder.append("&page=");
                urlBuilder.append(page);
            }
        }

        getApi(urlBuilder.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // Reached when no HTTP response arrived at all. This is reported as code -1 with
                // the localized connection-problem text.
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    String jsonData = response.body().string();
                    // The body is parsed twice: first with org.json, only to read "code", then in
                    // full by Jackson below.
                    JSONObject result = new JSONObject(jsonData);

                    if (result.getInt("code") == 200) {

                        ObjectMapper mapper = new ObjectMapper();
                        APICommentResponse apiCommentResponse = mapper.readValue(jsonData, new TypeReference<APICommentResponse>() {
                        });
                        // Only the 200 path stamps operation_type. The empty response built for a
                        // 204 below carries none.
                        apiCommentResponse.setOperation_type(operation_type);
                        delegate.apiResult(apiCommentResponse);
                    } else if(result.getInt("code") == 204) {
                        // A 204 on page 2 or later becomes error -2 with an empty message, which
                        // tells the caller that this later page is empty. On page 1, or with no
                        // page, it is treated as an empty thread and delivered as a successful
                        // blank APICommentResponse. For example, page=3 gives apiError(-2, ""),
                        // while page=1 or null gives apiResult(new APICommentResponse()).
                        if (page != null && page > 1) {
                            delegate.apiError(-2, "");
                        } else {
                            delegate.apiResult(new APICommentResponse());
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
     * Follows the same flow as get, but against the top-comments endpoint and with no paging. A
     * 204 therefore always becomes a blank successful response, never error -2.
     */
    public void getTop(final Integer operation_type, final String id, String type, final ApiDelegate<APICommentResponse> delegate){
        String url = "https://backend.example/api/commentaire/top/{type}/{id}?os=android&version=1.42.1";

        url = url.replace("{id}", id).replace("{type}", type);

        //Call
        getApi(url, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    String jsonData = response.body().string();
                    JSONObject result = new JSONObject(jsonData);

                    if (result.getInt("code") == 200) {

                        ObjectMapper mapper = new ObjectMapper();
                        APICommentResponse apiCommentResponse = mapper.readValue(jsonData, new TypeReference<APICommentResponse>() {
                        });
                        apiCommentResponse.setOperation_type(operation_type);
                        delegate.apiResult(apiCommentResponse);
                    } else if(result.getInt("code") == 204) {
                        delegate.apiResult(new APICommentResponse());
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                }catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }

            }
        });

    }

    /**
     * Posts a new comment, or a reply when params holds a Comment under "comment_ref". Other
     * values are read from params by fixed key, and any key that is absent is sent as JSON null.
     * On success, onCreate receives the comment returned by the server together with the same
     * comment_ref, which is null for a top-level comment.
     */
    public void create(HashMap<String, Object> params, final CommentDelegate delegate){

        String url = "https://backend.example/api/commentaire/add?os=android&version=1.42.1";
        Comment comment_ref = (Comment) params.get("comment_ref");

        String id_ref = null;
        // A reply points at the referenced comment's own id_ref when it has one, otherwise at its
        // id. For example, replying to comment 7 whose id_ref is 3 sends id_ref 3, and replying to
        // comment 3 (no id_ref) also sends 3. Without a comment_ref, id_ref is sent as null.
        if(comment_ref != null) {
            id_ref = comment_ref.getId();
            if(comment_ref.getId_ref() != null)
                id_ref = comment_ref.getId_ref();
        }

        //Param building
        Map<String, Object> map = new HashMap<>();
        map.put("id", params.get("id"));
        map.put("ean", params.get("ean"));
        map.put("titre", params.get("titre"));
        map.put("type", params.get("type"));
        map.put("commentaire", params.get("commentaire"));
        map.put("id_ref", id_ref);
        map.put("notif", params.get("notif"));
        map.put("avatar", params.get("avatar"));
        map.put("username", params.get("username"));
        // The two privacy fields are sent together or not at all. If only one is present in
        // params, neither key appears in the body.
        if(params.get("is_private") != null && params.get("private_to_user_id") != null) {
            map.put("is_private", params.get("is_private"));
            map.put("private_to_user_id", params.get("private_to_user_id"));
        }

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.onFail(App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read outside the try, so an IOException here leaves onResponse
                // (which declares it) instead of reaching the delegate.
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    ObjectMapper mapper = new ObjectMapper();
                    // Success is judged by the "status" text rather than a numeric code. The
                    // created comment is taken from the "commentaire" field, not from the whole
                    // body.
                    if(result.getString("status").equals("success")) {
                        Comment comment = mapper.readValue(result.getString("commentaire"), new TypeReference<Comment>() {
                        });
                        delegate.onCreate(comment, comment_ref);
                    } else {
                        // On a non-success status, the server's own "message" text is forwarded
                        // unchanged to the delegate.
                        delegate.onFail(result.getString("message"));
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.onFail(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, json);
    }

    /**
     * Sends the edited text for an existing comment by PUT, with only its id and the new text in
     * the body. The Comment object is not modified here; on success onUpdate receives it together
     * with new_comment, so the delegate applies the change.
     */
    public void update(Comment comment, String new_comment, final CommentDelegate delegate){

        String url = "https://backend.example/api/commentaire/edit?os=android&version=1.42.1";

        //Param building
        Map<String, String> map = new HashMap<>();
        map.put("id", comment.getId());
        map.put("commentaire", new_comment);

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        //Call
        this.putApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures here give the fixed text "Oops !" rather than a localized
                // string.
                delegate.onFail("Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        delegate.onUpdate(comment, new_comment);
                    } else {
                        delegate.onFail(result.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.onFail(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, json);
    }

    /**
     * Deletes by id in the path, with no request body. On success the delegate gets
     * apiResult(null). On failure it gets the server's "message", or "Oops !" if the body cannot
     * be parsed.
     */
    public void delete(String comment_id, final ApiDelegate delegate){
        String url = "https://backend.example/api/commentaire/{id}?os=android&version=1.42.1";

        url = url.replace("{id}", comment_id);

        //Call
        this.deleteApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, result.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

    /**
     * Records an up-vote. The vote is sent as the JSON string "1", not a number.
     */
    public void like(String comment_id, final ApiDelegate delegate){

        String url = "https://backend.example/api/commentaire/like?os=android&version=1.42.1";

        //Param building
        Map<String, String> map = new HashMap<>();
        map.put("id", comment_id);
        map.put("vote", "1");

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        // Unlike delete, the server's message is discarded here and the delegate
                        // always gets "Oops !".
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, json);
    }

    public void dislike(String comment_id, final ApiDelegate delegate){

        // Dislikes go through the like endpoint with a negative vote
        String url = "https://backend.example/api/commentaire/like?os=android&version=1.42.1";

        //Param building
        Map<String, String> map = new HashMap<>();
        map.put("id", comment_id);
        // This value is the only difference between dislike and like; both methods post to the
        // same URL with the same response handling.
        map.put("vote", "-1");

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, json);
    }

    /**
     * Fetches a filtered, paged list of comments. Each of the five supported keys present in
     * filter is appended as a query parameter using its toString form, and other keys are ignored.
     * For example, {page=2, userId=5} adds &page=2&userId=5.
     */
    public void list(final HashMap<String, Object> filter, final ApiSearchDelegate<ArrayList<ProductComment>> delegate) {

        String url = "https://backend.example/api/commentaire/list?os=android&version=1.42.1";

        //ajout de parametres correspondants au filtre
        if (filter.containsKey("page")) {
            url += "&page=" + filter.get("page");
        }

        if (filter.containsKey("userId")) {
            url += "&userId=" + filter.get("userId");
        }

        if (filter.containsKey("lastCommentUserId")) {
            url += "&lastCommentUserId=" + filter.get("lastCommentUserId");
        }

        if (filter.containsKey("topicAuthorId")) {
            url += "&topicAuthorId=" + filter.get("topicAuthorId");
        }
        
        if (filter.containsKey("themeId")) {
            url += "&themeId=" + filter.get("themeId");
        }

        this.getApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    String jsonData = response.body().string();
                    JSONObject result = new JSONObject(jsonData);


                    if (result.getInt("code") == 200) {
                        ObjectMapper mapper = new ObjectMapper();
                        ApiResult<ArrayList<ProductComment>> apiResponse = mapper.readValue(jsonData, new TypeReference<ApiResult<ArrayList<ProductComment>>>() {
                        });
                        // The delegate receives the result list together with numFound, the count
                        // reported by the server.
                        delegate.apiResult(apiResponse.getResults(), apiResponse.getNumFound());
                    } else if(result.getInt("code") == 204) {
                        // The page value is cast to int here, so a "page" entry must hold an
                        // Integer. Unlike get, an empty first page is reported as error -1 with an
                        // empty message, not as an empty success. A later empty page gives -2, as
                        // in get.
                        if (filter.containsKey("page") && (int)filter.get("page") > 1) {
                            delegate.apiError(-2, "");
                        } else {
                            delegate.apiError(-1, "");
                        }
                    } else {
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (JSONException | IOException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Posts {"id_users": userId} to the account follow endpoint. The Integer is serialized as a
     * JSON number, and a null userId is sent as null.
     */
    public void followUser(final Integer userId, final ApiDelegate delegate){

        String url = "https://backend.example/api/account/follow?os=android&version=1.42.1";

        //Param building
        Map<String, Integer> map = new HashMap<>();
        map.put("id_users", userId);

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, json);
    }

    /**
     * Builds the same body shape as followUser, sent to the account block endpoint. The success
     * and failure handling is also identical.
     */
    public void blockUser(final Integer userId, final ApiDelegate delegate){

        String url = "https://backend.example/api/account/block?os=android&version=1.42.1";

        //Param building
        Map<String, Integer> map = new HashMap<>();
        map.put("id_users", userId);

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, json);
    }

    /**
     * Blocks a single comment by its id through the comment block endpoint. Only a "status" of
     * "success" counts as success; anything else gives "Oops !".
     */
    public void blockMessage(final String messageId, final ApiDelegate delegate){
        String url = "https://backend.example/api/commentaire/block?os=android&version=1.42.1";

        //Param building
        Map<String, String> map = new HashMap<>();
        map.put("id", messageId);

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, json);
    }

    /**
     * Flags a comment by posting its id to the flag endpoint. The response is handled as in like:
     * apiResult(null) or "Oops !".
     */
    public void report(String id, final ApiDelegate delegate){

        String url = "https://backend.example/api/commentaire/flag?os=android&version=1.42.1";

        //Param building
        Map<String, String> map = new HashMap<>();
        map.put("id", id);

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, json);
    }

    /**
     * Asks the server to translate comment id into the language given by "to". On success the
     * whole body is mapped to ApiResult, and only its results map reaches the delegate.
     */
    public void translate(String id, String to, final ApiDelegate<HashMap<String, String>> delegate){

        String url = "https://backend.example/api/commentaire/translate?os=android&version=1.42.1";

        //Param building
        Map<String, String> map = new HashMap<>();
        map.put("id", id);
        map.put("to", to);

        String json = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        //Call
        this.postApi(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();

                try {
                    JSONObject result = new JSONObject(jsonData);

                    if(result.getString("status").equals("success")) {
                        ObjectMapper mapper = new ObjectMapper();
                        ApiResult<HashMap<String, String>> apiStringResponse = mapper.readValue(jsonData, new TypeReference<ApiResult<HashMap<String, String>>>() {
                        });
                        delegate.apiResult(apiStringResponse.getResults());
                    } else {
                        // A blank server message falls back to the localized generic error. If
                        // "message" is missing, getString throws a JSONException, and the catch
                        // below gives the same generic text.
                        if (result.getString("message") == null || result.getString("message").equals("")) {
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.anErrorOccurred));
                        } else {
                            delegate.apiError(-1, result.getString("message"));
                        }
                    }
                } catch (JSONException | JsonProcessingException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.anErrorOccurred));
                }
            }
        }, json);

    }
}
