package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;
import ca.vallania.nee_vo.util.AppReviewManager;

public class ReviewPromptTest extends WebServiceTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SharedPreferences prefs;

    @Before
    public void resetReviewAndLogIn() throws Exception {
        // The review singleton outlives the application of a test: start it anew.
        Field instance = AppReviewManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The review counters are kept in the "AppInfo" preferences.
        prefs = logInWithTermsAccepted(EMAIL, PASSWORD).getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
    }

    /** Opens the first unit of the list and comes back to the list, as Back does. */
    private static void leaveAUnitScreen(ActivityController<UnitListActivity> list) {
        UnitListFragment fragment = (UnitListFragment) list.get().getSupportFragmentManager()
                .findFragmentById(R.id.unit_list_fragment_root);
        // The list loads its units half a second after it resumes, so the adapter starts empty.
        waitFor(() -> fragment.getUnitListAdapter().getCount() > 0);
        fragment.getUnitListAdapter().getView(0, null, fragment.getListView()).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(UnitActivity.class.getName(), open.getComponent().getClassName());

        // This is the lifecycle of going to the unit screen and back. The list's resume counts as
        // a launch, so one round trip after the first launch gives 2.
        list.pause();
        ActivityController<UnitActivity> unit = Robolectric.buildActivity(UnitActivity.class, open).setup();
        unit.pause();
        list.resume();
        // The wait is longer than the half second after which the list acts on a resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reviewIsRequestedAfterEnoughLaunchesAndDaysAndItsFailurePostponesTheNext() {
        ActivityController<UnitListActivity> list = Robolectric.buildActivity(UnitListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Installed today, two launches: no prompt.
        leaveAUnitScreen(list);
        assertEquals(2, prefs.getInt("rate_launch_times", 0));
        assertFalse(prefs.contains("rate_remind_interval"));

        // Fourteen launches over fifteen days: the Play review flow is requested. Play is missing
        // here, so the request fails and the next prompt waits for the remind interval.
        prefs.edit().putInt("rate_launch_times", 13)
                .putLong("rate_install_date", System.currentTimeMillis() - 15 * DAY).commit();
        long before = System.currentTimeMillis();
        leaveAUnitScreen(list);
        // The remind interval is stored as a time no earlier than the request that failed.
        assertTrue(prefs.getLong("rate_remind_interval", 0) >= before);
        // initWith gives the singleton, which must now hold off the prompt.
        assertFalse(AppReviewManager.initWith(list.get()).shouldShowRateDialog());
    }
}
