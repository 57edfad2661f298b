/*
 * Drives the unit registration screen against the seeded web service. An accepted activation code
 * leads through a naming step and then an alerts step, and the choices made there must end up on
 * the service's record of that code. Refused codes must each raise their own toast. Each test logs
 * in with the terms accepted and builds a fresh activity before it runs.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ca.vallania.nee_vo.ui.activity.RegisterUnitActivity;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

public class RegisterUnitTest extends WebServiceTest {
    private RegisterUnitActivity activity;

    @Before
    public void openRegistration() {
        logInWithTermsAccepted(EMAIL, PASSWORD);
        activity = Robolectric.buildActivity(RegisterUnitActivity.class).setup().get();
    }

    @Test
    public void acceptedCodeIsNamedAndGivenAlerts() throws Exception {
        enterCode("NEWTANK1");
        // The update button is clicked once per step, and each wait makes sure the next step's
        // views exist before the test types into them.
        waitFor(() -> activity.findViewById(R.id.custom_name_edittext) != null);
        ((EditText) activity.findViewById(R.id.custom_name_edittext)).setText("Lake house");
        activity.findViewById(R.id.button_update_unit).performClick();

        waitFor(() -> activity.findViewById(R.id.notification_range_seek_bar) != null);
        ((CompoundButton) activity.findViewById(R.id.alerts_levels_switch)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.fill_detection_switch)).setChecked(true);
        RangeSeekBar<?> range = activity.findViewById(R.id.notification_range_seek_bar);
        range.setSelectedMinValue(20);
        range.setSelectedMaxValue(40);
        activity.findViewById(R.id.button_update_unit).performClick();

        // The activity finishing shows that the second update has gone through, so the service's
        // record is read only after that.
        waitFor(activity::isFinishing);
        JSONObject unit = service.authorization("NEWTANK1");
        assertEquals(EMAIL, unit.getString("Account"));
        assertEquals("Lake house", unit.getString("CustomName"));
        assertTrue(unit.getBoolean("NotifyCriticalLevels"));
        // NotifyAt1 must hold the upper bound of the range chosen above (40) and NotifyAt2 the
        // lower bound (20).
        assertEquals(40, unit.getInt("NotifyAt1"));
        assertEquals(20, unit.getInt("NotifyAt2"));
        assertTrue(unit.getBoolean("NotifyFillDetection"));
    }

    @Test
    public void refusedCodesShowTheirMessage() {
        assertRefused("NOSUCH99", R.string.RegisterUnitTableViewController_alert_refused_message);
        assertRefused("EXPIRED4", R.string.RegisterUnitTableViewController_alert_expired_message);
        assertRefused("USEDCODE", R.string.RegisterUnitTableViewController_alert_already_used_message);
    }

    private void assertRefused(String code, int message) {
        // Clearing the toasts of an earlier code means the wait below can only pass on this code's
        // own toast.
        ShadowToast.reset();
        enterCode(code);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private void enterCode(String code) {
        ((EditText) activity.findViewById(R.id.activation_code_edittext)).setText(code);
        activity.findViewById(R.id.button_register_unit).performClick();
    }
}
