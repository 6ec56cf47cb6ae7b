/*
 * Process-wide holder for the signed-in user and device settings, backed by the "user_preferences"
 * SharedPreferences file. Each getInstance call rebinds the single instance to the given Activity
 * or Context, reloads the user from its stored JSON, and creates and stores a random device uuid
 * on first use. saveUser writes the user back, can resend the push registration, disables ads and
 * links the purchase account. removeUserSession and logout undo the session. The user getters
 * dereference the loaded user, so they need a user to be present, which isConnect reports.
 */
package com.lanvoza.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.installations.FirebaseInstallations;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.lanvoza.App;
import com.lanvoza.api.NotificationApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.model.IBCouchbaseManager;
import com.lanvoza.model.Parameter;
import com.lanvoza.model.User;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class UserUtils {
    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static UserUtils instance;

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private SharedPreferences preferences;
    private User user;
    private String uuid;

    /**
     * Only the field matching the overload last called is updated, and the other keeps its old
     * value. logout reads activity, and removeUserSession reads context.
     */
    private Activity activity;
    private Context context;

    private UserUtils(){

    }

    /**
     * Reloads the user on every call. Unparseable JSON removes the session, while a missing entry
     * leaves the previously loaded user in memory.
     */
    public static UserUtils getInstance(@NonNull Activity activity) {
        if (instance == null) {
            instance = new UserUtils();
        }
        instance.activity = activity;
        instance.preferences = activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        String jsonUser = instance.preferences.getString("user", null);
        if (jsonUser != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                instance.user = objectMapper.readValue(jsonUser, new TypeReference<User>(){});
            } catch (IOException e) {
                e.printStackTrace();
                instance.removeUserSession();
            }
        }

        // Generated once and stored, so the same uuid comes back on later launches until the app's
        // data is cleared.
        String uuid = instance.preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            instance.preferences.edit().putString("uuid", uuid).apply();
        }
        instance.uuid = uuid;

        return instance;
    }

    /**
     * Works like the Activity overload but records a Context, which removeUserSession and the
     * settings fallback can then use.
     */
    public static UserUtils getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new UserUtils();
        }

        instance.context = context;
        instance.preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        String jsonUser = instance.preferences.getString("user", null);
        if (jsonUser != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                instance.user = objectMapper.readValue(jsonUser, new TypeReference<User>(){});
            } catch (IOException e) {
                e.printStackTrace();
                instance.removeUserSession();
            }
        }

        String uuid = instance.preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            instance.preferences.edit().putString("uuid", uuid).apply();
        }
        instance.uuid = uuid;

        return instance;
    }

    public void saveUser() {
        // Re-stores the current user without resending the push registration.
        saveUser(this.user, false);
    }

    /**
     * Stores the user as JSON under "user". If serialization fails, nothing is stored and the
     * registration is skipped, but the ad and purchase steps still run. user must not be null,
     * since its permissions are read.
     */
    public void saveUser(User user, boolean sendRegister) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String jsonUser = objectMapper.writeValueAsString(user);
            preferences.edit().putString("user", jsonUser).apply();
        } catch (JsonProcessingException e) {
            Log.v(LOGTAG, "saveUser: JsonProcessingException " + e.getMessage());
            e.printStackTrace();
            sendRegister = false;
        }

        // The registration is resent only if a regId was stored earlier. regOs may still be null.
        if (sendRegister) {
            String regId = preferences.getString("regId", null);
            String regOs = preferences.getString("regOs", null);

            if (regId != null) {
                new NotificationApi().sendRegister(regId, regOs, App.getContext());
            }
        }

        // This only turns ads off. removeUserSession is where the flag goes back to false.
        if (user.hasPermission("plans.disable_advertisements")) {
            Constants.ADS_DISABLE = true;
        }

        Context context = App.getContext();
        // Runs only on GMS devices when both ids are known. An already configured Purchases
        // instance logs in only if its app user id differs. Otherwise Purchases is configured with
        // that id. In both cases the user_id attribute is then set.
        if (Tools.isGMS(context) && user.getId() != null && user.getRevenueCatAppUserId() != null) {
            if (Purchases.isConfigured()) {
                if (!user.getRevenueCatAppUserId().equals(Purchases.getSharedInstance().getAppUserID())) {
                    Purchases.getSharedInstance().logIn(user.getRevenueCatAppUserId(), new LogInCallback() {
                        @Override
                        public void onReceived(@NonNull CustomerInfo customerInfo, boolean created) {

                        }

                        @Override
                        public void onError(@NonNull PurchasesError error) {

                        }
                    });
                }
            } else {
                PurchasesConfiguration purchasesConfiguration = new PurchasesConfiguration.Builder(context, "REVENUECAT_API_KEY").appUserID(user.getRevenueCatAppUserId()).build();

                Purchases.configure(purchasesConfiguration);
            }

            Purchases.getSharedInstance().setAttributes(new HashMap<String, String>(){{
                put("user_id", user.getId());
            }});
        }

        // Assigned after the side effects, so getUser still returns the previous user while they
        // run.
        this.user = user;
    }

    /**
     * Reflects the stored JSON rather than the in-memory field.
     */
    public boolean isConnect() {
        String jsonUser = preferences.getString("user", null);
        return jsonUser != null;
    }

    /**
     * Keyed per database name. For db "products" the key is
     * "SyncGateway_products_last_replication", and the getter returns -1 when nothing was
     * recorded.
     */
    public void setSyncGatewayLastReplication (String db, long last){
        preferences.edit().putLong("SyncGateway_" + db + "_last_replication", last).apply();
    }

    public long getSyncGatewayLastReplication (String db) {
        return preferences.getLong("SyncGateway_" + db + "_last_replication", -1);
    }

    /**
     * Deletes the Firebase installation on a background thread. It then clears the user in memory
     * and storage, re-enables ads, logs out of purchases on GMS devices once Purchases is
     * configured, and stops the Couchbase replicators. The device uuid is kept.
     */
    public void removeUserSession() {
        new Thread(() -> {
            FirebaseInstallations.getInstance().delete();
        }).start();
        user = null;
        preferences.edit().remove("user").apply();
        Constants.ADS_DISABLE = false;

        if (Tools.isGMS(context) && Purchases.isConfigured()) {
            Purchases.getSharedInstance().logOut();
        }

        IBCouchbaseManager.getInstance(context).stopReplicators();
    }

    public User getUser(){
        return user;
    }

    public String getSessionID() {
        return user.getSessionId();
    }

    public String getEmail() {
        return user.getEmail();
    }

    public String getUsername() {
        return user.getUsername();
    }

    public String getId() {
        return user.getId();
    }

    public String getSessionKey() {
        return user.getSessionKey();
    }

    public ArrayList<Parameter> getParameters() {
        return user.getParameters();
    }

    public void setEmail(String email) {
        user.setEmail(email);
        saveUser();
    }

    /**
     * For a connected user with parameters, returns the matching parameter's value, or "" when the
     * key is absent. The match relies on how Parameter defines equality. Otherwise it reads a
     * boolean from the "settings" file of the activity, or of the context when no activity is set,
     * and returns "1" or "0".
     */
    public String getSettings(String key) {
        if (isConnect() && user.getParameters() != null) {
            int index = user.getParameters().indexOf(new Parameter(key));
            if (index > -1) {
                return user.getParameters().get(index).getValue();
            } else {
                return "";
            }
        }

        SharedPreferences preferences = activity != null ? activity.getSharedPreferences("settings", Activity.MODE_PRIVATE) : context.getSharedPreferences("settings", Activity.MODE_PRIVATE);

        // Default is disabled
        return preferences.getBoolean(key, false) ? "1" : "0";
    }

    public void setDatePopup(long datePopup){
        preferences.edit().putLong("datePopup", datePopup).apply();
    }

    public long getDatePopup(){
        // Returns 0 when no popup time was stored.
        return preferences.getLong("datePopup", 0);
    }

    public void setRequestView(long datePopup){
        preferences.edit().putLong("requestReview", datePopup).apply();
    }

    public long getRequestView(){
        return preferences.getLong("requestReview", 0);
    }

    public void setCountRequestView(int count){
        preferences.edit().putInt("countRequestReview", count).apply();
    }

    public int getCountRequestView(){
        return preferences.getInt("countRequestReview", 0);
    }

    public int getMenuTimeline() {
        // Defaults to 2 when never set.
        return preferences.getInt("menuTimeline", 2);
    }

    public void setMenuTimeline(int menuTimeline) {
        preferences.edit().putInt("menuTimeline", menuTimeline).apply();
    }

    public String getIdEntite() {
        return preferences.getString("idEntite", "");
    }

    public void setIdEntite(String idEntite) {
        preferences.edit().putString("idEntite", idEntite).apply();
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Signs out on the server through UserApi, then from the Huawei account on HMS devices and the
     * Google account on GMS devices, and finally clears the local session. It uses the activity
     * field, so the Activity overload must have been called.
     */
    public void logout()
    {
        UserApi userApi = new UserApi();
        userApi.signOut(activity);

        if (Tools.isHMS(activity)) {
            AccountAuthParams HuaweiIdParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                    .setAuthorizationCode().createParams();
            AccountAuthService carService = AccountAuthManager.getService(activity, HuaweiIdParams);
            carService.signOut();
        }

        if (Tools.isGMS(activity)) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("GOOGLE_SERVER_CLIENT_ID")
                    .requestEmail()
                    .build();

            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

            mGoogleSignInClient.signOut();
        }

        // getInstance reloads the stored user first, and removeUserSession then removes it from
        // memory and storage.
        UserUtils.getInstance(activity).removeUserSession();
    }
}
