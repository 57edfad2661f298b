/*
 * Shows one unit's details and lets the user edit its custom name and alert settings, taking the
 * unit from the hosting UnitBrandedActivity and the live settings from the web proxy. onCreateView
 * binds the views and calls getUnitInfo, which sets unitId, mPrimaryValueType, mDisplayUnit and
 * the level bounds. Both loadUnitDetails (run on every resume) and saveUnitDetails (run from the
 * save menu item) read those fields, so getUnitInfo has to run first. For pressure units the
 * server's thresholds are percentages: loading maps them onto the sensor range, and saving maps
 * them back. A successful save writes the new values into the activity's cached unit info and goes
 * back.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.enums.PrimaryValueType;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.services.queries.UpdatePropaneDeviceRequestQuery;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the checked-change listener of the three switches and as the range bar's
 * listener, so a toggle re-tints the switch and a drag rewrites the alert summary text.
 */
public class EditUnitBrandedFragment extends NeeVoBrandedFragment implements CompoundButton.OnCheckedChangeListener, RangeSeekBar.OnRangeSeekBarChangeListener {

    /**
     * Stays null if the activity has no unit info or the Id read throws, and is then passed as is
     * to both the details and update calls.
     */
    private String unitId = null;
    private EditText customNameTextView;
    private Switch alertsSwitch;
    private Switch fillDetectionSwitch;
    private Switch notifyDispatchSwitch;
    private TextView notifyDispatchTextView;
    private Button buttonCallService;
    private Button buttonRequestFill;
    private TextView alertsLevelsTextView;
    private TextView capacityTextView;
    private TextView levelTextView;
    private TextView productTextView;
    private TextView serialNumberTextView;
    private RangeSeekBar notificationRangeSeekBar;
    private UnitMeasurementSystemHelper unitSystem;
    /**
     * Only PrimaryValueType.Pressure is tested; any other value takes the percentage path.
     */
    private int mPrimaryValueType;
    /**
     * For pressure units this becomes a space plus the unit symbol, so a level shows as "42 kPa"
     * while a percentage unit shows "42%".
     */
    private String mDisplayUnit = "%";
    /**
     * minLevel and maxLevel are the bounds of the range bar: 5 to 95 for percentage units, or the
     * sensor range from the unit info for pressure units (0 when a key is absent).
     */
    private int minLevel = 5;
    private int maxLevel = 95;

