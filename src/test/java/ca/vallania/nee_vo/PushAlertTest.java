/*
 * Tests push alerts handed to FCMService. With a screen open, an alert shows as an in-app banner
 * and no system notification. With none, it posts a notification whose tap leads through login to
 * the alerted unit. receiveAlert builds a data message like Firebase's and passes it straight to
 * onMessageReceived. The second test also gives a new token and waits for it to reach the service
 * account after login. The @Before method marks onboarding as displayed, so LoggedOutActivity
 * opens on the login form.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ca.vallania.nee_vo.services.NeeVoApplication;
import ca.vallania.nee_vo.services.fcm.FCMService;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

import com.google.firebase.messaging.RemoteMessage;

public class PushAlertTest extends WebServiceTest {

    @Before
    public void skipOnboarding() {
        // commit writes synchronously, unlike apply, so the flag is in place before any activity
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(LoggedOutActivity.APP_INFO, Context.MODE_PRIVATE)
                .edit().putBoolean("didDisplayOnboarding", true).commit();
    }

    /** Hands the service a data message as Firebase would. */
    private static FCMService receiveAlert(String unitId) {
        FCMService fcm = Robolectric.setupService(FCMService.class);
        // The alert text "Cottage: Low level" is what the banner is expected to show.
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("PropaneDeviceId", unitId).addData("alert", "Cottage: Low level")
                .addData("AlertText", "Low level").addData("DisplayName", "Cottage").build());
        // Idling lets the broadcast, the banner or the notification take effect before the tests
        // look for them.
        shadowOf(Looper.getMainLooper()).idle();
        return fcm;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void alertWithAScreenInFrontShowsTheBanner() {
        LoggedOutActivity activity = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        receiveAlert("1001");
        // Only the app's own receivers hear it.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(activity.getPackageName(), broadcast.getPackage());

        ViewGroup banner = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.card_container)).getChildAt(0);
        TextView text = banner.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
        assertEquals("Cottage: Low level", text.getText().toString());
        // While the banner is shown, no system notification is posted.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // Its button opens the unit as the notification does.
        banner.findViewById(com.github.johnpersano.supertoasts.R.id.button).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The banner button goes through LoggedOutActivity with UnitId 1001, the same entry the
        // notification tap uses in the next test.
        assertEquals(LoggedOutActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("UnitId"));
    }

    @Test
    public void notificationTapOpensTheUnitAfterLoginAndTheTokenReachesTheService() throws Exception {
        FCMService fcm = receiveAlert("1002");
        // The token arrives before any login, and the wait below expects it on the account as
        // RegistrationId once the login is done.
        fcm.onNewToken("token-42");

        Notification notification = shadowOf(notifications()).getNotification(FCMService.NOTIFICATION_ID);
        assertEquals(FCMService.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        // getSavedIntent reads the intent the PendingIntent wraps without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoggedOutActivity.class.getName(), tap.getComponent().getClassName());

        // Building LoggedOutActivity from the tap intent replays what tapping the notification
        // starts.
        LoggedOutActivity loggedOut = Robolectric.buildActivity(LoggedOutActivity.class, tap).setup().get();
        typeLogin(loggedOut, EMAIL, PASSWORD);
        Intent list = nextStartedActivity(loggedOut, UnitListActivity.class);
        waitFor(() -> "token-42".equals(service.account(EMAIL).optString("RegistrationId")));

        ((NeeVoApplication) RuntimeEnvironment.getApplication()).onAcceptTermOfUse();
        UnitListActivity units = Robolectric.buildActivity(UnitListActivity.class, list).setup().get();
        // Idling 500 ms lets the unit list load and start the alerted unit's screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent unit = nextStartedActivity(units, UnitActivity.class);
        // The unit screen receives the unit as JSON in the unitInfo extra, and its Id must be the
        // alerted unit, 1002.
        assertEquals("1002", new JSONObject(unit.getStringExtra("unitInfo")).getString("Id"));
    }
}
