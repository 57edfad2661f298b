/*
 * Checks how login calls move between the base path and the fallback path. setRedirectPrefix makes
 * the test service redirect calls under the given prefix, and logins() keeps only the Login paths
 * in order. The first test shows that a redirected login retries on the fallback path and keeps
 * using it for a minute. The second expects a failed login after setWebsiteToUse(1), both on a
 * redirect and with the service stopped.
 */
package ca.vallania.nee_vo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ca.vallania.nee_vo.services.NeeVoApplication;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

/**
 * The switch to the fallback URL.
 */
public class FallbackTest extends WebServiceTest {
    private static final String BASE = "/neevoapp/v1/DataService.svc/Login";
    private static final String FALLBACK = "/v1.5/DataService.svc/Login";

    @Test
    public void redirectSendsTheCallsToTheFallbackURLForAMinute() {
        service.setRedirectPrefix("neevoapp/v1/");
        logIn();
        // A redirected login is retried once on the fallback path, giving one request to each.
        assertEquals(Arrays.asList(BASE, FALLBACK), logins());

        // Later logins (stored credentials) go to the fallback URL at once, and after the minute
        // to the base URL again.
        service.setRedirectPrefix(null);
        nextStartedActivity(launchLoggedOut().get(), UnitListActivity.class);
        // Idling 61 seconds moves past the minute, so the fourth login goes to the base path
        // again: BASE, FALLBACK, FALLBACK, BASE.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        nextStartedActivity(launchLoggedOut().get(), UnitListActivity.class);
        assertEquals(Arrays.asList(BASE, FALLBACK, FALLBACK, BASE), logins());
    }

    @Test
    public void withTheBaseURLForcedARedirectOrNoAnswerFailsTheLogin() {
        ((NeeVoApplication) RuntimeEnvironment.getApplication()).setWebsiteToUse(1);
        service.setRedirectPrefix("neevoapp/v1/");
        LoggedOutActivity activity = launchLoggedOut().get();
        typeLogin(activity, EMAIL, PASSWORD);
        waitForToast(R.string.login_failed);

        // Resetting the toasts makes the second wait see a new failure toast rather than the first
        // one.
        ShadowToast.reset();
        service.stop();
        typeLogin(activity, EMAIL, PASSWORD);
        waitForToast(R.string.login_failed);
    }

    private List<String> logins() {
        // Keeps the Login requests in the order they were made, so the assertions compare the
        // sequence of base and fallback logins.
        return service.requests().stream().filter(path -> path.endsWith("/Login")).collect(Collectors.toList());
    }
}
