/*
 * Timber tree that prints info, warning, error and assert messages to logcat and drops verbose and
 * debug ones.
 */
package ca.vallania.nee_vo.util;

import android.util.Log;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }

        Log.println(priority, tag, message);
    }
}
