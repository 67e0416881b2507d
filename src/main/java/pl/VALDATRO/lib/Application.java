/*
 * Keeps the process-wide Application instance, a per-install UUID stored in shared preferences,
 * and a three-way state derived from the stored demo flag, URL and code. onCreate must run before
 * getInstance returns non-null. setApplicationStateInternal must be called before
 * getApplicationState, which otherwise returns null.
 */
package pl.VALDATRO.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class Application extends android.app.Application {

    public enum ApplicationState { Demo, WaitingForCode, ReadyToUse }

    private static Application instance;
    private ApplicationState applicationState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Network reads preferences through this reference when it is given no activity.
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    // Identyfikator urzadzenia: tworzony raz i zapamietany
    public static String getUUID(Context context) {
        SharedPreferences prefs = PrefManager.get(context);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public void setApplicationStateInternal(Context context) {
        // Demo takes priority: a set demo flag or a missing URL gives Demo even with a code
        // stored. A URL with a blank code gives WaitingForCode.
        if (PrefManager.getDemo(context) || TextUtils.isEmpty(PrefManager.getURL(context)))
            applicationState = ApplicationState.Demo;
        else if (PrefManager.isCodeEmpty(context))
            applicationState = ApplicationState.WaitingForCode;
        else
            applicationState = ApplicationState.ReadyToUse;
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }
}
