/*
 * Drives the onboarding pager on the logged-out screen with the plain Robolectric runner and no
 * web service. launch builds the activity and idles the main looper, page asserts the pager's
 * position and finds that page's fragment view, and next presses the page's first button. The
 * tests walk the pages in order and check that the website opens and that a relaunch skips
 * onboarding. They also check that the close menu item shows the login form.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private static LoggedOutActivity launch() {
        LoggedOutActivity activity = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        // Idling runs the work posted during setup, so the pager and its first page exist before
        // the tests query them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The onboarding page the pager shows at a position. */
    private static View page(LoggedOutActivity activity, int position) {
        // Asserting the position first makes a failure point at the step where the pager did not
        // advance.
        assertEquals(position, activity.viewPager.getCurrentItem());
        // Pages are found by the tag "f" followed by the position; requireView throws if that
        // page's view has not been created.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    private static void next(LoggedOutActivity activity, int position) {
        page(activity, position).findViewById(R.id.onboarding_btn1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchShowsThreePagesThenTheWebsiteAndLaterLaunchesSkipThem() {
        LoggedOutActivity activity = launch();
        assertTrue(activity.viewPager.isShown());
        assertFalse(activity.findViewById(R.id.logged_out_fragment_root).isShown());

        next(activity, 0);
        next(activity, 1);
        assertEquals(activity.getString(R.string.onboarding_page3_btn_next),
                ((Button) page(activity, 2).findViewById(R.id.onboarding_btn1)).getText().toString());
        next(activity, 2);
        // The third page's button starts a VIEW intent for the onboarding website string instead
        // of moving to another page.
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(activity.getString(R.string.onboarding_website), website.getDataString());

        // The second launch runs in the same test, so it sees what the first run stored and opens
        // on the login form.
        LoggedOutActivity second = launch();
        assertFalse(second.viewPager.isShown());
        assertTrue(second.findViewById(R.id.email_text).isShown());
    }

    @Test
    public void exitFromTheMenuShowsTheLoginForm() {
        LoggedOutActivity activity = launch();
        next(activity, 0);
        page(activity, 1);

        // clickMenuItem returns whether the activity handled the item, so the assertion also fails
        // if the close item is missing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_close));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.viewPager.isShown());
        assertTrue(activity.findViewById(R.id.email_text).isShown());
        assertTrue(activity.findViewById(R.id.button_login).isShown());
    }
}
