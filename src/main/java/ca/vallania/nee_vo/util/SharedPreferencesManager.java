/*
 * Process-wide wrapper over the private AppPreferences file for string and int values.
 * instance(Context) must run before instance() or any store or fetch call; until then instance()
 * returns null and the fields are unset.
 */
package ca.vallania.nee_vo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {
    Context context;
    SharedPreferences.Editor sharedPrefEditor;
    SharedPreferences sharedPref;

    private static SharedPreferencesManager _instance;

    /**
     * Only the first context is kept; contexts passed on later calls are ignored.
     */
    public static SharedPreferencesManager instance(Context context) {
        if (_instance == null) {
            _instance = new SharedPreferencesManager();
            _instance.configSessionUtils(context);
        }
        return _instance;
    }

    public static SharedPreferencesManager instance() {
        return _instance;
    }

    public void configSessionUtils(Context context) {
        this.context = context;
        sharedPref = context.getSharedPreferences("AppPreferences",
                Context.MODE_PRIVATE);
        // A single editor is created here and reused for every write.
        sharedPrefEditor = sharedPref.edit();
    }

    public void storeValueString(String key, String value) {
        sharedPrefEditor.putString(key, value);
        // commit writes to disk synchronously on the calling thread before returning.
        sharedPrefEditor.commit();
    }

    public String fetchValueString(String key) {
        // Returns null when the key was never stored.
        return sharedPref.getString(key, null);
    }


    public void storeValueInt(String key, int value) {
        sharedPrefEditor.putInt(key, value);
        sharedPrefEditor.commit();
    }

    public int fetchValueInt(String key) {
        // Returns 0 when the key is unset, so a stored 0 and a missing key look the same.
        return sharedPref.getInt(key, 0);
    }

}
