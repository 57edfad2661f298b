/*
 * Receives Firebase Cloud Messaging events for the app. onNewToken saves each refreshed token,
 * with the current version code, in the "AppInfo" preferences under the keys that
 * FirebaseCloudMessagingHelper.getRegistrationId reads back. onMessageReceived turns a data
 * message that names a device into an ordered "NeeVoNotification" broadcast limited to this
 * package. App receivers can claim the alert by changing the result code. If none does, the final
 * receiver calls onMessageContent, which posts a system notification that opens LoggedOutActivity.
 */
package ca.vallania.nee_vo.services.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    private static String TAG = "FCMService";

    /**
     * These keys serve both the message payload and the broadcast extras. NotificationHelper reads
     * "AlertText" and "DisplayName" as literals, so renaming them breaks its banner.
     */
    public static final String ALERT_TEXT = "AlertText";
    public static final String DEVICE_ID = "PropaneDeviceId";
    public static final String DISPLAY_NAME = "DisplayName";

    /**
     * Assigned only on Android O and later, when the channel is created.
     */
    private NotificationManager mNotificationManager;
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * A single fixed ID, so each new alert replaces any earlier one still showing.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onNewToken(String token) {
        Log.d(getClass().getName(), "Refreshed token: " + token);
        // The token is only stored locally here; sendRegistrationIdToBackend in the helper reads
        // it later.
        storeRegistrationId(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessage");
        Map<String, String> data = remoteMessage.getData();
        String propaneDeviceId = data.get(DEVICE_ID);
        // The "alert" value becomes the system notification text, while AlertText travels only in
        // the broadcast extras.
        String message = data.get("alert");
        String alertText = data.get(ALERT_TEXT);
        String displayName = data.get(DISPLAY_NAME);
        // Messages without a PropaneDeviceId are logged and otherwise ignored. A missing alert
        // text or display name is passed on as null.
        if (propaneDeviceId != null) {
            Intent intent = new Intent();
            intent.putExtra(DEVICE_ID, propaneDeviceId);
            intent.putExtra(ALERT_TEXT, alertText);
            intent.putExtra(DISPLAY_NAME, displayName);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            SendIntentToActivities(message, intent);
        }
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context  application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("FCMService", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        // The saved version code is compared with the running one when the token is read, so after
        // an app update the stored token counts as absent.
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, so the token is on disk before this method returns.
        editor.commit();
    }

    private SharedPreferences getGCMPreferences(Context context){
        return context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Broadcasts the notification to the running activities; a system notification
     * is only shown when no receiver changed the result code.
     */
    private void SendIntentToActivities(final String message, final Intent intent) {
        Intent toActivite = new Intent("NeeVoNotification");
        // Only this app's receivers get the alert, and only they can set the result code.
        toActivite.setPackage(getPackageName());
        // Only the extras are copied: PropaneDeviceId, AlertText and DisplayName.
        toActivite.putExtras(intent.getExtras());

        // Ordered delivery lets each app receiver in turn change the result code, which starts as
        // RESULT_CANCELED. The anonymous receiver runs last, whatever the others did.
        this.sendOrderedBroadcast(toActivite, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If a receiver set any other code, such as RESULT_OK, it has handled the alert,
                // and no system notification is posted.
                if (getResultCode() != Activity.RESULT_CANCELED) return;
                String propaneDeviceId = intent.getStringExtra(DEVICE_ID);
                // Passes the "alert" text captured from the message, not AlertText from the
                // extras.
                onMessageContent(getApplicationContext(), message, propaneDeviceId);
            }
        }, null, Activity.RESULT_CANCELED, null, null);
    }

    /**
     * Protected, so a subclass can override how an unclaimed alert is shown.
     */
    protected void onMessageContent(Context context, String alertText, String propaneDeviceId){
        Intent notificationIntent = new Intent(context, LoggedOutActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // LoggedOutActivity receives the device under the key "UnitId", not PropaneDeviceId.
        notificationIntent.putExtra("UnitId", propaneDeviceId);

        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced, so a tap opens the latest alert's unit. FLAG_IMMUTABLE is required
        // on Android 12 and later unless mutability is requested.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0 /* Request code */,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(alertText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alertText))
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                | NotificationCompat.DEFAULT_LIGHTS);

        //on Android o (Oreo) and above devices, heads up notifications is bound to a notification chanel

        // NotificationChannel id, Channel Name and Importance have to be passed to the NotificationChannel  class  parameters
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Channels exist only from Android O onward. Creating one again with the same ID keeps the
        // existing channel, so running this on every message adds no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "VALLANIA_TANK_MONITOR_CHANNEL",importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID); // Channel ID
        }

        // Uses the manager fetched above rather than mNotificationManager, so this also works
        // below Android O.
        notificationManager.notify(NOTIFICATION_ID /* ID of notification */, mBuilder.build());

    }

}
