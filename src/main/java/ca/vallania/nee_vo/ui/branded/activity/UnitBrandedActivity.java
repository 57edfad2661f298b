/*
 * A branded version of the unit detail screen. It parses the "unitInfo" intent extra, builds a
 * Skin from its "ThemeInfo" object and installs it through the base class. It then paints the
 * action bar, its stacked background and the content area with the app background colour, and
 * tints the back arrow with the skin's button colour. It hosts a UnitBrandedFragment and forwards
 * a granted call-phone permission to the fragment registered through setUnitFragment.
 */
package ca.vallania.nee_vo.ui.branded.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.services.utils.Connectivity;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.ui.branded.fragment.UnitBrandedFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitBrandedActivity extends NeeVoActivity {
    private JSONObject unitInfo;
    private JSONArray unitLevels;
    private Double currentLevel;
    private UnitBrandedFragment unitFragment;
    /**
     * Holds the skin read back from the base class after parsing; in this class it is used only to
     * colour the back arrow.
     */
    private Skin mUnitSkin;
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
    public void setUnitFragment(UnitBrandedFragment fragment) {
        this.unitFragment = fragment;
    }

    @Override
    public void setUnitSkin(Skin skin) {
        // Only passes the skin on to NeeVoActivity, which stores it for getUnitSkin.
        super.setUnitSkin(skin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        // The steps run in order, so a missing "Level" or "ThemeInfo" stops the block before
        // setUnitSkin, and the base class keeps whatever skin it already had.
        try {
            Intent intent = getIntent();
            String rawUnitInfo = intent.getStringExtra("unitInfo");
            setUnitInfo(new JSONObject(rawUnitInfo));
            setCurrentLevel(unitInfo.getDouble("Level"));
            Skin theme = new Skin();
            theme.initFromJson(unitInfo.getJSONObject("ThemeInfo"));
            setUnitSkin(theme);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mRoot = findViewById(R.id.unit_fragment_root);
        // Read after the try block, so the tint below uses whatever skin NeeVoActivity holds at
        // this point, whether or not parsing succeeded.
        mUnitSkin = super.getUnitSkin();
        /*
        adjust layout
         */
        ActionBar actionBar = getSupportActionBar();
        View content = findViewById(android.R.id.content);

        if  (actionBar != null) {
            // A single drawable with the app_background colour is reused for the action bar, the
            // stacked background and the content view, so all three match.
            ColorDrawable drawable = new ColorDrawable();
            drawable.setColor(getResources().getColor(R.color.app_background));
            actionBar.setBackgroundDrawable(drawable);
            actionBar.setStackedBackgroundDrawable(drawable);
            Drawable backArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_back);
            updateHomeIndicatorDrawable(actionBar, mUnitSkin.getButtonColor(), backArrow);
            content.setBackground(drawable);
        }
        // Set even when there is no action bar.
        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_background));


        // A recreated activity already has its fragment restored, so one is added only on a fresh
        // start.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(getRoot().getId(), new UnitBrandedFragment())
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        // The call permission request: the support call runs only with call
        // capability, a grant and a registered fragment.
        if (requestCode == UnitBrandedFragment.REQUEST_CALL_PHONE_PERMISSION) {
            if (Connectivity.doesDeviceHaveCallCapability(getActivity())) {
                // An empty grantResults array means the request was interrupted, and it counts as
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (unitFragment != null) {
                        unitFragment.callSupportPhoneNumber();
                    }
                }
            }
        }
    }

    public void updateHomeIndicatorDrawable(ActionBar actionBar, int newColor, Drawable upArrow) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same ic_action_back resource.
        upArrow.mutate();
        // SRC_ATOP keeps the arrow's shape and alpha and replaces its colour with newColor.
        upArrow.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);
    }

}
