/*
 * Stores the app's settings in one private SharedPreferences file: language, push id, server URL,
 * office, access code, demo flag and report setting. Writes use apply, so new values are visible
 * at once and are saved to disk in the background. Getters supply defaults for missing keys, and
 * getURLHttp and getIsConfigured combine stored values.
 */
package pl.VALDATRO.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class PrefManager {

    /**
     * Package-private so that Application.getUUID keeps its uuid in this same file.
     */
    static SharedPreferences get(Context context) {
        return context.getSharedPreferences("IterumMobile", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    // Aplikacja zna dwa jezyki: polski i angielski (lista Lang w SelectOfficeActivity)
    public static void setLang(Context context, String lang) {
        // Any value other than "pl", including null, is stored as "en".
        put(context, "lang", "pl".equals(lang) ? "pl" : "en");
    }

    public static String getLang(Context context) {
        // Defaults to Polish until a language is chosen.
        return get(context).getString("lang", "pl");
    }

    public static void changeLang(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // updateConfiguration changes the shared Resources, so it must run before layouts are
        // inflated, as ReportActivity does before super.onCreate.
        config.setLocale(new Locale(getLang(context)));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getGCM(Context context) {
        return get(context).getString("gcm", "");
    }

    public static String getURL(Context context) {
        return get(context).getString("url", null);
    }

    public static void setURL(Context context, String url) {
        put(context, "url", url);
    }

    // Adres w postaci, w jakiej laduje go WebView
    public static String getURLHttp(Context context) {
        String url = getURL(context);
        if (TextUtils.isEmpty(url))
            return null;
        return url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
    }

    public static String getCode(Context context) {
        return get(context).getString("code", "");
    }

    public static void setCode(Context context, String code) {
        put(context, "code", code);
    }

    public static boolean isCodeEmpty(Context context) {
        // A code made only of spaces, such as "  ", counts as empty.
        return getCode(context).trim().isEmpty();
    }

    public static String getOffice(Context context) {
        return get(context).getString("office", null);
    }

    public static void setOffice(Context context, String office) {
        put(context, "office", office);
    }

    public static boolean getDemo(Context context) {
        return get(context).getBoolean("demo", false);
    }

    public static void setDemo(Context context, boolean demo) {
        get(context).edit().putBoolean("demo", demo).apply();
    }

    // 1 - zgloszenia wlaczone, 0 - nieaktywne, 2 - ukryte
    public static int getReportEnable(Context context) {
        // Defaults to 1, so reporting counts as enabled until a server reply stores another value.
        return get(context).getInt("zglos", 1);
    }

    public static void setReportEnable(Context context, int reportEnable) {
        get(context).edit().putInt("zglos", reportEnable).apply();
    }

    public static boolean getIsConfigured(Context context) {
        // Applies the same URL and code tests as Application.setApplicationStateInternal but
        // ignores the demo flag.
        return !TextUtils.isEmpty(getURL(context)) && !isCodeEmpty(context);
    }
}
