/*
 * Exercises the unit list against the seeded service. The seed account's four units show their
 * name, level and content, a click opens the unit screen with the unit's JSON in the Intent, and
 * the menu opens the account screen. A new account with no units is sent to registration and gets
 * a help popup that blurs the list. An account with one registered unit goes straight to that
 * unit. New accounts and registrations go through the app's own WebProxy, and call blocks until
 * the callback answers, turning any HTTP error into a failure.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.queries.AccountQuery;
import ca.vallania.nee_vo.services.queries.RegisterPropaneDeviceRequestQuery;
import ca.vallania.nee_vo.ui.activity.AccountActivity;
import ca.vallania.nee_vo.ui.activity.RegisterUnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

public class UnitListTest extends WebServiceTest {

    @Test
    public void unitsShowTheirLevelAndVolumeOrPressureAndOpenOnClick() throws Exception {
        logInWithTermsAccepted(EMAIL, PASSWORD);
        UnitListActivity activity = showUnitList();
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Four units and the footer row.
        assertEquals(5, adapter.getCount());

        View cottage = adapter.getView(0, null, list);
        View workshop = adapter.getView(1, null, list);
        // The rows are read only once the third text is filled in, because it can still be empty
        // when the row is first built.
        waitFor(() -> text(cottage, R.id.text3).length() > 0);
        assertEquals("Cottage", text(cottage, R.id.text1));
        // The cottage reads as a percentage with a volume in litres, while the workshop's second
        // text is the PSI unit and its third a pressure, so both ways of showing a unit are
        // covered.
        assertEquals("52%", text(cottage, R.id.text2));
        assertEquals("520 L of Propane", text(cottage, R.id.text3));
        assertEquals("Workshop", text(workshop, R.id.text1));
        assertEquals("PSI", text(workshop, R.id.text2));
        assertEquals("120 psi of Nitrogen", text(workshop, R.id.text3));

        workshop.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitActivity.class.getName(), opened.getComponent().getClassName());
        // The clicked row's unit travels as a JSON string in the unitInfo extra; the second row is
        // unit 1002.
        assertEquals("1002", new JSONObject(opened.getStringExtra("unitInfo")).getString("Id"));

        shadowOf(activity).clickMenuItem(R.id.action_open_account);
        assertEquals(AccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutUnitsRegistrationOpensAndHelpPopsUp() {
        createAccount("new@example.com");
        logInWithTermsAccepted("new@example.com", "NewPass1");
        UnitListActivity activity = showUnitList();
        // Idling 200 ms lets work posted by the empty list run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(RegisterUnitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The blur layer follows the popup: it is visible while the popup shows and gone once the
        // popup's close button is pressed.
        View blur = activity.findViewById(R.id.blurLayout);
        activity.findViewById(R.id.unit_list_help_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, blur.getVisibility());
        popup.getContentView().findViewById(R.id.popup_btn_close).performClick();
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, blur.getVisibility());
    }

    @Test
    public void theOnlyUnitOpensByItself() throws Exception {
        createAccount("new@example.com");
        logInWithTermsAccepted("new@example.com", "NewPass1");
        RegisterPropaneDeviceRequestQuery query = new RegisterPropaneDeviceRequestQuery();
        query.setAuthorizationCode("NEWTANK1");
        // Registering NEWTANK1 to the new account leaves it with exactly one unit, 1005, which the
        // list must then open without any click.
        call(callback -> new WebProxy(RuntimeEnvironment.getApplication(), null).registerPropaneDevice(query, callback));

        UnitListActivity activity = showUnitList();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1005", new JSONObject(opened.getStringExtra("unitInfo")).getString("Id"));
    }

    private void createAccount(String email) {
        AccountQuery query = new AccountQuery();
        query.setEmail(email);
        query.setPassword("NewPass1");
        call(callback -> new WebProxy(RuntimeEnvironment.getApplication(), null).createAccount(query, callback));
    }

    /**
     * Declares a sending step that may throw a checked exception, so the lambdas below can call
     * WebProxy methods directly.
     */
    private interface Call {
        void send(ICallback callback) throws Exception;
    }

    /**
     * Sends a call through the app's WebProxy and waits for its answer.
     */
    private static void call(Call call) {
        // The flag is a one-element array because the anonymous callback can capture only
        // effectively final locals; the callback sets it and waitFor reads it.
        boolean[] done = new boolean[1];
        try {
            call.send(new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    done[0] = true;
                }

                @Override
                public void onError(int responseCode) {
                    // An error answer becomes an AssertionError that carries the HTTP status code.
                    throw new AssertionError("HTTP " + responseCode);
                }
            });
        } catch (Exception e) {
            // Checked exceptions from sending are rethrown as assertion failures, so the helper
            // needs no throws clause.
            throw new AssertionError(e);
        }
        // Only a successful result ends the wait; if none arrives, waitFor fails after its
        // ten-second limit.
        waitFor(() -> done[0]);
    }

    /**
     * Reads the text of one TextView inside a row view as a plain String.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
