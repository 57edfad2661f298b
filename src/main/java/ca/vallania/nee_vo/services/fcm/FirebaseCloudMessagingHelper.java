package ca.vallania.nee_vo.services.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.UpdateRegistrationIdAndLanguageQuery;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

/** FirebaseCloudMessagingHelper
 * Upon calling 'registerFirebaseCloudMessaging', this class executes the following actions:
 *   1) Verify that the current device supports Google Play Services.
 *   2) Retrieve the last stored registrationId from the current application shared preferences
 * If any action fails, the method will exit, otherwise it continues with the following action:
 *   3) Calls Google Firebase for a registrationId
 *   4) Stores the REgistrationId within the App Shared Preferences
 * The user of this class must call the following methods to complete the registration process:
 *   5) sendRegistrationIdToBackend - Informs Nee-Vo layer to notify of any change.
 *
 */
public class FirebaseCloudMessagingHelper {
    private Context mContext;
    private NeeVoActivity mActivity;
    private FirebaseMessaging mFirebaseMessaging;
    /**
     * Request code used for the Google Play Services error resolution.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private String mRegistrationId;

    /**
     * Registration is skipped entirely when Play Services is unavailable. A token is only
     * requested when none is stored for the current app version.
     */
    public void registerFirebaseCloudMessaging(NeeVoActivity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();

        // Check device for Play Services APK. If check succeeds, proceed with
        // FCM registration.
        if (checkPlayServices()) {
            mFirebaseMessaging = FirebaseMessaging.getInstance();
            mRegistrationId = getRegistrationId(mContext);
            if (mRegistrationId.isEmpty()) {
                registerInBackground();
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailabilityLight apiAvailability = GoogleApiAvailabilityLight.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Only obtains the resolution PendingIntent without launching it, then reports failure
            // in either case.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorResolutionPendingIntent(mActivity, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST);
            } else {
                Log.i("FCMHelper", "isUserResolvableError returned 'false'.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration id for application on FCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     *         complete.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getFCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i("FCMHelper", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("FCMHelper", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration id and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration id
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getFCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("GCMHelper", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    private SharedPreferences getFCMPreferences(Context context){
        return context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Requests a registration token from Firebase asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // getToken is already asynchronous, so the background task only starts the request. The
        // listener stores the token when it completes, and failures are only logged.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (mFirebaseMessaging == null){
                        mFirebaseMessaging = FirebaseMessaging.getInstance();
                    }

                    mFirebaseMessaging.getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w("FCMHelper", "Fetching FCM registration token failed", task.getException());
                                    return;
                                }
                                // Get new FCM registration token
                                mRegistrationId = task.getResult();
                                storeRegistrationId(mContext, mRegistrationId);
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute(null, null, null);
    }

    /**
     * Sends the registration ID and the system language to the backend.
     */
    public void sendRegistrationIdToBackend() {
        String registrationId = getRegistrationId(mContext);
        String systemLanguage = String.format(Locale.getDefault(), "%s-%s",
                                            Locale.getDefault().getLanguage(),
                                            Locale.getDefault().getCountry());
        if(registrationId.isEmpty()){
            return;
        }
        UpdateRegistrationIdAndLanguageQuery query = new UpdateRegistrationIdAndLanguageQuery();
        query.setRegistrationId(registrationId);
        query.setSystemLanguage(systemLanguage);
        query.setAppName(mContext.getText(R.string.app_name).toString());
        // The version name sent is fixed here rather than read from the package.
        query.setVersionName("2.0.2.279");

        WebProxy proxy = new WebProxy(mActivity);
        try {
            proxy.updateRegistrationIdAndLanguage(query, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    Log.i("FCMHelper", "Successfully updated the RegistrationId on the server.");
                }

                @Override
                public void onError(int responseCode) {
                    Log.e("FCMHelper", "An error occurred when updating the RegistrationId on the server.");
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the SNS helper for the token and subscribes with no error handler.
     */
    private void registerDeviceWithSNS(String registrationToken){
        AWSSNSRegistrationHelper helper = new AWSSNSRegistrationHelper(mContext, registrationToken);
        helper.registerDeviceWithSNS().subscribe();
    }

}
