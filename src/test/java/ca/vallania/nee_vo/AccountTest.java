/*
 * Exercises the account screen and the edit screen against the test web service. Each test logs
 * in, builds AccountActivity through a Robolectric controller, acts on its views or menu, then
 * waits for the service's stored account or its request log to change. The controller's lifecycle
 * calls matter: pausing the screen is what sends the unit-system choice, and destroying it inside
 * answerAfter covers a deletion answer handled after the screen is gone. The edit screen is built
 * from the intent the account screen started, and its result is handed back with receiveResult.
 */
package ca.vallania.nee_vo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import ca.vallania.nee_vo.ui.activity.AccountActivity;
import ca.vallania.nee_vo.ui.activity.EditAccountActivity;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

/**
 * The account screen and the edit screen of the account details.
 */
public class AccountTest extends WebServiceTest {

    @Test
    public void detailsComeFromTheServiceAndTheUnitSystemIsSavedThere() throws Exception {
        ActivityController<AccountActivity> controller = openAccount();
        AccountActivity activity = controller.get();
        // The details load asynchronously, so the test waits for a filled phone field before
        // reading any of them.
        waitFor(() -> text(activity, R.id.phone_show_account_textview).length() > 0);
        JSONObject user = service.account(EMAIL);
        assertEquals(user.getString("FirstName"), text(activity, R.id.firstname_show_account_textview));
        assertEquals(user.getString("LastName"), text(activity, R.id.lastname_show_account_textview));
        assertEquals(user.getString("Address"), text(activity, R.id.address1_show_account_textview));
        assertEquals(user.getString("Address2"), text(activity, R.id.address2_show_account_textview));
        assertEquals(user.getString("PhoneNumber"), text(activity, R.id.phone_show_account_textview));

        // The seed account is metric; the choice is saved when the screen is left.
        assertEquals(R.id.radio_btn_metric, checkedUnitSystem(activity));
        // Switching to US units should store MeasurementSystem 1 on the service. The edit test
        // shows that 0 is kept for metric.
        activity.findViewById(R.id.radio_btn_us).performClick();
        // Pausing is the step that leaves the screen and triggers the save. Without it the service
        // would stay metric.
        controller.pause();
        // optInt gives 0 when the key is absent, so a missing value reads as metric and keeps the
        // wait going.
        waitFor(() -> service.account(EMAIL).optInt("MeasurementSystem") == 1);
    }

    @Test
    public void logOutForgetsTheAccountSoTheNextOneSeesItsOwnUnitSystem() throws Exception {
        AccountActivity activity = openAccount().get();
        assertEquals(R.id.radio_btn_metric, checkedUnitSystem(activity));
        activity.findViewById(R.id.button_logout).performClick();

        nextStartedActivity(activity, LoggedOutActivity.class);
        assertTrue(activity.isFinishing());
        // False means no credentials remain stored for a later launch.
        assertFalse(activity.getNeeVoApplication().getCredentialsManager().loadStoredCredentials());
        assertFalse(activity.getNeeVoApplication().isAuthenticated());

        // The second seed account uses US units.
        LoggedOutActivity loggedOut = launchLoggedOut().get();
        typeLogin(loggedOut, "friend@example.com", "Friend123");
        nextStartedActivity(loggedOut, UnitListActivity.class);
        // The terms are accepted through the application so that showUnitList can open the list
        // for this account.
        activity.getNeeVoApplication().onAcceptTermOfUse();
        ListView list = showUnitList().findViewById(android.R.id.list);
        TextView volume = list.getAdapter().getView(0, null, list).findViewById(R.id.text3);
        waitFor(() -> volume.length() > 0);
        // The volume is shown in gallons. This proves the list used the second account's US
        // setting, not the metric one left by the first account.
        assertEquals("137 gal. of Propane", volume.getText().toString());

        // A new account screen for the second account. Its checked radio must come from that
        // account, not from state kept for the first one.
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        assertEquals(R.id.radio_btn_us, checkedUnitSystem(account.get()));
        account.pause();
        // MeasurementSystem is already 1 for this account, so waiting on the value proves nothing.
        // The test waits for the UpdateUser request instead, which shows that the pause sent the
        // setting.
        waitFor(() -> service.requests().contains("/neevoapp/v1/DataService.svc/UpdateUser"));
        assertEquals(1, service.account("friend@example.com").getInt("MeasurementSystem"));
    }

    @Test
    public void deletedAccountIsGoneFromTheService() {
        AccountActivity activity = openAccount().get();
        activity.findViewById(R.id.button_delete_account).performClick();
        // The latest dialog is the deletion confirmation, and its positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        nextStartedActivity(activity, LoggedOutActivity.class);
        // account returns null once the service no longer holds the address.
        assertNull(service.account(EMAIL));
        assertFalse(activity.getNeeVoApplication().getCredentialsManager().loadStoredCredentials());
    }

