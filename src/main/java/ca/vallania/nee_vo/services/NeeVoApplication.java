package ca.vallania.nee_vo.services;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import ca.vallania.nee_vo.security.Credentials;
import ca.vallania.nee_vo.security.CredentialsManager;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.ui.listener.TermOfUseListener;
import ca.vallania.nee_vo.util.Store;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

/**
 * Holds the account state of the app: the credentials of the logged-in user, the acceptance of the
 * terms of use and the web site chosen in the test options. All of it is kept in the "AppInfo"
 * preferences except the current activity.
 */
public class NeeVoApplication extends Application implements TermOfUseListener {
    /**
     * Same file as CredentialsManager uses, so these keys must differ from Username and Password.
     */
    private static final String PREFERENCES = "AppInfo";
    private static final String KEY_WEBSITE_TO_USE = "WebsiteToUse";
    private static final String KEY_TERM_OF_USE_ACCEPTED = "TermOfUseAccepted";

    /**
     * Unit id passed by a notification tap.
     */
    public String unitIdToOpen;

    private NeeVoActivity currentActivity;
    private CredentialsManager credentialsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        credentialsManager = new CredentialsManager(this);
    }

    public CredentialsManager getCredentialsManager() {
        return credentialsManager;
    }

    public NeeVoActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(NeeVoActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * 0 uses the base URL with automatic fallback, 1 the base URL only and 2 the fallback URL only.
     */
    public int getWebsiteToUse() {
        // 0 when nothing was chosen.
        return getPreferences().getInt(KEY_WEBSITE_TO_USE, 0);
    }

    public void setWebsiteToUse(int websiteToUse) {
        getPreferences().edit().putInt(KEY_WEBSITE_TO_USE, websiteToUse).apply();
    }

    /**
     * Restores the login query from the stored credentials when the process has lost it.
     */
    public void reloadCredentials() {
        // Stored credentials are read only when no login query is held, so one already in memory
        // is kept.
        if (WebProxy.getLoginQuery() == null && credentialsManager.loadStoredCredentials()) {
            Credentials credentials = credentialsManager.getCredentials();
            LoginQuery loginQuery = new LoginQuery();
            loginQuery.setLogin(credentials.getUsername());
            loginQuery.setPassword(credentials.getPassword());
            WebProxy.setLoginQuery(loginQuery);
        }
    }

    /**
     * True once a login query is held; nothing here checks it with the server.
     */
    public boolean isAuthenticated() {
        return WebProxy.getLoginQuery() != null;
    }

    /**
     * Stores the credentials of a successful login and makes them the ones sent with every call.
     */
    public void onLogin(LoginQuery loginQuery, JSONObject response) {
        // getPassword decodes, so the password is stored as typed. The response is not used.
        credentialsManager.storeCredentials(new Credentials(loginQuery.getLogin(), loginQuery.getPassword()));
        WebProxy.setLoginQuery(loginQuery);
    }

    public void onLogout() {
        clearAccount();
    }

    public void onDeleteAccount() {
        clearAccount();
    }

    /**
     * Keeps the login of the current user with its new password.
     */
    public void onPasswordModified(String password) {
        LoginQuery loginQuery = new LoginQuery();
        // Requires a current login query; without one this throws NullPointerException.
        loginQuery.setLogin(WebProxy.getLoginQuery().getLogin());
        loginQuery.setPassword(password);
        onLogin(loginQuery, null);
    }

    @Override
    public boolean mustShowTermOfUse() {
        // clearAccount leaves this flag in place, so logging out does not bring the terms back.
        return !getPreferences().getBoolean(KEY_TERM_OF_USE_ACCEPTED, false);
    }

    @Override
    public void onAcceptTermOfUse() {
        getPreferences().edit().putBoolean(KEY_TERM_OF_USE_ACCEPTED, true).apply();
    }

    /**
     * Clears the stored credentials, the login query and the store together, so reloadCredentials
     * afterwards finds nothing to restore.
     */
    private void clearAccount() {
        credentialsManager.clearCredentials();
        WebProxy.setLoginQuery(null);
        Store.getInstance().invalidateAll();
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
