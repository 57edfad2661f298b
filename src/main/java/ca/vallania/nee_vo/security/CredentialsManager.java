package ca.vallania.nee_vo.security;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the credentials of the last successful login in memory and in the "AppInfo" preferences,
 * so they survive the process.
 */
public class CredentialsManager {
    private static final String PREFERENCES = "AppInfo";
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_PASSWORD = "Password";

    private final Context context;
    private Credentials credentials;

    public CredentialsManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the stored credentials into memory. Returns false, and forgets the ones in memory,
     * when nothing is stored.
     */
    public boolean loadStoredCredentials() {
        SharedPreferences preferences = getPreferences();
        String username = preferences.getString(KEY_USERNAME, null);
        String password = preferences.getString(KEY_PASSWORD, null);
        // A half-stored pair counts as nothing stored, and it also drops whatever was held in
        // memory before.
        if (username == null || password == null) {
            credentials = null;
            return false;
        }
        credentials = new Credentials(username, password);
        return true;
    }

    /**
     * The credentials last stored or loaded, or null.
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Memory changes at once, but apply writes the preferences in the background, so a process
     * killed right after may lose the write.
     */
    public void storeCredentials(Credentials credentials) {
        this.credentials = credentials;
        getPreferences().edit()
                .putString(KEY_USERNAME, credentials.getUsername())
                .putString(KEY_PASSWORD, credentials.getPassword())
                .apply();
    }

    /**
     * Both keys are removed in one edit, so this call never leaves only one of them stored.
     */
    public void clearCredentials() {
        credentials = null;
        getPreferences().edit()
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD)
                .apply();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
