/*
 * Settings screen that applies the values in the "settings" shared preferences when the user
 * leaves through the save item or the back key. Language and country are compared with the values
 * captured in onCreate: a language change sets result code 104, and a country change is persisted
 * and flags the home screen for refresh. For a connected user, every other key is matched to the
 * user's Parameter list, switch values become "1" or "0", and any changed list is sent through
 * UserApi and stored locally. Both paths end by finishing the activity.
 */
package com.lanvoza;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvoza.api.UserApi;
import com.lanvoza.model.Parameter;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class ParametersActivity extends MasterActivity {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    MyPreferenceFragment preferenceFragment;

    String currentLang;
    String currentCountry;

    /**
     * Read from the "isFromHome" intent extra and exposed through isFromHome().
     */
    private boolean isFromHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFromHome = getIntent().getBooleanExtra("isFromHome", false);
        preferenceFragment = new MyPreferenceFragment();
        // Baseline for change detection in save: the persisted language falls back to the device
        // language, and both go through convertOldISOLang so the comparison uses the same code
        // form as the saved value.
        currentLang = LocaleHelper.getPersistedLang(this, Tools.convertOldISOLang(Locale.getDefault().getLanguage()));
        currentCountry = LocaleHelper.getPersistedCountry(this, Locale.getDefault().getCountry());
    }

    @Override
    protected void onStart() {
        super.onStart();

        getSupportActionBar().setTitle( R.string.settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // save() already finishes the activity, so returning true just marks the item as handled.
        if (item.getItemId() == R.id.save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving with back also runs save, so the values are applied on either exit path.
        save();
        super.onBackPressed();
    }

    /**
     * Save settings from preferences
     */
    private void save() {
        UserUtils uu = UserUtils.getInstance(this);
        // Stays empty unless a "language" key is present; the value is passed to saveParameters
        // either way.
        String lang = "";
        if(uu.isConnect()) {
            // User is connected --> SAVE in db and update User + preference
            boolean paramsModified = false;
            // All stored entries are read, so keys that are neither language, country nor a known
            // parameter are simply skipped below.
            Map<String, ?> prefs = getSharedPreferences("settings", Context.MODE_PRIVATE).getAll();
            // get params of user
            ArrayList<Parameter> params = uu.getParameters();
            for (Map.Entry<String, ?> p : prefs.entrySet()) {
                String value;
                if (p.getKey().equals("language")) {
                    // "_default_" means follow the device: Resources.getSystem() gives the system
                    // configuration rather than this app's overridden locale.
                    if (p.getValue().toString().equals("_default_")) {
                        value = Tools.convertOldISOLang(Resources.getSystem().getConfiguration().locale.getLanguage());
                    } else {
                        value = p.getValue().toString();
                    }
                    lang = Tools.convertOldISOLang(value);

                    // For example, a baseline of "en" and a stored "fr" set result 104 and mark
                    // the parameters as modified, so the language is sent even if no other value
                    // changed.
                    if (!currentLang.equals(lang)) {
                        // Language has changed

                        setResult(104);
                        paramsModified = true;
                    }
                } else if (p.getKey().equals("country")) {
                    if (p.getValue().toString().equals("_default_")) {
                        value = Resources.getSystem().getConfiguration().locale.getCountry();
                    } else {
                        value = p.getValue().toString();
                    }
                    if (!currentCountry.equals(value)) {
                        // Country has changed => home must be refreshed
                        LocaleHelper.setCountry(this, value);
                        // A static flag that the home screen can read in order to reload its data.
                        Constants.REFRESH_HOME = true;
                    }
                } else {
                    // The lookup uses a Parameter built from the key alone, so a match depends on
                    // Parameter's equality; a key with no matching parameter is ignored.
                    int posParams = params.indexOf(new Parameter(p.getKey()));
                    if (posParams > -1) {
                        Parameter param = params.get(posParams);
                        // Switch preferences hold booleans, while parameters hold strings: true
                        // becomes "1" and anything else becomes "0".
                        if (param.getType().equals("switch")) {
                            if (p.getValue().toString().equals("true")) {
                                value = "1";
                            } else {
                                value = "0";
                            }
                        } else {
                            value = p.getValue().toString();
                        }
                        if(param.getName().equals("offline_sync_products")){
                            Log.i("TAG", value);
                        }
                        // Only real differences mark the list as modified, so saving an unchanged
                        // screen makes no API call.
                        if(!param.getValue().equals(value)){
                            // Save param if value has changed
                            paramsModified = true;
                            param.setValue(value);
                        }
                    }
                }
            }
            if(paramsModified) {
                // The Parameter objects changed above are the same ones written back to the user
                // and persisted locally.
                new UserApi().saveParameters(uu.getUser(), params, lang);
                uu.getUser().setParameters(params);
                uu.saveUser();
            }
        }else{
            // Without a connected user, only language and country are handled, and nothing is sent
            // to the server.
            Map<String, ?> prefs = getSharedPreferences("settings", Context.MODE_PRIVATE).getAll();

            for (Map.Entry<String, ?> p : prefs.entrySet()) {
                String value;
                if (p.getKey().equals("language")) {
                    if (p.getValue().toString().equals("_default_")) {
                        value = Tools.convertOldISOLang(Resources.getSystem().getConfiguration().locale.getLanguage());
                    } else {
                        value = p.getValue().toString();
                    }

                    // Compared after normalising, because the stored value may use an older ISO
                    // language code.
                    if (!currentLang.equals(Tools.convertOldISOLang(value))) {
                        // Language has changed
                        setResult(104);
                    }
                } else if (p.getKey().equals("country")) {
                    if (p.getValue().toString().equals("_default_")) {
                        value = Resources.getSystem().getConfiguration().locale.getCountry();
                    } else {
                        value = p.getValue().toString();
                    }
                    if (!currentCountry.equals(value)) {
                        // Country has changed => home must be refreshed
                        LocaleHelper.setCountry(this, value);
                        Constants.REFRESH_HOME = true;
                    }
                }
            }
        }

        // Runs on both paths, so save() always closes the screen.
        finish();
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    public boolean isFromHome() {
        return isFromHome;
    }
}
