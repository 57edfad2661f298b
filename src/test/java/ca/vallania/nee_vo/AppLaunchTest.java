/*
 * Follows the launch path from the splash screen to the login form. With onboarding marked as
 * already shown, the splash starts LoggedOutActivity after its delay and finishes itself. The
 * login screen built from that intent then shows its e-mail field and login button.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ca.vallania.nee_vo.ui.activity.AppLaunchActivity;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void splashHandsOverToTheLoginForm() {
        // A launch after the first one: onboarding was already shown.
        RuntimeEnvironment.getApplication().getSharedPreferences(LoggedOutActivity.APP_INFO, Context.MODE_PRIVATE)
                .edit().putBoolean("didDisplayOnboarding", true).commit();

        AppLaunchActivity splash = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        // Advances the main looper by 1.6 seconds so the splash's delayed hand-over runs. The
        // hand-over passing here shows its delay is no longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoggedOutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The login screen is built from the exact intent the splash started, with any extras it
        // set.
        LoggedOutActivity loggedOut = Robolectric.buildActivity(LoggedOutActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View email = loggedOut.findViewById(R.id.email_text);
        assertTrue(email.isShown());
        assertTrue(loggedOut.findViewById(R.id.button_login).isShown());
    }
}
