/*
 * Tests the password flows against the test service: requesting a temporary password, the forced
 * change it triggers at login, and a change from the account screen. askForTemporaryPassword opens
 * the forgot form and submits an email. changeTemporaryPassword fills and submits the change
 * screen built from a given intent, then returns it once it finishes. The login and change screens
 * are separate activities, so the tests hand the change screen's result back to the login screen
 * themselves. They do this with receiveResult or onActivityResult, including after the login
 * screen is recreated and after the change screen is destroyed while waiting for the answer.
 */
package ca.vallania.nee_vo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ca.vallania.nee_vo.security.CredentialsManager;
import ca.vallania.nee_vo.ui.activity.AccountActivity;
import ca.vallania.nee_vo.ui.activity.EditPasswordActivity;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

/**
 * Forgot password, the forced change after a temporary password and the password change.
 */
public class PasswordTest extends WebServiceTest {
    /**
     * The password every change test sets; the service's account record and the stored credentials
     * are checked for it afterwards.
     */
    private static final String NEW_PASSWORD = "Changed456";

    @Test
    public void temporaryPasswordMustBeChangedBeforeTheLoginGoesOn() throws Exception {
        ActivityController<LoggedOutActivity> controller = launchLoggedOut();
        LoggedOutActivity activity = controller.get();
        askForTemporaryPassword(activity, EMAIL);
        waitForToast(R.string.sent_password);
        // The service keeps the password it sent, so the test can log in with it.
        String temporary = service.lastTemporaryPassword();

        // Back on the login form, the temporary password opens the forced change.
        typeLogin(activity, EMAIL, temporary);
        Intent change = nextStartedActivity(activity, EditPasswordActivity.class);
        // The extra marks this start of the change screen as the forced change that follows a
        // temporary password.
        assertTrue(change.getBooleanExtra("forgot-password", false));
        // The login screen is paused and stopped as it would be behind the change screen, so the
        // later restart and resume replay a real return to it.
        controller.pause().stop();

        EditPasswordActivity edit = changeTemporaryPassword(change);
        // The new password is already stored at the service before the login screen receives the
        // result.
        assertEquals(NEW_PASSWORD, service.account(EMAIL).getString("Password"));

        // The login is retried with the new password once the change screen hands it back.
        controller.restart();
        // The result is delivered between restart and resume, the order in which Android hands a
        // result back before the activity resumes.
        shadowOf(activity).receiveResult(change, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.resume();
        // The login only goes on to the unit list once the change result has been received.
        nextStartedActivity(activity, UnitListActivity.class);
    }

    @Test
    public void theLoginGoesOnInALoginScreenRecreatedDuringTheChange() {
        ActivityController<LoggedOutActivity> controller = launchLoggedOut();
        askForTemporaryPassword(controller.get(), EMAIL);
        waitForToast(R.string.sent_password);
        typeLogin(controller.get(), EMAIL, service.lastTemporaryPassword());
        EditPasswordActivity edit = changeTemporaryPassword(nextStartedActivity(controller.get(), EditPasswordActivity.class));

        // recreate destroys the login screen and builds a new instance, and that new instance must
        // still carry the login on.
        LoggedOutActivity recreated = controller.recreate().get();
        // onActivityResult is called directly with request code 2, the code this test expects the
        // login screen to use for the forced change.
        recreated.onActivityResult(2, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        nextStartedActivity(recreated, UnitListActivity.class);
    }

    @Test
    public void unknownAccountIsToldSo() {
        LoggedOutActivity activity = launchLoggedOut().get();
        askForTemporaryPassword(activity, "nobody@example.com");

        waitForToast(R.string.sent_password_account_error);
        // After the error, the forgot button must be enabled again so that another email can be
        // sent.
        assertTrue(activity.findViewById(R.id.button_forgot_password).isEnabled());
        // No temporary password is recorded for an unknown account.
        assertNull(service.lastTemporaryPassword());
    }

    @Test
    public void passwordChangeNeedsTheRightOldPassword() throws Exception {
        logIn();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.button_change_password).performClick();
        Intent intent = nextStartedActivity(account, EditPasswordActivity.class);
        // Robolectric does not launch started activities, so the change screen is built from the
        // intent the account screen started.
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class, intent).setup().get();
        type(edit, R.id.new_password_edittext, NEW_PASSWORD);
        type(edit, R.id.new_password_confirm_edittext, NEW_PASSWORD);

        // The wrong old password is typed last, so it is the only thing that differs between the
        // two attempts.
        type(edit, R.id.old_password_edittext, "wrong");
        edit.findViewById(R.id.button_change_password).performClick();
        waitForToast(R.string.change_password_bad_password);
        // A refused change leaves the password at the service as it was.
        assertEquals(PASSWORD, service.account(EMAIL).getString("Password"));

        type(edit, R.id.old_password_edittext, PASSWORD);
        edit.findViewById(R.id.button_change_password).performClick();
        waitFor(edit::isFinishing);
        assertEquals(NEW_PASSWORD, service.account(EMAIL).getString("Password"));
        // After a successful change, the stored credentials hold the new password, so later
        // automatic logins use it.
        CredentialsManager credentials = edit.getNeeVoApplication().getCredentialsManager();
        assertTrue(credentials.loadStoredCredentials());
        assertEquals(NEW_PASSWORD, credentials.getCredentials().getPassword());
    }

    @Test
    public void passwordChangeAnsweredAfterTheScreenWasLeftIsStillRecorded() throws Exception {
        logIn();
        ActivityController<EditPasswordActivity> controller = Robolectric.buildActivity(EditPasswordActivity.class).setup();
        EditPasswordActivity edit = controller.get();
        type(edit, R.id.old_password_edittext, PASSWORD);
        type(edit, R.id.new_password_edittext, NEW_PASSWORD);
        type(edit, R.id.new_password_confirm_edittext, NEW_PASSWORD);
        // As the test name says, the service's answer comes after this block, in which the screen
        // is left and destroyed; the new password must still be recorded.
        answerAfter(() -> {
            edit.findViewById(R.id.button_change_password).performClick();
            controller.pause().stop().destroy();
        });
        assertEquals(NEW_PASSWORD, service.account(EMAIL).getString("Password"));
        // The app still records it for the next launch.
        CredentialsManager credentials = edit.getNeeVoApplication().getCredentialsManager();
        assertTrue(credentials.loadStoredCredentials());
        assertEquals(NEW_PASSWORD, credentials.getCredentials().getPassword());
    }

    /**
     * Fills only the two new-password fields and waits for the screen to finish, which the callers
     * take as the change having been accepted.
     */
    private static EditPasswordActivity changeTemporaryPassword(Intent change) {
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class, change).setup().get();
        type(edit, R.id.new_password_edittext, NEW_PASSWORD);
        type(edit, R.id.new_password_confirm_edittext, NEW_PASSWORD);
        edit.findViewById(R.id.button_change_password).performClick();
        waitFor(edit::isFinishing);
        return edit;
    }

    private static void askForTemporaryPassword(LoggedOutActivity activity, String email) {
        // The first click shows the email field, idling lets it appear before typing, and the
        // second click submits the request.
        activity.findViewById(R.id.button_forgot_password).performClick();
        shadowOf(getMainLooper()).idle();
        type(activity, R.id.forgotpass_email_edittext, email);
        activity.findViewById(R.id.button_forgot_password).performClick();
    }
}
