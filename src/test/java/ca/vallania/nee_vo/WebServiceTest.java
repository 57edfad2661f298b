package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ca.vallania.nee_vo.services.NeeVoApplication;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;
import ca.vallania.nee_vo.util.SharedPreferencesManager;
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
        int port = URI.create(System.getProperty("webservice.base.url")).getPort();
        service = WebService.start(port, Paths.get("stubs/seed.json"));
        // The static login query and the preference singleton outlive the application of a test.
        WebProxy.setLoginQuery(null);
        if (SharedPreferencesManager.instance() != null) {
            SharedPreferencesManager.instance().configSessionUtils(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void stopWebService() {
        service.stop();
    }

    /**
     * Runs the main looper until the condition holds: web calls answer on other threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /**
     * Logs the seed account in (terms accepted) and opens one of its units with the Intent that
     * the unit list builds for it.
     */
    protected static <T extends Activity> T openUnit(Class<T> screen, String unitId) {
        NeeVoApplication app = (NeeVoApplication) RuntimeEnvironment.getApplication();
        LoginQuery login = new LoginQuery();
        login.setLogin(EMAIL);
        login.setPassword(PASSWORD);
        app.onLogin(login, null);
        app.onAcceptTermOfUse();
        UnitListActivity list = Robolectric.buildActivity(UnitListActivity.class).setup().get();
        UnitListFragment fragment = (UnitListFragment) list.getSupportFragmentManager()
                .findFragmentById(R.id.unit_list_fragment_root);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> fragment.getUnitListAdapter().getCount() > 0);
        fragment.openUnit(unitId);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
