/*
 * Drives the create-account form of the login screen against the test web service. Each test fills
 * the whole form through openForm, then either breaks one entry or submits, and checks the toast,
 * the account the service stored, or the screen started next. The refusal test breaks one rule at
 * a time and restores each entry before breaking the next, so every toast belongs to a single
 * rule. The duplicate case relies on the service already holding EMAIL with PASSWORD.
 */
package ca.vallania.nee_vo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

/**
 * Creating an account from the login screen.
 */
public class AccountCreationTest extends WebServiceTest {
    /**
     * This address is not one the service already holds, so creating it succeeds. NEW_PASSWORD
     * fills both password fields in openForm.
     */
    private static final String NEW_EMAIL = "new@example.com";
    private static final String NEW_PASSWORD = "Pass1234";

    @Test
    public void formRefusesMissingOrMismatchedEntriesBeforeAnyCall() {
        LoggedOutActivity activity = openForm(NEW_EMAIL);

        type(activity, R.id.lastname_edittext, "");
        assertRefused(activity, R.string.required_field_error);
        // The last name is restored before the e-mail confirmation is broken, so each click fails
        // on only one rule.
        type(activity, R.id.lastname_edittext, "Lee");
        type(activity, R.id.confirm_email_edittext, "other@example.com");
        assertRefused(activity, R.string.email_not_matching_error);
        type(activity, R.id.confirm_email_edittext, NEW_EMAIL);
        type(activity, R.id.confirm_password_edittext, "Other999");
        assertRefused(activity, R.string.passwords_not_matching_error);

        // Runs pending main-looper work, so any request a click had queued would have reached the
        // service before the check.
        shadowOf(getMainLooper()).idle();
        // No request path ending in /CreateUser means every refused click stopped before the web
        // call.
        assertFalse(service.requests().stream().anyMatch(path -> path.endsWith("/CreateUser")));
    }

    @Test
    public void usedEmailIsRefused() throws Exception {
        LoggedOutActivity activity = openForm(EMAIL);
        activity.findViewById(R.id.btn_create_account).performClick();

        waitForToast(R.string.created_account_error_existing_user);
        // The stored password is still the original one, so the refused creation left the existing
        // account untouched.
        assertEquals(PASSWORD, service.account(EMAIL).getString("Password"));
    }

    @Test
    public void newAccountLogsIn() throws Exception {
        LoggedOutActivity activity = openForm(NEW_EMAIL);
        activity.findViewById(R.id.btn_create_account).performClick();

        // Reaching the unit list is how a created account shows it was also logged in.
        nextStartedActivity(activity, UnitListActivity.class);
        JSONObject account = service.account(NEW_EMAIL);
        assertEquals("Ann", account.getString("FirstName"));
        assertEquals(NEW_PASSWORD, account.getString("Password"));
        // The credentials manager now holds the new address, so the session belongs to the account
        // just created.
        assertEquals(NEW_EMAIL, activity.getNeeVoApplication().getCredentialsManager().getCredentials().getUsername());
    }

    /**
     * The create-account form of the login screen, filled in with this e-mail.
     */
    private static LoggedOutActivity openForm(String email) {
        LoggedOutActivity activity = launchLoggedOut().get();
        // button_create_account opens the form and btn_create_account submits it. The idle lets
        // the form appear before its fields are typed into.
        activity.findViewById(R.id.button_create_account).performClick();
        shadowOf(getMainLooper()).idle();
        type(activity, R.id.firstname_edittext, "Ann");
        type(activity, R.id.lastname_edittext, "Lee");
        type(activity, R.id.email_edittext, email);
        type(activity, R.id.confirm_email_edittext, email);
        type(activity, R.id.password_edittext, NEW_PASSWORD);
        type(activity, R.id.confirm_password_edittext, NEW_PASSWORD);
        return activity;
    }

    /**
     * Submits the form and compares the latest toast with the given string resource. The looper is
     * not idled here, so the refusal toast has to be shown during the click itself.
     */
    private static void assertRefused(LoggedOutActivity activity, int message) {
        activity.findViewById(R.id.btn_create_account).performClick();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }
}
