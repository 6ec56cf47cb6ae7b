package com.lanvoza.tools;

import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.BackgroundUrl;
import com.lanvoza.model.Bandeau;
import com.lanvoza.model.RoutineConfig;
import com.lanvoza.model.Rules;
import com.lanvoza.model.ValeurFiltre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * App-wide state. Most values come from the remote config (ConfigApi) or the account (UserApi)
 * and stay at these defaults until then.
 */
public class Constants {

    // Remote config
    public static boolean CONFIG_LOAD = false;

    public static String ADMOB_APP_ID;
    public static String ADMOB_BANNER_ID;
    public static String ADMOB_BANNER_NATIVE_ID;
    public static String ADMOB_SPLASH_ID;
    public static String[] KEYWORD_ADS = new String[0];
    public static boolean ADS_DISABLE = false;

    // Links: null hides the matching menu entry.
    public static String URL_DONATION;
    public static String URL_PREMIUM;
    public static String URL_OPEN;
    public static String URL_OPEN_NOTE;
    public static String URL_OPEN_PRO_COMMENTS;
    public static String URL_OPEN_PRO_ADS;
    public static String URL_OPEN_PRO_PLANS;
    public static String URL_PRIVACY;
    public static String URL_CGU;
    public static String URL_FAQ;
    public static String URL_ROUTINE_INFOS;

    public static boolean SCANDIT = false;
    public static boolean SCANDIT_ANDROID = false;
    /**
     * The app ships no licence key for the Scandit scanner.
     */
    public static byte[] KEY_SCANDIT = new byte[0];

    public static HashMap<String, Boolean> BETA = new HashMap<>();
    public static ArrayList<BackgroundUrl> BACKGROUNDS = new ArrayList<>();
    public static ArrayList<Bandeau> BANDEAUX = new ArrayList<>();
    public static Rules RULES;
    public static RoutineConfig ROUTINE_CONFIG;
    public static int CONTRIBUTION_ALERT_DURATION = 0;

    // Offline mode: disk space the buckets need, in bytes
    public static long COUCHBASE_BUCKET_COSMETIQUES_REQUIRED_DISK_SPACE = 0;
    public static long COUCHBASE_BUCKET_PHOTOS_REQUIRED_DISK_SPACE = 0;

    // Search sort options: the value is what the product search sends as "sort"
    public static ArrayList<ValeurFiltre> SORTS = new ArrayList<>(Arrays.asList(
            new ValeurFiltre(App.getContext().getString(R.string.sortRelevance), "relevance", false),
            new ValeurFiltre(App.getContext().getString(R.string.sortScore), "score", false)));

    /**
     * Products a routine or bathroom may hold without premium.
     */
    public static int ROUTINE_PRODUCTS_LIMIT = 10;

    /**
     * Right-to-left languages (codes after Tools.convertOldISOLang).
     */
    public static List<String> RTL_LANGUAGES = Arrays.asList("ar", "fa", "he", "ur", "yi", "ps", "ckb", "sd", "ug");

    // State shared between screens
    public static boolean REFRESH_HOME = false;
    public static boolean UPLOAD_IN_PROGRESS = false;
    public static ArrayList<String> EANS_UPLOAD_IN_PROGRESS = new ArrayList<>();
    public static ArrayList<String> EANS_MODIFY = new ArrayList<>();
    /**
     * EAN to the id of the photo collection sent for it.
     */
    public static HashMap<String, String> COLLECTION_SENT = new HashMap<>();

    private static final Random RANDOM = new Random();

    /**
     * One of the home backgrounds from the config, or null when there is none.
     */
    public static BackgroundUrl getRandomBackground() {
        if (BACKGROUNDS == null || BACKGROUNDS.isEmpty()) {
            return null;
        }
        return BACKGROUNDS.get(RANDOM.nextInt(BACKGROUNDS.size()));
    }
}