    public EditUnitBrandedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_unit, container, false);

        serialNumberTextView = view.findViewById(R.id.serial_number_textview);
        capacityTextView = view.findViewById(R.id.capacity_textview);
        levelTextView = view.findViewById(R.id.level_textview);
        productTextView = view.findViewById(R.id.product_textview);
        customNameTextView = view.findViewById(R.id.custom_name_textedit);
        alertsSwitch = view.findViewById(R.id.alerts_levels_switch);
        alertsLevelsTextView = view.findViewById(R.id.alerts_levels_textview);
        notificationRangeSeekBar = view.findViewById(R.id.notification_range_seek_bar);
        fillDetectionSwitch = view.findViewById(R.id.fill_detection_switch);
        notifyDispatchTextView = view.findViewById(R.id.notify_when_dispatched_text);
        notifyDispatchSwitch = view.findViewById(R.id.on_dispatch_switch);
        Button viewAuthorizedUsersButton = view.findViewById(R.id.view_authorized_users_button);
        Button  deleteUnitButton = view.findViewById(R.id.remove_unit_button);
        buttonCallService = view.findViewById(R.id.call_service_button);
        buttonRequestFill = view.findViewById(R.id.request_fill_button);

        this.unitSystem = new UnitMeasurementSystemHelper();

        // Nothing else in this class makes these two buttons visible again.
        buttonCallService.setVisibility(View.GONE);
        buttonRequestFill.setVisibility(View.GONE);

        viewAuthorizedUsersButton.setOnClickListener(
            v -> {
                final AuthorizationListBrandedFragment fragment = new AuthorizationListBrandedFragment();
                getNeeVoActivity().navigateTo(fragment, "AuthorizationListBrandedFragment");
            }
        );

        deleteUnitButton.setOnClickListener(
            v -> {
                final DeleteUnitBrandedFragment fragment = new DeleteUnitBrandedFragment();
                getNeeVoActivity().navigateTo(fragment, "DeleteUnitFragment");
            }
        );

        alertsSwitch.setOnCheckedChangeListener(this);
        fillDetectionSwitch.setOnCheckedChangeListener(this);
        notifyDispatchSwitch.setOnCheckedChangeListener(this);
        // Asks the bar to report values during a drag as well, so the summary text follows the
        // thumbs as they move.
        this.notificationRangeSeekBar.setNotifyWhileDragging(true);
        this.notificationRangeSeekBar.setOnRangeSeekBarChangeListener(this);

        // Only stored here; the base class's onResume puts it in the action bar.
        this.setActivityTitle(getResources().getString(R.string.title_unit_detail));

        // Has to run before onResume's loadUnitDetails, which needs unitId and the level bounds
        // this sets.
        this.getUnitInfo();

        ActionBar ab = this.getUnitActivity().getSupportActionBar();
        final Drawable upArrow = ContextCompat.getDrawable(getUnitActivity().getApplicationContext(), R.drawable.ic_action_back);
        // Tints the back arrow with the unit skin's button colour so it matches the menu items.
        this.getUnitActivity().updateHomeIndicatorDrawable(ab, getUnitActivity().getUnitSkin().getButtonColor(), upArrow);
        // Without this, onCreateOptionsMenu is never called and the save action does not appear.
        setHasOptionsMenu(true);

        return view;
    }

    public void onResume() {
        // First fills the summary from the bar's current selection. The asynchronous load started
        // next overwrites it when its callback runs, and super.onResume then applies the title.
        this.refreshAlertsValues();
        this.loadUnitDetails();

        super.onResume();
    }

    /**
     * Also fires when loadUnitDetails calls setChecked, but only if the state actually changes,
     * which is why loadUnitDetails also calls updateWidgetsColors itself. Visibility is recomputed
     * from alertsSwitch whichever switch changed.
     */
    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        this.updateWidgetsColors((Switch) buttonView,isChecked);
        this.refreshLevelsControlVisibility();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden summary and bar take no layout space while level
     * alerts are off.
     */
    private void refreshLevelsControlVisibility() {
        if (alertsSwitch.isChecked()) {
            alertsLevelsTextView.setVisibility(View.VISIBLE);
            notificationRangeSeekBar.setVisibility(View.VISIBLE);
        } else {
            alertsLevelsTextView.setVisibility(View.GONE);
            notificationRangeSeekBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_simple_save, menu);
        // Tints the save item with the skin colour, as an icon tint or, if it has no icon, as a
        // title colour.
        super.updateMenuColors(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save returns true to consume the event; every other item, including home, goes to the
        // superclass.
        if (id == R.id.action_save) {
            this.saveUnitDetails();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private UnitBrandedActivity getUnitActivity() {
        // Assumes the host is a UnitBrandedActivity; any other host throws ClassCastException
        // here.
        return (UnitBrandedActivity) this.getNeeVoActivity();
    }

    private void getUnitInfo() {
         // Reads the activity's cached unit JSON. If it is null the method returns early, and the
         // defaults set on the fields stay in place.
         JSONObject unitInfo = null;

        try {
            unitInfo = this.getUnitActivity().getUnitInfo();

            if (unitInfo == null) {
                 return;
            }

            // getString throws when "Id" is absent; the catch below then skips the remaining reads
            // as well.
            this.unitId = unitInfo.getString("Id");
            this.mPrimaryValueType = unitInfo.optInt("TankPrimaryValueType", PrimaryValueType.Percentage.getValue());

            // Example: with SensorMinLevel 0, SensorMaxLevel 700 and symbol kPa, the bar spans 0
            // to 700 and values show as " kPa".
            if (this.mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
                this.mDisplayUnit = " " + unitInfo.optString("TankPressureDisplayUnitSymbol", "kPa");
                this.minLevel = unitInfo.optInt("SensorMinLevel", 0);
                this.maxLevel = unitInfo.optInt("SensorMaxLevel", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadUnitDetails() {
        final WebProxy webProxy = new WebProxy(this.getNeeVoActivity());

        try {
            // The callback runs later. By then the user may have left, which the null-activity
            // checks handle.
            webProxy.getPropaneDeviceDetails(this.unitId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // Prevent app from crashing if user leaves activity before callback is finished
                    if (getActivity() == null) return;
                    double notifyAt1 = EditUnitBrandedFragment.this.maxLevel;
                    double notifyAt2 = EditUnitBrandedFragment.this.minLevel;
                    // A step of 1 lets the percentage bar move in whole percent; pressure units
                    // recompute it below.
                    double step = 1;

                    try {
                        // Capacity comes from the response and falls back to 0, which shows as
                        // "---".
                        double tankCapacity = response.getJSONObject().optDouble("TankCapacity", 0);
                        // Serial number, name and level come from the activity's cached info, not
                        // the response. A missing key throws and aborts every view update after
                        // it.
                        double serialNumber = EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().getDouble("SerialNumber");
                        String customName = EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().getString("CustomName");
                        double level = EditUnitBrandedFragment.this.getUnitActivity().getCurrentLevel();

                        // Without a threshold the bar's end is used. A pressure unit's thresholds
                        // are percentages, mapped onto the sensor range below, so its ends are 100 and 0.
                        notifyAt1 = response.getJSONObject().optDouble("NotifyAt1", mPrimaryValueType == PrimaryValueType.Pressure.getValue() ? 100 : EditUnitBrandedFragment.this.maxLevel);
                        notifyAt2 = response.getJSONObject().optDouble("NotifyAt2", mPrimaryValueType == PrimaryValueType.Pressure.getValue() ? 0 : EditUnitBrandedFragment.this.minLevel);
                        // These flags are read with getBoolean, so a response missing any of them
                        // leaves the switches and bar unchanged.
                        boolean notifyCriticalLevels = response.getJSONObject().getBoolean("NotifyCriticalLevels");
                        boolean notifyFillDetection = response.getJSONObject().getBoolean("NotifyFillDetection");
                        boolean isNotifyWhenDispatchVisible = response.getJSONObject().getBoolean("NotifyDispatchEnabled");
                        boolean notifyWhenDispatch = response.getJSONObject().getBoolean("NotifyDispatch");
                        String product = EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().getString("Product");

                        if (tankCapacity > 0) {
                            // The measurement system arrives through an observable, so the
                            // capacity text is set on the main thread once it emits. Casting to
                            // long truncates, so 499.9 shows as 499.
                            unitSystem.getUnitSystem(getNeeVoActivity())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(unitSystem -> capacityTextView.setText(EditUnitBrandedFragment.this.unitSystem.getMeasurementValueTextDisplay(unitSystem, (long) tankCapacity)));
                        } else {
                            capacityTextView.setText("---");
                        }

                        // "%.0f" prints the serial number as a plain integer; otherwise a large
                        // double such as 1.2345678E7 would print in exponent form.
                        serialNumberTextView.setText(String.format(Locale.getDefault(), "%.0f", serialNumber));
                        productTextView.setText(product);
                        // saveUnitDetails stores an empty name as the text "null", so that text is
                        // treated the same as a real null.
                        if (customName != null && !customName.equals("null")) {
                            customNameTextView.setText(customName);
                        } else {
                            customNameTextView.setText("");
                        }

                        if (EditUnitBrandedFragment.this.mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
                            // Gives about 100 steps across the sensor range with a minimum of 1: a
                            // 0 to 700 range gets step 7, and a 0 to 50 range gets step 1.
                            step = Math.max((EditUnitBrandedFragment.this.maxLevel - EditUnitBrandedFragment.this.minLevel) / 100.0 , 1.0);
                            // Maps a percentage onto the sensor range. On 100 to 300, a NotifyAt1
                            // of 80 becomes 80 × 200 / 100 + 100 = 260, and a NotifyAt2 of 20
                            // becomes 140.
                            notifyAt1 = Math.round(notifyAt1 * (EditUnitBrandedFragment.this.maxLevel - EditUnitBrandedFragment.this.minLevel) / 100.0 + EditUnitBrandedFragment.this.minLevel);
                            notifyAt2 = Math.round(notifyAt2 * (EditUnitBrandedFragment.this.maxLevel - EditUnitBrandedFragment.this.minLevel) / 100.0 + EditUnitBrandedFragment.this.minLevel);
                            // Pressure units show the last pressure reading instead of the
                            // activity's current level.
                            level = EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().optDouble("TankLastPressure", 0);
                        }

                        // The level is rounded with no decimals, so 42.6 with "%" shows "43%".
                        levelTextView.setText(String.format(Locale.getDefault(), "%.0f%s", level, EditUnitBrandedFragment.this.mDisplayUnit));
                        alertsSwitch.setChecked(notifyCriticalLevels);
                        updateWidgetsColors(alertsSwitch, notifyCriticalLevels);

                        notificationRangeSeekBar.setRangeValues(Integer.valueOf(minLevel), Integer.valueOf(maxLevel), step);
                        notificationRangeSeekBar.setDisplayUnit(mDisplayUnit);
                        // The upper thumb is NotifyAt1 and the lower thumb is NotifyAt2;
                        // saveUnitDetails reads them back in the same pairing.
                        notificationRangeSeekBar.setSelectedMaxValue(notifyAt1);
                        notificationRangeSeekBar.setSelectedMinValue(notifyAt2);

                        // The dispatch row is shown only when the server enables it. The switch is
                        // still set below even when hidden, so a save sends back the server's own
                        // value.
                        if (isNotifyWhenDispatchVisible) {
                            notifyDispatchTextView.setVisibility(View.VISIBLE);
                            notifyDispatchSwitch.setVisibility(View.VISIBLE);
                        } else {
                            notifyDispatchTextView.setVisibility(View.GONE);
                            notifyDispatchSwitch.setVisibility(View.GONE);
                        }
                        notifyDispatchSwitch.setChecked(notifyWhenDispatch);
                        updateWidgetsColors(notifyDispatchSwitch, notifyWhenDispatch);
                        fillDetectionSwitch.setChecked(notifyFillDetection);
                        updateWidgetsColors(fillDetectionSwitch, notifyFillDetection);

                        // Runs after the bar and alertsSwitch have their new values, so the
                        // summary and the visibility match the loaded settings.
                        refreshAlertsValues();
                        refreshLevelsControlVisibility();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code) {
                    // Prevent app from crashing if user leaves activity before callback is finished
                    if (getActivity() == null) return;
                    // On failure it only shows a toast; the views keep whatever they showed
                    // before.
                    Toast.makeText(EditUnitBrandedFragment.this.getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            // Without credentials no request is made and the user gets no feedback.
            e.printStackTrace();
        }
    }

    private void saveUnitDetails() {
        final UpdatePropaneDeviceRequestQuery query = new UpdatePropaneDeviceRequestQuery();
        query.setPropaneDeviceId(this.unitId);

        // A blank or whitespace-only name is left out of the query. A non-blank name is sent
        // untrimmed.
        if (this.customNameTextView.getText().toString().trim().length() > 0) {
            query.setCustomName(this.customNameTextView.getText().toString());
        }
        query.setNotifyCriticalLevels(this.alertsSwitch.isChecked());


        double maxValue = this.notificationRangeSeekBar.getSelectedMaxValue().doubleValue();
        double minValue = this.notificationRangeSeekBar.getSelectedMinValue().doubleValue();

        if (this.mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
            // Inverse of the load mapping: on 100 to 300, a thumb at 260 becomes (260 − 100) × 100
            // / 200 = 80 percent.
            maxValue = ((maxValue - this.minLevel) * 100) / (this.maxLevel - this.minLevel);
            minValue = ((minValue - this.minLevel) * 100) / (this.maxLevel - this.minLevel);
        }

        // Final copies let the anonymous callback store exactly the values that were sent.
        final double finalAlert1 = maxValue;
        final double finalAlert2 = minValue;

        query.setNotifyAt1(finalAlert1);
        query.setNotifyAt2(finalAlert2);

        query.setNotifyFillDetection(this.fillDetectionSwitch.isChecked());
        query.setNotifyDispatch(this.notifyDispatchSwitch.isChecked());

        final WebProxy webProxy = new WebProxy(this.getNeeVoActivity());

        try {
            webProxy.updatePropaneDevice(query, new ICallback() {
                public void onResult(CallResponse response) {
                    // Prevent app from crashing if user leaves activity before callback is finished
                    if (getActivity() == null) return;
                    try {
                        // Writes the saved values into the activity's cached unit info, thresholds
                        // in their sent (percentage) form, so screens that read that cache see the
                        // update without a reload.
                        EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().put("NotifyCriticalLevels", EditUnitBrandedFragment.this.alertsSwitch.isChecked());
                        EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().put("NotifyAt1", finalAlert1);
                        EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().put("NotifyAt2", finalAlert2);
                        if (EditUnitBrandedFragment.this.customNameTextView.getText().toString().trim().length() > 0) {
                            EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().put("CustomName", EditUnitBrandedFragment.this.customNameTextView.getText());
                        } else{
                            // A blank name is cached as the text "null", which loadUnitDetails
                            // turns back into an empty field.
                            EditUnitBrandedFragment.this.getUnitActivity().getUnitInfo().put("CustomName", "null");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(EditUnitBrandedFragment.this.getActivity(), EditUnitBrandedFragment.this.getResources().getString(R.string.updated_unit), Toast.LENGTH_LONG).show();
                    // Leaves this screen only after a successful update.
                    getNeeVoActivity().onBackPressed();
                }

                public void onError(int code) {
                    // Prevent app from crashing if user leaves activity before callback is finished
                    if (getActivity() == null) return;
                    // On failure the user stays on the screen with the edits still in place.
                    Toast.makeText(EditUnitBrandedFragment.this.getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRangeSeekBarValuesChanged(
        RangeSeekBar bar,
        Number minValue,
        Number maxValue) {
            this.refreshAlertsValues();
    }

    private void refreshAlertsValues() {
        // Fills the summary string with max, unit, min, unit, in that order, and parses it as
        // HTML. The selected values are cast to Integer, so thresholds show without decimals.
        final Spanned str = Html.fromHtml(getString(R.string.alerts_levels_text, ((Integer) this.notificationRangeSeekBar.getSelectedMaxValue()).intValue(), this.mDisplayUnit, ((Integer) this.notificationRangeSeekBar.getSelectedMinValue()).intValue(), this.mDisplayUnit));
        this.alertsLevelsTextView.setText(str);
    }

    /**
     * Tints the thumb with the skin's button colour when on and grey when off. SRC_ATOP replaces
     * the drawable's own colour and keeps its shape.
     */
    public void updateWidgetsColors(Switch button, Boolean isChecked) {
        final Skin skin = getNeeVoActivity().getUnitSkin();

        if (isChecked) {
            button.getThumbDrawable().setColorFilter(skin.getButtonColor(), PorterDuff.Mode.SRC_ATOP);
        } else {
            button.getThumbDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
