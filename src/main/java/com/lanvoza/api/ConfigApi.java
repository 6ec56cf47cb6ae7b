/*
 * Fetches the remote app configuration and copies it into static fields of Constants, then tells a
 * ConfigDelegate how startup should go on. load starts the request, and everything else happens in
 * its callback. The callback reads the body and requires status "success". If maintenance is
 * active it stops with error(message). Otherwise it stores ad identifiers, the ad keyword list,
 * URLs, scanner flags, beta switches, backgrounds, banners, offline disk sizes, rules and the
 * contribution alert duration. Because Constants is shared static state, a later load overwrites
 * only the keys its payload carries, and every other field keeps its earlier value.
 */
package com.lanvoza.api;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.R;
import com.lanvoza.delegate.ConfigDelegate;
import com.lanvoza.model.BackgroundUrl;
import com.lanvoza.model.Bandeau;
import com.lanvoza.model.Rules;
import com.lanvoza.tools.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigApi extends Api {

    /**
     * Tag built from the runtime simple class name, giving "IB-ConfigApi" for this class or a
     * subclass's own name otherwise.
     */
    private final String LOGTAG = "IB-" +  getClass().getSimpleName();

    /**
     * Returns as soon as the request is handed off, so Constants are not yet updated when load
     * returns. Every outcome reaches the delegate from the callback. The context is used only to
     * look up the isdown text.
     */
    public void load(final Context context, final ConfigDelegate delegate){
        this.getApi("https://api.cosmetics-app.example/api/config?os=android&version=1.42.1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures get the generic isdown text, never a server message.
                delegate.error(context.getResources().getString(R.string.isdown));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that fails to read is reported as isdown, like a network failure.
                String json;
                try {
                    json = response.body().string();
                } catch (IOException e) {
                    delegate.error(context.getResources().getString(R.string.isdown));
                    return;
                }
                JSONObject config;
                try {
                    config = new JSONObject(json);

                    // Any status other than "success" counts as down. A missing status key throws
                    // JSONException and ends the same way in the catch at the bottom.
                    if(config.getString("status").equals("success")) {
                        //Is API UP ?
                        if(config.has("maintenance")){
                            // When maintenance.active is true, the server's message goes to error
                            // and nothing below runs, so no Constants field is touched by this
                            // response.
                            JSONObject status = (JSONObject) config.get("maintenance");
                            if(status.getBoolean("active")){
                                String message = status.getString("message");
                                //Is Down
                                delegate.error(message);
                                return;
                            }
                        }

                        // Each admob id is optional, and an absent one keeps its previous value.
                        if(config.has("admob")) {
                            JSONObject admob = config.getJSONObject("admob");
                            if(admob.has("android")){
                                JSONObject admobAndroid = admob.getJSONObject("android");

                                if(admobAndroid.has("ADMOB_APP_ID")){
                                    Constants.ADMOB_APP_ID = admobAndroid.getString("ADMOB_APP_ID");
                                }

                                if(admobAndroid.has("ADMOB_BANNER_ID")){
                                    Constants.ADMOB_BANNER_ID = admobAndroid.getString("ADMOB_BANNER_ID");
                                }

                                if(admobAndroid.has("ADMOB_BANNER_NATIVE_ID")){
                                    Constants.ADMOB_BANNER_NATIVE_ID = admobAndroid.getString("ADMOB_BANNER_NATIVE_ID");
                                }

                                if(admobAndroid.has("ADMOB_SPLASH_ID")){
                                    Constants.ADMOB_SPLASH_ID = admobAndroid.getString("ADMOB_SPLASH_ID");
                                }

                                // keywords is read from admob, not from admob.android, and only
                                // when android exists. Unlike the ids, it is required there: its
                                // absence throws JSONException and the whole load reports isdown.
                                // Entries are stringified, so ["skin", 5] becomes {"skin", "5"},
                                // and the array is replaced as a whole.
                                JSONArray keywords = admob.getJSONArray("keywords");
                                Constants.KEYWORD_ADS = new String[keywords.length()];

                                for (int i = 0; i < keywords.length(); i++) {
                                    Constants.KEYWORD_ADS[i] = String.valueOf(keywords.get(i));
                                }
                            }
                        }

                        // Every url key is optional, and a missing one leaves the matching
                        // Constants field as it was.
                        if(config.has("url")) {

                            if (config.getJSONObject("url").has("DONATION")) {
                                Constants.URL_DONATION = config.getJSONObject("url").getString("DONATION");
                            }

                            if (config.getJSONObject("url").has("PREMIUM")) {
                                Constants.URL_PREMIUM = config.getJSONObject("url").getString("PREMIUM");
                            }

                            if (config.getJSONObject("url").has("OPEN")) {
                                Constants.URL_OPEN = config.getJSONObject("url").getString("OPEN");
                            }

                            if (config.getJSONObject("url").has("OPEN_NOTE")) {
                                Constants.URL_OPEN_NOTE = config.getJSONObject("url").getString("OPEN_NOTE");
                            }

                            if (config.getJSONObject("url").has("OPEN_PRO_COMMENTS")) {
                                Constants.URL_OPEN_PRO_COMMENTS = config.getJSONObject("url").getString("OPEN_PRO_COMMENTS");
                            }

                            if (config.getJSONObject("url").has("OPEN_PRO_ADS")) {
                                Constants.URL_OPEN_PRO_ADS = config.getJSONObject("url").getString("OPEN_PRO_ADS");
                            }

                            if (config.getJSONObject("url").has("OPEN_PRO_PLANS")) {
                                Constants.URL_OPEN_PRO_PLANS = config.getJSONObject("url").getString("OPEN_PRO_PLANS");
                            }

                            if (config.getJSONObject("url").has("PRIVACY")) {
                                Constants.URL_PRIVACY = config.getJSONObject("url").getString("PRIVACY");
                            }

                            if (config.getJSONObject("url").has("CGU")) {
                                Constants.URL_CGU = config.getJSONObject("url").getString("CGU");
                            }

                            if (config.getJSONObject("url").has("FAQ")) {
                                Constants.URL_FAQ = config.getJSONObject("url").getString("FAQ");
                            }

                            if (config.getJSONObject("url").has("ROUTINE_INFOS")) {
                                Constants.URL_ROUTINE_INFOS = config.getJSONObject("url").getString("ROUTINE_INFOS");
                            }
                        }

                        // The two scanner flags are read independently, so a payload can set one
                        // without the other.
                        if (config.has("scandit")) {
                            Constants.SCANDIT = config.getBoolean("scandit");
                        }

                        if (config.has("scanditAndroid")) {
                            Constants.SCANDIT_ANDROID = config.getBoolean("scanditAndroid");
                        }

                        // The beta value is read as text and parsed by Jackson into a
                        // name-to-Boolean map. Any failure, including reading the text, is
                        // swallowed, and BETA keeps its old value.
                        if (config.has("beta")) {
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                Constants.BETA = mapper.readValue(config.getString("beta"), new TypeReference<HashMap<String, Boolean>>() {
                                });
                            }catch (Exception e){
                            }
                        }

                        // Same pattern for backgrounds, mapped to a list of BackgroundUrl. A
                        // failure is logged and leaves BACKGROUNDS unchanged.
                        if (config.has("backgrounds")) {
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                Constants.BACKGROUNDS = mapper.readValue(config.getString("backgrounds"), new TypeReference<ArrayList<BackgroundUrl>>() {
                                });
                            }catch (Exception e){
                                Log.e("No_BACK", e.getMessage());
                            }
                        }

                        // Banners follow the same rule, mapped to a list of Bandeau.
                        if (config.has("bandeaux")) {
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                Constants.BANDEAUX = mapper.readValue(config.getString("bandeaux"), new TypeReference<ArrayList<Bandeau>>() {
                                });
                            }catch (Exception e){
                                Log.e("ERROR", e.getMessage());
                            }
                        }

                        //Has Info ?
                        if(config.has("info")){
                            // An active info block routes to maintenance(message) instead of init
                            // and does not set CONFIG_LOAD in this call.
                            JSONObject info = (JSONObject) config.get("info");
                            if(info.getBoolean("active")){
                                String message = info.getString("message");
                                //There is information to show, so we show them
                                delegate.maintenance(message);
                            }
                            else{
                                //Is OK
                                Constants.CONFIG_LOAD = true;
                                // CONFIG_LOAD is set before init, so code run from init already
                                // sees it true.
                                delegate.init();
                            }
                        }
                        else{
                            //Is OK
                            Constants.CONFIG_LOAD = true;
                            delegate.init();
                        }

                        //Has Offline mode ?
                        if(config.has("offlineMode")) {
                            // This block and the two after it run after init or maintenance has
                            // been called, so those methods see the earlier offline sizes, rules
                            // and alert duration if they read them synchronously. Once offlineMode
                            // is present, both size keys are required; a missing one throws, and
                            // the outer catch then calls error as well.
                            JSONObject offlineMode = (JSONObject) config.get("offlineMode");
                            Constants.COUCHBASE_BUCKET_COSMETIQUES_REQUIRED_DISK_SPACE = offlineMode.getLong("estimatedDiskSpaceProducts");
                            Constants.COUCHBASE_BUCKET_PHOTOS_REQUIRED_DISK_SPACE = offlineMode.getLong("estimatedDiskSpacePhotos");
                        }

                        if (config.has("rules")) {
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                // rules is parsed as a single Rules object. On failure it logs and
                                // keeps the previous RULES.
                                Rules rules = mapper.readValue(config.getString("rules"), Rules.class);
                                Constants.RULES = rules;
                            }catch (Exception e){
                                Log.e("ERROR", e.getMessage());
                            }
                        }

                        if(config.has("contribution")) {
                            // Each level is checked with has, so a partial contribution block is
                            // skipped rather than failing. The duration must be readable as an
                            // int.
                            if(config.getJSONObject("contribution").has("alert") && config.getJSONObject("contribution").getJSONObject("alert").has("duration")) {
                                Constants.CONTRIBUTION_ALERT_DURATION = config.getJSONObject("contribution").getJSONObject("alert").getInt("duration");
                            }
                        }
                    }
                    else{
                        //Is Down
                        delegate.error(context.getResources().getString(R.string.isdown));
                    }
                } catch (JSONException e) {
                    //Is Down
                    delegate.error(context.getResources().getString(R.string.isdown));
                }
            }
        });
    }
}