    @Test
    public void deletionAnsweredAfterTheScreenWasLeftStillForgetsTheAccount() {
        ActivityController<AccountActivity> controller = openAccount();
        // The deletion, its confirmation and the destruction of the screen all run inside
        // answerAfter. The checks that follow show the account is still deleted and forgotten even
        // though the activity was destroyed first.
        answerAfter(() -> {
            controller.get().findViewById(R.id.button_delete_account).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            controller.pause().stop().destroy();
        });
        assertNull(service.account(EMAIL));
        assertFalse(controller.get().getNeeVoApplication().getCredentialsManager().loadStoredCredentials());
    }

    @Test
    public void editedDetailsReachTheServiceAndTheHiddenSelectorPicksTheWebSite() throws Exception {
        AccountActivity account = openAccount().get();
        // The edit menu item starts EditAccountActivity. That intent is reused to build the edit
        // screen twice.
        shadowOf(account).clickMenuItem(R.id.action_edit);
        Intent intent = nextStartedActivity(account, EditAccountActivity.class);

        EditAccountActivity edit = openEdit(intent);
        assertFalse(edit.findViewById(R.id.linear_layout_test_options).isShown());
        type(edit, R.id.firstname_edittext, "Ann");
        // This exact second address line is the marker that shows the test options the next time
        // the screen opens. It is also saved to the service as an ordinary address.
        type(edit, R.id.address2_edittext, "$TestOptions$");
        edit.findViewById(R.id.btn_save_changes).performClick();
        waitFor(edit::isFinishing);
        JSONObject user = service.account(EMAIL);
        assertEquals("Ann", user.getString("FirstName"));
        assertEquals("$TestOptions$", user.getString("Address2"));
        // Saving the edited details leaves the metric setting (0) unchanged.
        assertEquals(0, user.getInt("MeasurementSystem"));
        // The edit screen's result code and intent are passed to the account screen by hand. The
        // first name then shows the new value without a reload.
        shadowOf(account).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Ann", text(account, R.id.firstname_show_account_textview));

        // That second address line shows the web-site selector; "02" is the fallback URL alone.
        edit = openEdit(intent);
        assertTrue(edit.findViewById(R.id.linear_layout_test_options).isShown());
        ((Spinner) edit.findViewById(R.id.spinner_website_to_use)).setSelection(2);
        edit.findViewById(R.id.btn_save_changes).performClick();
        waitFor(edit::isFinishing);
        assertEquals(2, edit.getNeeVoApplication().getWebsiteToUse());
        assertTrue(service.requests().contains("/v1.5/DataService.svc/UpdateUser"));
    }

    @Test
    public void detailsArriveWhenTheNetworkComesBackWithinTheRetryDelay() {
        logIn();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the edit screen starts offline and its first request for details
        // cannot go out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is restored and the main looper is advanced by three seconds, which covers
        // the retry delay. The retried request then fills the phone field.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> text(edit, R.id.phone_edittext).length() > 0);
    }

    @Test
    public void detailsEditedWhileTheyAreStillComingShow() {
        logIn();
        answerAfter(() -> {
            AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
            shadowOf(account).clickMenuItem(R.id.action_edit);
            // These extras carry the edited details in the keys the account screen reads from the
            // edit result.
            Intent edited = new Intent().putExtra("firstname", "Ann").putExtra("lastname", "Lee")
                    .putExtra("phone", "555-0101").putExtra("address1", "1 Main St").putExtra("address2", "");
            // The intent the account screen started is returned with RESULT_OK. As the test name
            // says, this happens while the service's details are still coming, and the edited name
            // must still show.
            shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), Activity.RESULT_OK, edited);
            assertEquals("Ann", text(account, R.id.firstname_show_account_textview));
        });
    }

    /**
     * Returns the controller rather than the activity, so tests can pause or destroy the screen.
     */
    private static ActivityController<AccountActivity> openAccount() {
        logIn();
        return Robolectric.buildActivity(AccountActivity.class).setup();
    }

    /**
     * Waits for the phone field, which these tests use as the sign that the details have loaded.
     */
    private static EditAccountActivity openEdit(Intent intent) {
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, intent).setup().get();
        waitFor(() -> text(edit, R.id.phone_edittext).length() > 0);
        return edit;
    }

    /**
     * RadioGroup reports -1 when no button is checked, so this waits until the screen has applied
     * the account's unit system.
     */
    private static int checkedUnitSystem(Activity activity) {
        RadioGroup systems = activity.findViewById(R.id.unit_systems);
        waitFor(() -> systems.getCheckedRadioButtonId() != -1);
        return systems.getCheckedRadioButtonId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
