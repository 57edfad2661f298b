/*
 * Tests the unit details screen for a logged-in owner. It covers saving the name, alert range and
 * switches, showing a pressure unit's level and alerts in psi while storing the alerts as
 * percentages, and calling support once CALL_PHONE is granted. The @Before method logs in with
 * accepted terms before each test. Each test then opens a seeded unit with openUnitDetails and
 * checks the record the test service keeps.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

public class EditUnitTest extends WebServiceTest {

    @Before
    public void logInUser() {
        logInWithTermsAccepted(EMAIL, PASSWORD);
    }

    @Test
    public void nameAlertRangeAndSwitchesAreSaved() throws Exception {
        UnitActivity activity = openUnitDetails("1001");
        EditText name = activity.findViewById(R.id.custom_name_textedit);
        // Waiting for the seeded name shows the details have loaded before any field is changed.
        waitFor(() -> name.getText().toString().equals("Cottage"));
        assertEquals("52%", ((TextView) activity.findViewById(R.id.level_textview)).getText().toString());

        name.setText("Chalet");
        RangeSeekBar<?> range = activity.findViewById(R.id.notification_range_seek_bar);
        // Min 10 and max 60 are saved as NotifyAt2 and NotifyAt1, as the assertions below check.
        range.setSelectedMinValue(10);
        range.setSelectedMaxValue(60);
        ((CompoundButton) activity.findViewById(R.id.fill_detection_switch)).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Saving goes back to the unit screen, which shows the new name.
        waitFor(() -> "Chalet".equals(activity.getTitle().toString()));
        // The title wait above means the save has come back before the record is read.
        JSONObject saved = service.authorization("OWNR1001");
        assertEquals("Chalet", saved.getString("CustomName"));
        assertTrue(saved.getBoolean("NotifyCriticalLevels"));
        assertEquals(60, saved.getInt("NotifyAt1"));
        assertEquals(10, saved.getInt("NotifyAt2"));
        assertFalse(saved.getBoolean("NotifyFillDetection"));
    }

    @Test
    public void pressureAlertsAreShownInPressureAndSavedAsPercentages() throws Exception {
        UnitActivity activity = openUnitDetails("1002");
        RangeSeekBar<?> range = activity.findViewById(R.id.notification_range_seek_bar);
        // 40 % of the sensor's 0-200 psi.
        waitFor(() -> range.getSelectedMaxValue().intValue() == 80);
        assertEquals("120 psi", ((TextView) activity.findViewById(R.id.level_textview)).getText().toString());

        // A max of 100 psi on the 0-200 psi sensor should be stored as 100 / 200 = 50 %, which the
        // wait below polls the service for.
        range.setSelectedMaxValue(100);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> service.authorization("OWNR1002").optInt("NotifyAt1") == 50);
    }

    @Test
    public void supportIsCalledOnceThePermissionIsGranted() {
        UnitActivity activity = openUnitDetails("1001");
        waitFor(() -> activity.findViewById(R.id.call_service_button).isShown());
        activity.findViewById(R.id.call_service_button).performClick();
        // Request code 1 is the one the activity uses for the call permission, and the result
        // below is delivered with the same code.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant is recorded in the application as well as passed in the result, so a check by
        // the activity agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550188", call.getDataString());
    }
}
