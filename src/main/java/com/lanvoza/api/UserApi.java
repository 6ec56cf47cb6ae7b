/*
 * Wraps the account endpoints of a JSON backend for the Android app. Each public method builds a
 * request body as a map, serializes it with Jackson, and hands it to the inherited getApi,
 * postApi, putApi or deleteApi helper together with an okhttp Callback. The callback parses the
 * reply and reports to a delegate: apiResult on success, apiError otherwise, with the generic
 * dataReceivedIsIncorrect text whenever the transport fails or the reply cannot be parsed. Sign-in
 * replies go through the shared CallbackApi class and sign-up replies through CallbackApiSignup.
 * Some calls also change client state: they save the user through UserUtils, assign
 * Constants.ROUTINE_CONFIG, or set terms versions on the User.
 */
package com.lanvoza.api;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.huawei.hms.support.account.result.AuthAccount;
import com.lanvoza.AccountDeleteStep1Activity;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.UserDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.Avatar;
import com.lanvoza.model.Entite;
import com.lanvoza.model.IngredientAutocomplete;
import com.lanvoza.model.Media;
import com.lanvoza.model.Parameter;
import com.lanvoza.model.Permission;
import com.lanvoza.model.Plan;
import com.lanvoza.model.Profil;
import com.lanvoza.model.Role;
import com.lanvoza.model.RoutineConfig;
import com.lanvoza.model.Sondage;
import com.lanvoza.model.StatCount;
import com.lanvoza.model.User;
import com.lanvoza.model.UserDeleted;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.UserUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApi extends Api {
    /**
     * Log tag for this class; of the methods shown, only deleteMedia logs with it.
     */
    private static final String LOGTAG = "IB-UserApi";

    /**
     * Shared reply handler for every sign-in variant. It turns a successful reply into a fully
     * populated User and routes the other outcomes by the "status" string. "success" leads to
     * apiResult, "requires_username" to apiRequireUserName, and "error" to apiError with the
     * server's message. Any other status, and any exception during parsing, leads to apiError with
     * the generic text.
     */
    private class CallbackApi implements okhttp3.Callback {
        /**
         * Receives exactly one of the outcome calls per reply. It is set once in the constructor.
         */
        private UserDelegate delegate;

        public CallbackApi(UserDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Transport failures such as no network or a timeout get the same generic text as a
            // malformed reply, so the delegate cannot tell the two apart.
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read into one string here, because an okhttp body can be read only once.
            // The same text then feeds both the org.json status check and the Jackson mappings
            // below.
            String jsonString = response.body().string();
            try {
                // org.json is used only to dispatch on "status". If the key is missing, getString
                // throws JSONException, and the broad catch below turns that into the generic
                // error.
                JSONObject jsonObj = new JSONObject(jsonString);
                if(jsonObj.getString("status").equals("success")) {
                    ObjectMapper mapper = new ObjectMapper();
                    // Jackson maps the whole top-level reply onto User. The same text is then
                    // parsed again as a tree, so that the nested blocks below can be read one by
                    // one. Their values are applied through setters, so they replace whatever the
                    // User mapping put in those fields.
                    User result = mapper.readValue(jsonString, new TypeReference<User>(){});
                    JsonNode tree = mapper.readValue(jsonString, JsonNode.class);
                    // The count is set only when both the object and its key exist; otherwise the
                    // mapped value stays. For example, {"notifications":{"count":3}} gives 3. A
                    // value Jackson cannot convert to a number gives 0 from asInt.
                    if(tree.has("notifications") && tree.get("notifications").has("count")) {
                        result.setNotificationCount(tree.get("notifications").get("count").asInt());
                    }
                    if(tree.has("photos") && tree.get("photos").has("pendingCount")) {
                        result.setPhotosPendingCount(tree.get("photos").get("pendingCount").asInt());
                    }
                    // The subtree is written back to text and read again with a TypeReference to
                    // get a map from key to a list of integer ids. For example,
                    // {"restrictions":{"a":[4,9]}} becomes a → [4,9]. A missing block gives an
                    // empty map, so this path never leaves restrictions null.
                    if(tree.has("restrictions")) {
                        Map<String, ArrayList<Integer>> restrictions = mapper.readValue(tree.get("restrictions").toString(), new TypeReference<Map<String, ArrayList<Integer>>>(){});
                        result.setRestrictions(restrictions);
                    }else{
                        result.setRestrictions(new HashMap<String, ArrayList<Integer>>());
                    }
                    // Plans, entites, permissions, roles and sondages all follow the same rule. A
                    // present array is converted to a typed list, and a missing one becomes an
                    // empty list, so callers of a signed-in User can iterate them without null
                    // checks.
                    if(tree.has("plans")) {
                        ArrayList<Plan> plans = mapper.readValue(tree.get("plans").toString(), new TypeReference<ArrayList<Plan>>(){});
                        result.setPlans(plans);
                    }else{
                        result.setPlans(new ArrayList<Plan>());
                    }
                    if(tree.has("entites")) {
                        ArrayList<Entite> entites = mapper.readValue(tree.get("entites").toString(), new TypeReference<ArrayList<Entite>>(){});
                        result.setEntites(entites);
                    }else{
                        result.setEntites(new ArrayList<Entite>());
                    }
                    if(tree.has("permissions")) {
                        ArrayList<Permission> permissions = mapper.readValue(tree.get("permissions").toString(), new TypeReference<ArrayList<Permission>>(){});
                        result.setPermissions(permissions);
                    }else{
                        result.setPermissions(new ArrayList<Permission>());
                    }
                    if(tree.has("roles")) {
                        ArrayList<Role> roles = mapper.readValue(tree.get("roles").toString(), new TypeReference<ArrayList<Role>>(){});
                        result.setRoles(roles);
                    }else{
                        result.setRoles(new ArrayList<Role>());
                    }
                    if(tree.has("sondages")) {
                        ArrayList<Sondage> sondages = mapper.readValue(tree.get("sondages").toString(), new TypeReference<ArrayList<Sondage>>(){});
                        result.setSondage(sondages);
                    }else{
                        result.setSondage(new ArrayList<Sondage>());
                    }
                    // secure_data is kept as raw JSON text, not parsed. A string value therefore
                    // keeps its quotes: "abc" is stored as "\"abc\"". When the key is absent, the
                    // field keeps whatever the User mapping set.
                    if(tree.has("secure_data")) {
                        result.setSecureData(tree.get("secure_data").toString());
                    }
                    // The delegate is called only after every setter above has run, so it receives
                    // the finished user.
                    delegate.apiResult(result);
                }else if(jsonObj.getString("status").equals("requires_username")) {
                    // With this status no User is built. Only the message text from the reply is
                    // handed to apiRequireUserName.
                    delegate.apiRequireUserName(jsonObj.getString("message"));
                }else if(jsonObj.getString("status").equals("error")) {
                    delegate.apiError(jsonObj.getString("message"));
                }else {
                    delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            } catch (Exception e) {
                delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
        }
    }
    /**
     * Password sign-in. The body holds username_or_email and password as a JSON object, and the
     * reply is handled by CallbackApi. The result arrives only through the delegate; the method
     * itself returns nothing.
     */
    public void signIn(String login, String password, UserDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("username_or_email", login);
        body.put("password", password);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/signin?os=android&version=1.42.1", new CallbackApi(delegate), body_string);
    }
    /**
     * Token sign-in with a Google account. It sends the account id, email and idToken. HashMap
     * accepts null values, and Jackson writes them as JSON null, so a missing token reaches the
     * server as null rather than being left out.
     */
    public void signInWithGoogle(GoogleSignInAccount account, UserDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("id", account.getId());
        body.put("email", account.getEmail());
        body.put("idToken", account.getIdToken());
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/signin/google?os=android&version=1.42.1", new CallbackApi(delegate), body_string);
    }
    /**
     * Same endpoint as the one-argument form, but the body pairs the Google account id with
     * username_or_email and password instead of email and token. The reply is parsed by the same
     * CallbackApi.
     */
    public void signInWithGoogle(String login, String password, GoogleSignInAccount account, UserDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("id", account.getId());
        body.put("username_or_email", login);
        body.put("password", password);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/signin/google?os=android&version=1.42.1", new CallbackApi(delegate), body_string);
    }

    /**
     * Huawei sign-in, keyed by the account's union id. The email is added only when it is non-null
     * and non-empty, so the server sees either a real address or no email key at all.
     */
    public void signInWithHuawei(AuthAccount account, UserDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("id", account.getUnionId());
        if(account.getEmail() != null && !account.getEmail().isEmpty()) {
            body.put("email", account.getEmail());
        }
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/signin/huawei?os=android&version=1.42.1", new CallbackApi(delegate), body_string);
    }
    /**
     * Huawei variant that sends the union id together with username_or_email and password. As with
     * the Google pair, both overloads post to one endpoint and differ only in the body keys.
     */
    public void signInWithHuawei(String login, String password, AuthAccount account, UserDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("id", account.getUnionId());
        body.put("username_or_email", login);
        body.put("password", password);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/signin/huawei?os=android&version=1.42.1", new CallbackApi(delegate), body_string);
    }

    /**
     * Ends the session on the server by sending the stored session ID and this device's
     * ANDROID_ID. It reports nothing back: there is no delegate, and if serialization fails it
     * returns before any request is made.
     */
    public void signOut(Activity activity) {
        Map<String, String> body = new HashMap<>();
        body.put("sessionID", UserUtils.getInstance(activity).getSessionID());
        // ANDROID_ID is read from Settings.Secure through the activity's content resolver. That is
        // why this method takes an Activity rather than a User.
        body.put("deviceUUID", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            return;
        }
        // Fire-and-forget: a transport failure is ignored and the reply body is never read.
        postApi("https://service.example/api/account/signout?os=android&version=1.42.1", new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }
            @Override
            public void onResponse(Call call, Response response) {
                // The body is unread, so the response must be closed to release the okhttp
                // connection. Without this the connection leaks.
                response.close();
            }
        }, body_string);
    }

    /**
     * First step of the password reset endpoints. It asks the server to send a code to the email.
     * Every error goes out as code -1, and any status other than "success" counts as an error
     * carrying the server's message. This is stricter than CallbackApi, which also recognizes
     * "requires_username".
     */
    public void sendSecurityCode(String email, ApiDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/reset-password/send-security-code?os=android&version=1.42.1", new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        // Success carries no data, so apiResult receives null.
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, jsonObj.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Same request shape as sendSecurityCode, but for the account-deletion endpoints. The delegate
     * is typed as the deletion activity itself rather than an ApiDelegate, so only that screen can
     * call it. It uses the same apiError(-1, ...) and apiResult(null) calls.
     */
    public void sendSecurityCodeForDelete(String email, AccountDeleteStep1Activity delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/delete/send-security-code?os=android&version=1.42.1", new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, jsonObj.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Reply handler for all three sign-up methods. The username and email come from the request,
     * stored at construction, while the id and session fields come from the reply. At most one of
     * the two provider accounts is set, depending on which constructor built the handler.
     */
    private class CallbackApiSignup implements okhttp3.Callback {
        private UserDelegate delegate;
        private String username;
        private String email;
        private GoogleSignInAccount account;
        private AuthAccount huaweiAccount;

        /**
         * Plain sign-up: both provider accounts stay null, so the resulting User gets no provider
         * id.
         */
        public CallbackApiSignup(String username, String email, UserDelegate delegate) {
            this.delegate = delegate;
            this.username = username;
            this.email = email;
        }
        /**
         * Google sign-up. The account is kept so its id can be copied onto the new User.
         */
        public CallbackApiSignup(String username, String email, UserDelegate delegate, GoogleSignInAccount account) {
            this.delegate = delegate;
            this.username = username;
            this.email = email;
            this.account = account;
        }
        /**
         * Huawei sign-up. The account is kept so its union id can be copied onto the new User.
         */
        public CallbackApiSignup(String username, String email, UserDelegate delegate, AuthAccount huaweiAccount) {
            this.delegate = delegate;
            this.username = username;
            this.email = email;
            this.huaweiAccount = huaweiAccount;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // As in CallbackApi, a transport failure and a bad reply produce the same generic
            // message.
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String jsonString = response.body().string();
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                if(jsonObj.getString("status").equals("success")) {
                    // userId, session_id and session_key are required; a missing key throws
                    // JSONException, which is caught below. Android's getString converts numbers,
                    // so a numeric userId of 42 becomes "42". session_expire_at must fit in an
                    // int.
                    User user = new User(username, email, jsonObj.getString("userId"), jsonObj.getString("session_id"), jsonObj.getString("session_key"), jsonObj.getInt("session_expire_at"));
                    // hasPassword is required as well. Its absence turns an otherwise successful
                    // sign-up into the generic error.
                    user.setHasPassword(jsonObj.getBoolean("hasPassword"));
                    // The provider id is taken from the account held since construction, not from
                    // the reply.
                    if(account != null) {
                        user.setGoogle_id(account.getId());
                    }
                    if(huaweiAccount != null) {
                        user.setHuawei_id(huaweiAccount.getUnionId());
                    }
                    user.setRevenueCatAppUserId(jsonObj.getString("revenuecat_app_user_id"));
                    ObjectMapper mapper = new ObjectMapper();
                    // The avatar object is required. jsonObj.get throws if it is missing, and
                    // Jackson converts the object's text into an Avatar.
                    Avatar avatar = mapper.readValue(jsonObj.get("avatar").toString(), new TypeReference<Avatar>(){});
                    user.setAvatar(avatar);
                    // The terms versions and the ban timestamp are optional and are set only when
                    // their keys exist in the reply.
                    if(jsonObj.has("cgu") && jsonObj.getString("cgu") != null) {
                        user.setCgu(jsonObj.getString("cgu"));
                    }
                    if(jsonObj.has("cgu_routine") && jsonObj.getString("cgu_routine") != null) {
                        user.setCgu_routine(jsonObj.getString("cgu_routine"));
                    }
                    if(jsonObj.has("banned_until") && jsonObj.getString("banned_until") != null) {
                        user.setBanned_until(jsonObj.getLong("banned_until"));
                    }
                    // The User is built from the reply and handed over; this handler does not save
                    // it.
                    delegate.apiResult(user);
                }else{
                    // Any status other than "success" becomes an error with the server's message.
                    // A missing message key falls into the catch instead.
                    delegate.apiError(jsonObj.getString("message"));
                }
            } catch (JSONException | IOException e) {
                delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
        }
    }
    /**
     * Creates an account from a username, email and password. The username and email are also
     * passed to the handler, because the User built from the reply needs them.
     */
    public void signUp(String username, String email, String password, UserDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("email", email);
        body.put("password", password);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/signup?os=android&version=1.42.1", new UserApi.CallbackApiSignup(username, email, delegate), body_string);
    }
    /**
     * Google sign-up posts to the same endpoint as signUp. The body has no password; google_id is
     * its marker, and the email is taken from the account.
     */
    public void signUpWithGoogle(String username, GoogleSignInAccount account, UserDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("email", account.getEmail());
        body.put("google_id", account.getId());
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/signup?os=android&version=1.42.1", new UserApi.CallbackApiSignup(username, account.getEmail(), delegate, account), body_string);
    }
    /**
     * Huawei sign-up uses the same endpoint with huawei_id as its marker. The email stays null
     * unless the account provides a non-empty one, and that value, null included, becomes the new
     * User's email.
     */
    public void signUpWithHuawei(String username, AuthAccount account, UserDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("huawei_id", account.getUnionId());
        String email = null;
        if(account.getEmail() != null && !account.getEmail().isEmpty()) {
            body.put("email", account.getEmail());
            email = account.getEmail();
        }

        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/signup?os=android&version=1.42.1", new UserApi.CallbackApiSignup(username, email, delegate, account), body_string);
    }

    /**
     * Checks a reset code for an email. On success it returns the reply's "userId" string through
     * apiResult; setNewPassword takes a userId of that form along with the code.
     */
    public void checkSecurityCode(String email, String code, ApiDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("code", code);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/reset-password/check-security-code?os=android&version=1.42.1", new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        // The result is a bare id string, not a User, so the delegate is untyped
                        // here.
                        delegate.apiResult(jsonObj.getString("userId") );
                    }else{
                        delegate.apiError(-1, jsonObj.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Checks a deletion code. On success the whole reply is mapped onto UserDeleted, so the fields
     * the delegate sees are exactly what the mapping reads from the top-level JSON.
     */
    public void checkSecurityCodeDelete(String email, String code, ApiDelegate<UserDeleted> delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("code", code);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/delete/check-security-code?os=android&version=1.42.1", new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        ObjectMapper mapper = new ObjectMapper();
                        // The reply text is parsed a second time with Jackson. A mapping failure
                        // is an IOException and is reported with the generic text.
                        UserDeleted userDeleted = mapper.readValue(jsonString, new TypeReference<UserDeleted>(){});
                        delegate.apiResult(userDeleted);
                    }else{
                        delegate.apiError(-1, jsonObj.getString("message"));
                    }
                } catch (JSONException | IOException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Final reset step. It sends the userId, the code and the new password, and the delegate gets
     * apiResult(null) on success or the server's message with code -1.
     */
    public void setNewPassword(String userId, String code, String newPassword, ApiDelegate delegate) {
        Map<String, String> body = new HashMap<>();
        body.put("userId", userId);
        body.put("code", code);
        body.put("password", newPassword);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        postApi("https://service.example/api/account/reset-password/set-new-password?os=android&version=1.42.1", new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    }else{
                        delegate.apiError(-1, jsonObj.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Overload for a Google-linked account with no current password. Passing null for
     * current_password makes the full method use the Google id as proof of identity.
     */
    public void editInfo(Activity activity, String email, String new_password, GoogleSignInAccount account, ApiDelegate delegate) {
        editInfo(activity, null, email, new_password, account, null, delegate);
    }
    /**
     * Overload for a Huawei-linked account, mirroring the Google one with the union id.
     */
    public void editInfo(Activity activity, String email, String new_password, AuthAccount account, ApiDelegate delegate) {
        editInfo(activity, null, email, new_password, null, account, delegate);
    }
    /**
     * Edits the email and, optionally, the password of the stored user. The user id, session ID
     * and session key are read from UserUtils, so a signed-in user must be stored. Exactly one
     * proof is sent, chosen in this order: current password, then Google id, then Huawei id. If
     * none is available, it reports an error and sends nothing.
     */
    public void editInfo(Activity activity, String current_password, String email, String new_password, GoogleSignInAccount google_account, AuthAccount huawei_account, ApiDelegate delegate) {
        Map<String, Object> body = new HashMap<>();
        body.put("userId", UserUtils.getInstance(activity).getId());
        body.put("email", email);
        body.put("sessionID", UserUtils.getInstance(activity).getSessionID());
        body.put("sessionKey", UserUtils.getInstance(activity).getSessionKey());
        // new_password must not be null, because equals is called on it. An empty string means
        // "keep the password" and leaves the newPassword key out.
        if(!new_password.equals("")) {
            body.put("newPassword", new_password);
        }
        // A non-null current_password wins even when provider accounts are also given, and in that
        // case no provider id is added.
        if(current_password != null) {
            body.put("currentPassword", current_password);
        } else {
            if(google_account != null) {
                body.put("google_id", google_account.getId());
            }else if(huawei_account != null) {
                body.put("huawei_id", huawei_account.getUnionId());
            }else{
                // With no password and no provider account there is nothing to authenticate with,
                // so it returns early. Unlike several other methods, it does not go on to send a
                // request.
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                return;
            }
        }
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            // Here a serialization failure also stops before the request.
            return;
        }

        // The edit uses PUT rather than POST. Success is judged by the "status" string, not a
        // numeric code.
        putApi("https://service.example/api/account/info/edit?os=android&version=1.42.1",  new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, jsonObj.getString("message"));
                    }
                }catch (JSONException e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Saves settings without a language key by delegating with language set to null.
     */
    public void saveParameters(User user, ArrayList<Parameter> parameters) {
        saveParameters(user, parameters, null);
    }
    /**
     * Sends every Parameter as a {name, type, value} object in a "parameters" array, plus
     * "language" when it is given. For example, two parameters give a two-element array. It has no
     * delegate, so failures are silent.
     */
    public void saveParameters(User user, ArrayList<Parameter> parameters, String language) {
        Map<String, Object> body = new HashMap<>();
        if(language != null) {
            body.put("language", language);
        }
        ArrayList<Map<String, Object>> settings = new ArrayList<>();
        for (Parameter parameter: parameters) {
            Map<String, Object> setting = new HashMap<>();
            setting.put("name", parameter.getName());
            setting.put("type", parameter.getType());
            setting.put("value", parameter.getValue());
            settings.add(setting);
        }
        // An empty list is still sent, as an empty "parameters" array.
        body.put("parameters", settings);

        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        postApi("https://service.example/api/account/parameters/save?os=android&version=1.42.1",  new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and discarded. ResponseBody.string() consumes the body and
                // closes it, which frees the connection.
                response.body().string();
            }
        }, body_string);
    }

    /**
     * Loads the full account for partialUser.getId() and writes every field into that same object,
     * which is then handed to apiResult. The caller's instance is therefore changed in place, even
     * if a later step fails.
     */
    public void getInfo(User partialUser, UserDelegate delegate) {
        String finalURL = "https://service.example/api/account/info/{id}?os=android&version=1.42.1";
        // The id is substituted into the path as plain text; getId() must not be null, or replace
        // throws before any request.
        finalURL = finalURL.replace("{id}", partialUser.getId());
        getApi(finalURL, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        ObjectMapper mapper = new ObjectMapper();
                        // Every field below is read from the nested "user" object, not from the
                        // top level as in CallbackApi.
                        JsonNode userNode = mapper.readValue(jsonObj.get("user").toString(), JsonNode.class);
                        // username, email, google_id, hasPassword, revenuecat_app_user_id and
                        // avatar are treated as required. A missing key gives null from get(), the
                        // next call throws, and the whole load is reported as the generic error.
                        partialUser.setUsername(userNode.get("username").asText());
                        // A JSON null email turns into the text "null" through asText, so it is
                        // compared to that text and stored as "". For example, {"email":null}
                        // gives setEmail("").
                        if(!userNode.get("email").asText().equals("null")) {
                            partialUser.setEmail(userNode.get("email").asText());
                        }else{
                            partialUser.setEmail("");
                        }
                        if(userNode.has("huawei_id")) {
                            // textValue returns null for anything that is not a string node, so a
                            // JSON null provider id is stored as null.
                            partialUser.setHuawei_id(userNode.get("huawei_id").textValue());
                        }
                        partialUser.setGoogle_id(userNode.get("google_id").textValue());
                        partialUser.setHasPassword(userNode.get("hasPassword").asBoolean());
                        partialUser.setRevenueCatAppUserId(userNode.get("revenuecat_app_user_id").textValue());
                        Avatar avatar = mapper.readValue(userNode.get("avatar").toString(), new TypeReference<Avatar>(){});
                        partialUser.setAvatar(avatar);
                        // Unlike the lists below, settings and the two counts are left untouched
                        // when absent, so values from an earlier load or sign-in survive.
                        if(userNode.has("settings")) {
                            ArrayList<Parameter> settings = mapper.readValue(userNode.get("settings").toString(), new TypeReference<ArrayList<Parameter>>(){});
                            partialUser.setParameters(settings);
                        }
                        if(userNode.has("notifications") && userNode.get("notifications").has("count")) {
                            partialUser.setNotificationCount(userNode.get("notifications").get("count").asInt());
                        }
                        if(userNode.has("photos") && userNode.get("photos").has("pendingCount")) {
                            partialUser.setPhotosPendingCount(userNode.get("photos").get("pendingCount").asInt());
                        }
                        if(userNode.has("permissions")) {
                            ArrayList<Permission> permissions = mapper.readValue(userNode.get("permissions").toString(), new TypeReference<ArrayList<Permission>>(){});
                            partialUser.setPermissions(permissions);
                        }else{
                            partialUser.setPermissions(new ArrayList<Permission>());
                        }
                        if(userNode.has("roles")) {
                            ArrayList<Role> roles = mapper.readValue(userNode.get("roles").toString(), new TypeReference<ArrayList<Role>>(){});
                            partialUser.setRoles(roles);
                        }else{
                            partialUser.setRoles(new ArrayList<Role>());
                        }
                        if(userNode.has("sondages")) {
                            ArrayList<Sondage> sondages = mapper.readValue(userNode.get("sondages").toString(), new TypeReference<ArrayList<Sondage>>(){});
                            partialUser.setSondage(sondages);
                        }else{
                            partialUser.setSondage(new ArrayList<Sondage>());
                        }
                        // A missing profile becomes an empty Profil rather than null.
                        if(userNode.has("profil")) {
                            Profil profil = mapper.readValue(userNode.get("profil").toString(), new TypeReference<Profil>(){});
                            partialUser.setProfile(profil);
                        }else{
                            partialUser.setProfile(new Profil());
                        }
                        // Stats are a map from key to StatCount. If absent, an empty map is
                        // stored.
                        if(userNode.has("stats")) {
                            Map<String, StatCount> stats = mapper.readValue(userNode.get("stats").toString(), new TypeReference<Map<String, StatCount>>(){});
                            partialUser.setStats(stats);
                        }else{
                            partialUser.setStats(new HashMap<String, StatCount>());
                        }
                        if(userNode.has("restrictions")) {
                            Map<String, ArrayList<Integer>> restrictions = mapper.readValue(userNode.get("restrictions").toString(), new TypeReference<Map<String, ArrayList<Integer>>>(){});
                            partialUser.setRestrictions(restrictions);
                        }else{
                            partialUser.setRestrictions(new HashMap<String, ArrayList<Integer>>());
                        }
                        if(userNode.has("plans")) {
                            ArrayList<Plan> plans = mapper.readValue(userNode.get("plans").toString(), new TypeReference<ArrayList<Plan>>(){});
                            partialUser.setPlans(plans);
                        }else{
                            partialUser.setPlans(new ArrayList<Plan>());
                        }
                        if(userNode.has("entites")) {
                            ArrayList<Entite> entites = mapper.readValue(userNode.get("entites").toString(), new TypeReference<ArrayList<Entite>>(){});
                            partialUser.setEntites(entites);
                        }else{
                            partialUser.setEntites(new ArrayList<Entite>());
                        }
                        // As in sign-in, secure_data is stored as raw JSON text.
                        if(userNode.has("secure_data")) {
                            partialUser.setSecureData(userNode.get("secure_data").toString());
                        }
                        if(userNode.has("cgu")) {
                            partialUser.setCgu(userNode.get("cgu").asText());
                        }
                        if(userNode.has("cgu_routine")) {
                            partialUser.setCgu_routine(userNode.get("cgu_routine").asText());
                        }
                        // asLong gives 0 for a value it cannot convert to a number.
                        if(userNode.has("banned_until")) {
                            partialUser.setBanned_until(userNode.get("banned_until").asLong());
                        }
                        delegate.apiResult(partialUser);
                    }else{
                        delegate.apiError(jsonObj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Uploads an image file as the user's avatar. No JSON body is passed; the file goes to the
     * inherited postApi under the field name "avatar". Success is read from the reply's numeric
     * "code" field, not from the HTTP status.
     */
    public void uploadAvatar(User user, File file, ApiDelegate delegate) {
        postApi("https://service.example/api/account/avatar?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if (obj.getInt("code") == 200) {
                        // On success the new URL is written into the user's Avatar, which must be
                        // non-null. The user is persisted through UserUtils before the delegate
                        // hears of it, so the delegate can read the saved state.
                        user.getAvatar().setAvatar(obj.getString("avatar_url"));
                        UserUtils.getInstance(App.getContext()).saveUser(user, false);
                        delegate.apiResult(null);
                    }else{
                        delegate.apiError(-1, obj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, null, "avatar", file);
    }

    /**
     * Removes the avatar on the server with DELETE. Following the same success rule, it then
     * clears the local URL to null and saves the user before notifying.
     */
    public void deleteAvatar(User user, ApiDelegate delegate) {
        deleteApi("https://service.example/api/account/avatar?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if (obj.getInt("code") == 200) {
                        user.getAvatar().setAvatar(null);
                        UserUtils.getInstance(App.getContext()).saveUser(user, false);
                        delegate.apiResult(null);
                    }else{
                        delegate.apiError(-1, obj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Loads one page of followed users. "page" is appended to the query only when present, and
     * must then be an Integer, or the cast below throws and is reported as the generic error. A
     * network failure is reported with internetConnectionProblem rather than the generic text.
     */
    public void follow_list(HashMap<String, Object> parameters, ApiDelegate<ArrayList<User>> delegate) {
        String finalURL = "https://service.example/api/account/follow?os=android&version=1.42.1";
        if(parameters.containsKey("page")) {
            finalURL += "&page=" + parameters.get("page");
        }
        getApi(finalURL, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if (obj.getInt("code") == 200) {
                        // The reply is mapped into ApiResult, and only its results list is passed
                        // on.
                        ApiResult<ArrayList<User>> apiResult = new ObjectMapper().readValue(jsonString, new TypeReference<ApiResult<ArrayList<User>>>(){});
                        delegate.apiResult(apiResult.getResults());
                    }else if (obj.getInt("code") == 204) {
                        if (parameters.containsKey("page") && ((Integer) parameters.get("page")) > 1) {
                            delegate.apiError(-2, "");
                        } else {
                            delegate.apiError(-1, "");
                        }
                    }else{
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Same paging and code rules as follow_list, against the blocked-users list.
     */
    public void blocked_list(HashMap<String, Object> parameters, ApiDelegate<ArrayList<User>> delegate) {
        String finalURL = "https://service.example/api/account/block?os=android&version=1.42.1";
        if(parameters.containsKey("page")) {
            finalURL += "&page="+parameters.get("page");
        }
        getApi(finalURL, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if(obj.getInt("code") == 200) {
                        ApiResult<ArrayList<User>> apiResult = new ObjectMapper().readValue(jsonString, new TypeReference<ApiResult<ArrayList<User>>>(){});
                        delegate.apiResult(apiResult.getResults());
                    }else if(obj.getInt("code") == 204) {
                        if (parameters.containsKey("page") && ((Integer) parameters.get("page")) > 1) {
                            delegate.apiError(-2, "");
                        } else {
                            delegate.apiError(-1, "");
                        }
                    }else{
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Loads the current user's profile. The reply is mapped into ApiResult of User, and only that
     * user's profile is passed on.
     */
    public void getProfil(User user, ApiDelegate<Profil> delegate) {
        getApi("https://service.example/api/account/profil?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if(obj.getInt("code") == 200) {
                        ApiResult<User> apiResult = new ObjectMapper().readValue(jsonString, new TypeReference<ApiResult<User>>(){});
                        // If the mapped results are null, this throws and is reported as the
                        // generic error.
                        delegate.apiResult(apiResult.getResults().getProfile());
                    }else{
                        delegate.apiError(-1, obj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Sends a caller-built map unchanged as the profile edit body via PUT. The keys and value
     * types are entirely up to the caller, since Jackson serializes whatever it holds.
     */
    public void editProfil(Map<String, Object> body, ApiDelegate delegate) {
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
        }
        putApi("https://service.example/api/account/profil/edit?os=android&version=1.42.1",  new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if (obj.getInt("code") == 200) {
                        delegate.apiResult(null);
                    }else{
                        delegate.apiError(-1, obj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Loads another user's public profile by numeric id. String.valueOf turns a null id into
     * "null" in the path.
     */
    public void infoProfile(Integer id, ApiDelegate<User> delegate) {
        String finalURL = "https://service.example/api/account/profil/{id_users}?os=android&version=1.42.1";
        finalURL = finalURL.replace("{id_users}", String.valueOf(id));
        getApi(finalURL, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if(obj.getInt("code") == 200) {
                        ObjectMapper mapper = new ObjectMapper();
                        // The user comes from the "user" node; the rest of the reply is read only
                        // for the routine config.
                        User user = mapper.readValue(obj.get("user").toString(), new TypeReference<User>(){});
                        // When the reply includes allowed_media_platforms, the whole reply is
                        // mapped to RoutineConfig and stored in the shared
                        // Constants.ROUTINE_CONFIG. This changes global state that setCgu reads
                        // for "cgu_routine".
                        if(obj.has("allowed_media_platforms")) {
                            Constants.ROUTINE_CONFIG = mapper.readValue(obj.toString(), new TypeReference<RoutineConfig>(){});
                        }
                        delegate.apiResult(user);
                    }else{
                        delegate.apiError(-1, obj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Searches restriction options of one type. The type is placed in the path, and the reply is
     * decoded only for "INGREDIENT" and "NATURAL_EXTRACT". For any other type the request is still
     * made, but the reply is rejected with the generic error.
     */
    public void getRestrictions(String type, ApiDelegate<ArrayList<IngredientAutocomplete>> delegate) {
        String finalURL = "https://service.example/api/account/search_restriction/{TYPE}?os=android&version=1.42.1";
        finalURL = finalURL.replace("{TYPE}", type);
        getApi(finalURL, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    ObjectMapper mapper = new ObjectMapper();
                    ApiResult<ArrayList<IngredientAutocomplete>> apiResult;
                    // Both accepted types decode into the same list type; only the check differs.
                    if(type.equals("INGREDIENT")) {
                        apiResult = mapper.readValue(jsonString, new TypeReference<ApiResult<ArrayList<IngredientAutocomplete>>>(){});
                    }else if(type.equals("NATURAL_EXTRACT")) {
                        apiResult = mapper.readValue(jsonString, new TypeReference<ApiResult<ArrayList<IngredientAutocomplete>>>(){});
                    }else{
                        delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        return;
                    }
                    // Success is read from ApiResult's status string. A null status throws and is
                    // reported as the generic error.
                    if(apiResult.getStatus().equals("success")) {
                        delegate.apiResult(apiResult.getResults());
                    }else{
                        delegate.apiError(-1, apiResult.getMessage());
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        });
    }

    /**
     * Saves the chosen restriction ids for one type. The id list is serialized as a JSON array, so
     * [4,9] with type "t" gives {"restrictions_id":[4,9],"restrictions_type":"t"}, with key order
     * not fixed by HashMap.
     */
    public void saveRestrictions(ArrayList<Integer> restrictions_id, String restrictions_type, ApiDelegate<Object> delegate) {
        Map<String, Object> body = new HashMap<>();
        body.put("restrictions_id", restrictions_id);
        body.put("restrictions_type", restrictions_type);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(-1, "Oops !\"");
        }
        postApi("https://service.example/api/account/search_restriction/add?os=android&version=1.42.1",  new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if (obj.getInt("code") == 200) {
                        delegate.apiResult(null);
                    }else{
                        delegate.apiError(-1, obj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Links an external provider to the account by PUT to a path chosen by type. The id is sent
     * only when non-null, so an empty JSON object is posted otherwise. Every error from this
     * method uses code 0 instead of -1.
     */
    public void linkUpdate(String type, String id_token, ApiDelegate delegate) {
        Map<String, Object> body = new HashMap<>();
        if(id_token != null) {
            body.put("id", id_token);
        }
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(0, "Oops !\"");
        }
        String finalURL = "https://service.example/api/account/link/{provider}?os=android&version=1.42.1";
        finalURL = finalURL.replace("{provider}", type);
        putApi(finalURL,  new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if (obj.getInt("code") == 200) {
                        delegate.apiResult(null);
                    }else{
                        delegate.apiError(0, obj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Records acceptance of a set of terms. The User is updated locally before the request: "cgu"
     * takes the version from Constants.RULES, and "cgu_routine" takes the publication rules
     * version from Constants.ROUTINE_CONFIG, which infoProfile assigns. Other types change nothing
     * locally but are still sent.
     */
    public void setCgu(User user, String type, ApiDelegate delegate){
        if(type.equals("cgu")) {
            user.setCgu(Constants.RULES.getVersion());
        }else if(type.equals("cgu_routine")) {
            // If ROUTINE_CONFIG or its publication rules are not set, this throws on the caller's
            // thread before any request is made.
            user.setCgu_routine(Constants.ROUTINE_CONFIG.getPublication_rules().getVersion());
        }
        Map<String, Object> body = new HashMap<>();
        body.put("type", type);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            delegate.apiError(0, "Oops !\"");
        }
        // A server failure does not undo the local version already set on the user.
        postApi("https://service.example/api/account/cgu?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String jsonString = response.body().string();
                    JSONObject obj = new JSONObject(jsonString);
                    if (obj.getInt("code") == 200) {
                        delegate.apiResult(null);
                    }else{
                        delegate.apiError(-1, obj.getString("message"));
                    }
                } catch (Exception e) {
                    delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Reports a user by id with a free-text message. Every failure, including a server error,
     * reaches the delegate as a fixed text, so the server's message is never shown.
     */
    public void reportUser(Integer id, String message, ApiDelegate delegate) {
        Map<String, Object> body = new HashMap<>();
        body.put("id", id);
        body.put("message", message);
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        postApi("https://service.example/api/user/flag?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, "Oops !");
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        }, body_string);
    }

    /**
     * Saves a profile media link. A media item with an id goes to the edit endpoint, and one
     * without an id goes to add. The body is the same in both cases: platform key and url.
     * getMediaPlatform() must be non-null.
     */
    public void addMedia(Media media, ApiDelegate<Media> delegate) {
        Map<String, Object> body = new HashMap<>();
        body.put("platform", media.getMediaPlatform().getKey());
        body.put("url", media.getUrl());
        String body_string = "";
        try {
            body_string = new ObjectMapper().writeValueAsString(body);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        String finalUrl;
        if(media.getId() != null) {
            finalUrl = "https://service.example/api/account/profil/media/edit?os=android&version=1.42.1";
        }else{
            finalUrl = "https://service.example/api/account/profil/media/add?os=android&version=1.42.1";
        }
        postApi(finalUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure here uses internetConnectionProblem with code 0.
                delegate.apiError(0, App.getContext().getResources().getString(R.string.internetConnectionProblem));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    // Success needs both status "success" and code 200. A success status with any
                    // other code gives the generic error with -1, while a non-success status
                    // passes the server's message with code 0.
                    if(jsonObj.getString("status").equals("success")) {
                        if (jsonObj.getInt("code") == 200) {
                            ApiResult<Media> apiResult = new ObjectMapper().readValue(jsonString, new TypeReference<ApiResult<Media>>(){});
                            delegate.apiResult(apiResult.getResults());
                        }else{
                            delegate.apiError(-1, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                        }
                    } else {
                        delegate.apiError(0, jsonObj.getString("message"));
                    }
                } catch (JSONException | IOException e) {
                    delegate.apiError(0, App.getContext().getResources().getString(R.string.dataReceivedIsIncorrect));
                }
            }
        }, body_string);
    }

    /**
     * Deletes a media link by id, sent in the query string rather than a body. The id is inserted
     * as given, without URL encoding, and the full URL is written to the verbose log.
     */
    public void deleteMedia(String id, ApiDelegate delegate) {
        String finalUrl = "https://service.example/api/account/profil/media/delete?id={id}&os=android&version=1.42.1";
        finalUrl = finalUrl.replace("{id}", id);
        Log.v(LOGTAG, "deleteMedia: "+finalUrl);
        deleteApi(finalUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delegate.apiError(-1, "Oops !");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    if(jsonObj.getString("status").equals("success")) {
                        // Success returns nothing, so apiResult gets null. A non-success status
                        // passes on the server's message, while an unparsable reply gives the
                        // fixed text.
                        delegate.apiResult(null);
                    } else {
                        delegate.apiError(-1, jsonObj.getString("message"));
                    }
                } catch (JSONException e) {
                    delegate.apiError(-1, "Oops !");
                }
            }
        });
    }

}
