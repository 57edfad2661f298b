/*
 * Exercises the branded screen for unit 1003 in two ways: editing the details from the menu and
 * saving them to the test service, and calling support. The first test drives the details form and
 * reads back the saved record with service.authorization. The second delivers the permission
 * result by hand, because Robolectric records a permission request without answering it.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

public class EditBrandedUnitTest extends WebServiceTest {

    @Test
    public void detailsSaveNameAlertRangeAndSwitches() throws Exception {
        UnitBrandedActivity unit = openUnit(UnitBrandedActivity.class, "1003");
        shadowOf(unit).clickMenuItem(R.id.action_details);
        // Idling the main looper runs the work posted by the menu click, so the details views
        // exist before findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        Switch alerts = unit.findViewById(R.id.alerts_levels_switch);
        Switch fillDetection = unit.findViewById(R.id.fill_detection_switch);
        Switch dispatch = unit.findViewById(R.id.on_dispatch_switch);
        // The seed's settings for 1003: alerts at 25 and 10 %, every switch on.
        waitFor(() -> alerts.isChecked() && fillDetection.isChecked() && dispatch.isChecked());

        ((EditText) unit.findViewById(R.id.custom_name_textedit)).setText("Chalet");
        RangeSeekBar<?> range = unit.findViewById(R.id.notification_range_seek_bar);
        // The max thumb starts at the seed's first alert level, 25, which shows the range was
        // loaded before it is changed.
        assertEquals(25, range.getSelectedMaxValue().intValue());
        // NotifyAt1 takes the max thumb and NotifyAt2 the min: from 25/10 this gives 40 and 20, as
        // the assertions below check.
        range.setSelectedMaxValue(40);
        range.setSelectedMinValue(20);
        // Both switches start on, so one click each turns them off while the alerts switch stays
        // on, giving saved flags of true, false, false.
        fillDetection.performClick();
        dispatch.performClick();
        shadowOf(unit).clickMenuItem(R.id.action_save);

        // The toast marks the save's reply, and the record is read only after it, so the
        // assertions see the update.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(unit.getString(R.string.updated_unit), ShadowToast.getTextOfLatestToast());
        JSONObject saved = service.authorization("OWNR1003");
        assertEquals("Chalet", saved.getString("CustomName"));
        assertEquals(40, saved.getInt("NotifyAt1"));
        assertEquals(20, saved.getInt("NotifyAt2"));
        assertTrue(saved.getBoolean("NotifyCriticalLevels"));
        assertFalse(saved.getBoolean("NotifyFillDetection"));
        assertFalse(saved.getBoolean("NotifyDispatch"));
        // Back on the unit screen, which shows the new name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chalet", unit.getTitle().toString());
    }

    @Test
    public void callSupportAfterTheCallPermissionIsGranted() {
        UnitBrandedActivity unit = openUnit(UnitBrandedActivity.class, "1003");
        View callButton = unit.findViewById(R.id.call_service_button);
        waitFor(() -> callButton.getVisibility() == View.VISIBLE);
        callButton.performClick();

        // The click only requests CALL_PHONE; there is no call intent until the result is
        // delivered below.
        PermissionsRequest request = shadowOf(unit).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // The permission is granted in the shadow application as well, so any permission check the
        // activity makes agrees with the reported result.
        shadowOf(unit.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        unit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Once the grant arrives, the activity starts a call intent with ACTION_CALL and the
        // support number for unit 1003.
        Intent call = shadowOf(unit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550199", call.getDataString());
    }
}
