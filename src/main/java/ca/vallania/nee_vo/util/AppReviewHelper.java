/*
 * Persists the three values that gate the review prompt in a private SharedPreferences file named
 * AppInfo: the first-launch time, the launch count and the time the prompt was last handled. All
 * members are package-private and static, so only code in this package reads or writes them. Times
 * are epoch milliseconds. Every getter returns 0 for a missing key, which callers treat as never
 * set.
 */
package ca.vallania.nee_vo.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class AppReviewHelper {
    private static final String PREF_FILE_NAME = "AppInfo";
    private static final String PREF_KEY_REMIND_INTERVAL = "rate_remind_interval";
    private static final String PREF_KEY_INSTALL_DATE = "rate_install_date";
    private static final String PREF_KEY_LAUNCH_TIMES = "rate_launch_times";

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a fresh editor, so writes made through different setters are not batched
     * together.
     */
    static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    static void setRemindIntervalDate(Context context) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.remove(PREF_KEY_REMIND_INTERVAL);
        editor.putLong(PREF_KEY_REMIND_INTERVAL, new Date().getTime());
        // apply updates the in-memory preferences at once and writes to disk later, so readers see
        // the new value immediately.
        editor.apply();
    }

    static long getRemindInterval(Context context) {
        SharedPreferences pref = getPreferences(context);
        // Returns 0 when no prompt has been recorded; that places the remind time at the epoch, so
        // any realistic interval counts as elapsed.
        return pref.getLong(PREF_KEY_REMIND_INTERVAL, 0);
    }

    static void setInstallDate(Context context) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putLong(PREF_KEY_INSTALL_DATE, new Date().getTime());
        editor.apply();
    }

    static long getInstallDate(Context context) {
        SharedPreferences pref = getPreferences(context);
        return pref.getLong(PREF_KEY_INSTALL_DATE, 0);
    }

    static void setLaunchTimes(Context context, int launchTimes) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putInt(PREF_KEY_LAUNCH_TIMES, launchTimes);
        editor.apply();
    }

    static int getLaunchTimes(Context context) {
        SharedPreferences pref = getPreferences(context);
        return pref.getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }

    static boolean isFirstLaunch(Context context) {
        // An install date of 0 means setInstallDate has never run; once it has run, this returns
        // false for as long as the preferences file keeps the value.
        return getPreferences(context).getLong(PREF_KEY_INSTALL_DATE, 0) == 0L;
    }
}
