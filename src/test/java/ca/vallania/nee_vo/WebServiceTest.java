package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ca.vallania.nee_vo.services.NeeVoApplication;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;
import ca.vallania.nee_vo.util.SharedPreferencesManager;
import ca.vallania.nee_vo.util.Store;
import webservice.WebService;

/**
 * Base of the tests that run the app against the replacement web service: a fresh service from the
 * seed for each test, on the port that the build's webservice.base.url names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebServiceTest {
    protected static final String EMAIL = "user@example.com";
    protected static final String PASSWORD = "Secret123";
    protected WebService service;

    @Before
    public void startWebService() throws Exception {
        // The app's base URL names this port, so the service must listen on it. A missing property
        // makes URI.create throw.
        int port = URI.create(System.getProperty("webservice.base.url")).getPort();
        // A new service from the seed for each test, so changes made by one test never reach the
        // next.
        service = WebService.start(port, Paths.get("stubs/seed.json"));
        // The static login query, the fallback window, the preference singleton and the store's
        // cache ages outlive the application of a test. The window is measured on SystemClock,
        // which starts again with each test, so one opened earlier (a 302, or a call that found
        // no service) would still be open.
        WebProxy.setLoginQuery(null);
        Field fallbackModeUntil = WebProxy.class.getDeclaredField("fallbackModeUntil");
        fallbackModeUntil.setAccessible(true);
        // Zero closes the window, as any SystemClock time is past it.
        fallbackModeUntil.set(null, 0L);
        // The singleton exists only once created. When it does, it is pointed at this test's
        // application.
        if (SharedPreferencesManager.instance() != null) {
            SharedPreferencesManager.instance().configSessionUtils(RuntimeEnvironment.getApplication());
        }
        Store.getInstance().invalidateAll();
    }

    @After
    public void stopWebService() {
        // Stopping frees the port for the next test's service.
        service.stop();
    }

    /**
     * Runs the main looper until the condition holds: web calls answer on other threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time: the looper's clock does not advance while it only
        // idles.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the answers posted back to the main thread, then the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause leaves time for the background threads of the web calls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /**
     * Runs the action while the web service holds back its answers (it answers under its own lock),
     * then runs the main looper while they come back: a screen that the action leaves gets them
     * after it is gone.
     */
    protected void answerAfter(Runnable action) {
        // The service answers under its own lock, so holding it makes every answer to the action
        // wait.
        synchronized (service) {
            action.run();
        }
        long end = System.currentTimeMillis() + 1000;
        // For one second, the main looper runs while the held answers come in.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * The logged-out screen of a launch after the first one (onboarding already shown).
     */
    protected static ActivityController<LoggedOutActivity> launchLoggedOut() {
        // Marking the onboarding as shown makes the logged-out screen open on the login form.
        RuntimeEnvironment.getApplication().getSharedPreferences(LoggedOutActivity.APP_INFO, Context.MODE_PRIVATE)
                .edit().putBoolean("didDisplayOnboarding", true).commit();
        return Robolectric.buildActivity(LoggedOutActivity.class).setup();
    }

    /**
     * Logs in with the seed account on the login screen; returns the Intent of the unit list.
     */
    protected static Intent logIn() {
        LoggedOutActivity activity = launchLoggedOut().get();
        typeLogin(activity, EMAIL, PASSWORD);
        // A successful login starts the unit list.
        return nextStartedActivity(activity, UnitListActivity.class);
    }

    protected static void typeLogin(Activity activity, String email, String password) {
        type(activity, R.id.email_text, email);
        type(activity, R.id.password_text, password);
        activity.findViewById(R.id.button_login).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits for the activity to start another one and checks which.
     */
    protected static Intent nextStartedActivity(Activity activity, Class<? extends Activity> expected) {
        // peek leaves the Intent in place. get then takes it, so a later call sees the following
        // start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static void waitForToast(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // Only the latest toast is compared, so an earlier one with the same text would also pass.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Logs the seed account in (terms accepted) and opens one of its units with the Intent that
     * the unit list builds for it.
     */
    protected static <T extends Activity> T openUnit(Class<T> screen, String unitId) {
        logInWithTermsAccepted(EMAIL, PASSWORD);
        Intent intent = unitIntent(unitId);
        // This checks that the list builds the Intent for the screen the caller expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The state the login screen leaves (NeeVoApplication.onLogin), with the terms of use accepted.
     */
    protected static NeeVoApplication logInWithTermsAccepted(String email, String password) {
        NeeVoApplication application = (NeeVoApplication) RuntimeEnvironment.getApplication();
        LoginQuery loginQuery = new LoginQuery();
        loginQuery.setLogin(email);
        loginQuery.setPassword(password);
        application.onLogin(loginQuery, null);
        // This skips the terms screen that a first login would show.
        application.onAcceptTermOfUse();
        return application;
    }

    /**
     * The unit list once its first load has come back (it starts half a second after the resume).
     */
    protected static UnitListActivity showUnitList() {
        UnitListActivity activity = Robolectric.buildActivity(UnitListActivity.class).setup().get();
        // The clock moves half a second so that the delayed first load is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An account without units shows the help layout instead of rows.
        waitFor(() -> unitListFragment(activity).getUnitListAdapter().getCount() > 0
                || activity.findViewById(R.id.unit_list_help_layout).isShown());
        return activity;
    }

    private static UnitListFragment unitListFragment(UnitListActivity activity) {
        return (UnitListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.unit_list_fragment_root);
    }

    /**
     * The Intent with which the unit list opens this unit of the logged-in account.
     */
    protected static Intent unitIntent(String unitId) {
        UnitListActivity list = showUnitList();
        // openUnit builds the same Intent as a click on the unit's row.
        unitListFragment(list).openUnit(unitId);
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * The plain unit screen of this unit with its details opened from the menu.
     */
    protected static UnitActivity openUnitDetails(String unitId) {
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class, unitIntent(unitId)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_details);
        // Idling runs the work that the menu action posted.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
