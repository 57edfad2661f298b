/*
 * Shows one unit's details by parsing the JSON string passed in the "unitInfo" intent extra. The
 * parsed object and its level are kept in fields that the hosted fragments read through the
 * getters and setters. A UnitFragment is added as the starting content. An EditUnitFragment
 * registers itself through setEditUnitFragment, because the result of the call-phone permission
 * request arrives at this activity and must be passed on to that fragment.
 */
package ca.vallania.nee_vo.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.utils.Connectivity;
import ca.vallania.nee_vo.ui.fragment.EditUnitFragment;
import ca.vallania.nee_vo.ui.fragment.UnitFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitActivity extends NeeVoActivity {
    private JSONObject unitInfo;
    private JSONArray unitLevels;
    /**
     * Boxed, so it stays null when parsing stops before "Level" is read.
     */
    private Double currentLevel;
    /**
     * Stays null until setEditUnitFragment is called, and while it is null a granted permission
     * places no call.
     */
    private EditUnitFragment editUnitFragment;
    public JSONObject getUnitInfo() {
        return unitInfo;
    }

    public void setUnitInfo(JSONObject unitInfo) {
        this.unitInfo = unitInfo;
    }

    public JSONArray getUnitLevels() {
        return unitLevels;
    }

    public void setUnitLevels(JSONArray unitLevels) {
        this.unitLevels = unitLevels;
    }

    public Double getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(Double currentLevel) {
        this.currentLevel = currentLevel;
    }
    public void setEditUnitFragment(EditUnitFragment editUnitFragment) {
        this.editUnitFragment = editUnitFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        // A JSONException is only printed and the screen still opens. For example, valid JSON
        // without a numeric "Level" sets unitInfo but leaves currentLevel null.
        try {
            Intent intent = getIntent();
            String rawUnitInfo = intent.getStringExtra("unitInfo");
            setUnitInfo(new JSONObject(rawUnitInfo));
            setCurrentLevel(unitInfo.getDouble("Level"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must be set before addDefaultFragment, which uses getRoot().getId() as the container id.
        mRoot = findViewById(R.id.unit_fragment_root);

        // A recreated activity already has its fragment restored, so one is added only on a fresh
        // start.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(getRoot().getId(), new UnitFragment())
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        // The call permission request: the call is placed only if the device can
        // call, the first permission was granted and an edit fragment has registered itself.
        if (requestCode == EditUnitFragment.REQUEST_CALL_PHONE_PERMISSION) {
            if (Connectivity.doesDeviceHaveCallCapability(getActivity())) {
                // An empty grantResults array means the request was interrupted, and it is treated
                // the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (editUnitFragment != null) {
                        editUnitFragment.callSupportPhoneNumber();
                    }
                }
            }
        }
    }

}
