/*
 * Covers logging in from the logged-out screen: typed credentials opening the unit list, a wrong
 * password giving the failure toast and no stored credentials, and stored credentials logging in
 * by themselves on the next launch. Success is judged by the next started activity and by counting
 * Login requests at the test service.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import ca.vallania.nee_vo.services.NeeVoApplication;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

public class LoginTest extends WebServiceTest {

    @Test
    public void typedCredentialsOpenTheUnitList() {
        LoggedOutActivity activity = launchLoggedOut().get();
        typeLogin(activity, EMAIL, PASSWORD);

        nextStartedActivity(activity, UnitListActivity.class);
        assertEquals(1, service.requests().stream().filter(p -> p.endsWith("/DataService.svc/Login")).count());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoggedOutActivity activity = launchLoggedOut().get();
        typeLogin(activity, EMAIL, "wrong");

        waitForToast(R.string.login_failed);
        // A failed login must leave nothing stored, so a later launch cannot log in by itself.
        assertFalse(((NeeVoApplication) activity.getApplication()).getCredentialsManager().loadStoredCredentials());
    }

    @Test
    public void storedCredentialsLogInByThemselves() {
        logIn();

        // The next launch goes on to the unit list without typing.
        LoggedOutActivity activity = launchLoggedOut().get();
        nextStartedActivity(activity, UnitListActivity.class);
        // Two Login requests are expected: one from logIn and the automatic one made on this
        // launch.
        assertEquals(2, service.requests().stream().filter(p -> p.endsWith("/DataService.svc/Login")).count());
    }
}
