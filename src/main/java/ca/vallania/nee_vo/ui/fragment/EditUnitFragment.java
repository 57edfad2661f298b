/*
 * Builds the edit-unit screen from the unit JSON cached in UnitActivity, fills it from the
 * server's device details, and sends the edited settings back through WebProxy. onCreateView reads
 * the cached unit (id, dealer id, value type, sensor range) and registers the fragment with
 * UnitActivity. onResume then refreshes the alert label and starts two independent requests, one
 * for device details and one for the dealer's phone number. Alert thresholds travel to and from
 * the server as percentages, while pressure units show them on the seek bar in device units, so
 * loading and saving convert in opposite directions. Each callback returns early once the fragment
 * has no activity.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.enums.PrimaryValueType;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.models.Dealer;
import ca.vallania.nee_vo.services.queries.UpdatePropaneDeviceRequestQuery;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing one unit's name and alert settings, and for calling the unit's dealer.
 * Pressure units are shown in device units but sent and received as percentages of the sensor
 * range. Plain twin of EditUnitBrandedFragment.
 */
public class EditUnitFragment extends NeeVoFragment implements CompoundButton.OnCheckedChangeListener, RangeSeekBar.OnRangeSeekBarChangeListener {

    /**
     * Request code that UnitActivity checks before calling back callSupportPhoneNumber.
     */
    public static final int REQUEST_CALL_PHONE_PERMISSION = 1;

    /**
     * Set by getUnitInfo from the cached unit's Id. It stays null if the cache is absent or has no
     * Id, and is then passed as is to the details request.
     */
    private String unitId = null;
    /**
     * Dealer id from the cached unit. Null, empty or the text "null" all mean no dealer, and
     * loadDealerDetails then makes no request.
     */
    private String dealerId = null;
    /**
     * Filled by the dealer request; callSupportPhoneNumber dials whatever it holds when it runs.
     */
    private String dealerPhoneNumber;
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
     * Integer value of PrimaryValueType read from the cached unit, defaulting to Percentage. Only
     * Pressure changes how levels are shown and converted.
     */
    private int mPrimaryValueType;
    /**
     * Suffix for levels and thresholds: "%" for percentage units, or a space plus the pressure
     * symbol (for example " kPa") for pressure units, so labels read "80%" or "260 kPa".
     */
    private String mDisplayUnit = "%";
    /**
     * Seek bar bounds. For percentage units they stay 5 and 95. For pressure units getUnitInfo
     * replaces them with the sensor's range in device units, and both the load and save
     * conversions scale by maxLevel minus minLevel.
     */
    private int minLevel = 5;
    private int maxLevel = 95;

    public EditUnitFragment() {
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

        // The call button shows once the dealer's phone number is known.
        buttonCallService.setVisibility(View.GONE);
        buttonRequestFill.setVisibility(View.GONE);

        buttonCallService.setOnClickListener(
            v -> {
                // Without CALL_PHONE the button only asks for permission; UnitActivity places the
                // call once it is granted.
                if (ContextCompat.checkSelfPermission(getNeeVoActivity(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getNeeVoActivity(),
                            new String[]{Manifest.permission.CALL_PHONE},
                            REQUEST_CALL_PHONE_PERMISSION);
                } else {
                    callSupportPhoneNumber();
                }
            }
        );

        viewAuthorizedUsersButton.setOnClickListener(
            v -> {
                final AuthorizationListFragment fragment = new AuthorizationListFragment();
                getNeeVoActivity().navigateTo(fragment, "AuthorizationListFragment");
            }
        );

        deleteUnitButton.setOnClickListener(
            v -> {
                final DeleteUnitFragment fragment = new DeleteUnitFragment();
                getNeeVoActivity().navigateTo(fragment, "DeleteUnitFragment");
            }
        );

        // All three switches share one listener, which only re-evaluates the alert-level controls;
        // the fill-detection and dispatch switches are simply read at save time.
        alertsSwitch.setOnCheckedChangeListener(this);
        fillDetectionSwitch.setOnCheckedChangeListener(this);
        notifyDispatchSwitch.setOnCheckedChangeListener(this);
        // Makes the bar call onRangeSeekBarValuesChanged at each step of a drag, not only on
        // release, so the alert text follows the thumb.
        this.notificationRangeSeekBar.setNotifyWhileDragging(true);
        this.notificationRangeSeekBar.setOnRangeSeekBarChangeListener(this);

        this.setActivityTitle(getResources().getString(R.string.title_unit_detail));

        // Must run here, before onResume, because loadUnitDetails and loadDealerDetails rely on
        // the unitId, dealerId, value type and range it sets.
        this.getUnitInfo();
        // This registration is how UnitActivity reaches callSupportPhoneNumber once the phone
        // permission result comes in.
        this.getUnitActivity().setEditUnitFragment(this);

        // Needed for onCreateOptionsMenu to be called, which adds the save action.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Each resume reloads device and dealer details from the server. The first refresh shows the
     * bar's current selection, which is replaced once the details arrive.
     */
    public void onResume() {
        this.refreshAlertsValues();
        this.loadUnitDetails();
        this.loadDealerDetails();

        super.onResume();
    }

    /**
     * Called for any of the three switches, including when setChecked changes one while details
     * load.
     */
    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        this.refreshLevelsControlVisibility();
    }

    /**
     * Shows the threshold label and seek bar only while level alerts are on. Hidden values are
     * kept and are still sent on save.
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
        super.updateMenuColors(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            this.saveUnitDetails();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unconditional cast: this fragment only works when hosted by UnitActivity.
     */
    private UnitActivity getUnitActivity() {
        return (UnitActivity) this.getNeeVoActivity();
    }

    /**
     * Reads the unit JSON UnitActivity already holds; no request is made. A missing Id throws
     * JSONException, which is only logged, so unitId stays null and the later fields keep their
     * previous values.
     */
    private void getUnitInfo() {
         JSONObject unitInfo = null;

        try {
            unitInfo = this.getUnitActivity().getUnitInfo();

            if (unitInfo == null) {
                 return;
            }

            this.unitId = unitInfo.getString("Id");
            // optString with a null fallback gives null only when the key is absent. A JSON null
            // comes back as the text "null", which loadDealerDetails also rejects.
            this.dealerId = unitInfo.optString("DealerId", null);
            this.mPrimaryValueType = unitInfo.optInt("TankPrimaryValueType", PrimaryValueType.Percentage.getValue());

            // Only pressure units replace the 5 to 95 percent bounds. A pressure unit missing
            // SensorMinLevel or SensorMaxLevel gets 0 for that bound.
            if (this.mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
                this.mDisplayUnit = " " + unitInfo.optString("TankPressureDisplayUnitSymbol", "kPa");
                this.minLevel = unitInfo.optInt("SensorMinLevel", 0);
                this.maxLevel = unitInfo.optInt("SensorMaxLevel", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the screen from two sources: unit facts (serial number, custom name, product, level)
     * come from the cached unit JSON, while capacity and alert settings come from the
     * device-details response.
     */
    private void loadUnitDetails() {
        final WebProxy webProxy = new WebProxy(this.getNeeVoActivity());

        try {
            webProxy.getPropaneDeviceDetails(this.unitId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // Prevent app from crashing if user leaves activity before callback is finished
                    if (getActivity() == null) return;
                    double notifyAt1 = EditUnitFragment.this.maxLevel;
                    double notifyAt2 = EditUnitFragment.this.minLevel;
                    double step = 1;

                    try {
                        // A capacity of 0 or an absent one falls to the "---" placeholder below.
                        double tankCapacity = response.getJSONObject().optDouble("TankCapacity", 0);
                        // getDouble followed by "%.0f" prints the serial without a decimal part or
                        // exponent, for example 12345678 rather than 1.2345678E7.
                        double serialNumber = EditUnitFragment.this.getUnitActivity().getUnitInfo().getDouble("SerialNumber");
                        String customName = EditUnitFragment.this.getUnitActivity().getUnitInfo().getString("CustomName");
                        double level = EditUnitFragment.this.getUnitActivity().getCurrentLevel();

                        // Without a threshold the bar's end is used. A pressure unit's thresholds
                        // are percentages, mapped onto the sensor range below, so its ends are 100 and 0.
                        notifyAt1 = response.getJSONObject().optDouble("NotifyAt1", mPrimaryValueType == PrimaryValueType.Pressure.getValue() ? 100 : EditUnitFragment.this.maxLevel);
                        notifyAt2 = response.getJSONObject().optDouble("NotifyAt2", mPrimaryValueType == PrimaryValueType.Pressure.getValue() ? 0 : EditUnitFragment.this.minLevel);
                        // getBoolean throws if any of these four keys is missing. The catch then
                        // skips every UI update below, so the screen stays as it was.
                        boolean notifyCriticalLevels = response.getJSONObject().getBoolean("NotifyCriticalLevels");
                        boolean notifyFillDetection = response.getJSONObject().getBoolean("NotifyFillDetection");
                        boolean isNotifyWhenDispatchVisible = response.getJSONObject().getBoolean("NotifyDispatchEnabled");
                        boolean notifyWhenDispatch = response.getJSONObject().getBoolean("NotifyDispatch");
                        String product = EditUnitFragment.this.getUnitActivity().getUnitInfo().getString("Product");

                        if (tankCapacity > 0) {
                            // The unit system arrives asynchronously, so the capacity text is set
                            // later on the main thread. The lambda's parameter shadows the helper
                            // field, hence the qualified this.unitSystem. The capacity is cut to a
                            // whole number before formatting.
                            unitSystem.getUnitSystem(getNeeVoActivity())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(unitSystem -> capacityTextView.setText(EditUnitFragment.this.unitSystem.getMeasurementValueTextDisplay(unitSystem, (long) tankCapacity)));
                        } else {
                            capacityTextView.setText("---");
                        }

                        serialNumberTextView.setText(String.format(Locale.getDefault(), "%.0f", serialNumber));
                        productTextView.setText(product);
                        // A custom name stored as JSON null reads back as the text "null", which
                        // saveUnitDetails also writes for a blank name. Both show as an empty
                        // field.
                        if (customName != null && !customName.equals("null")) {
                            customNameTextView.setText(customName);
                        } else {
                            customNameTextView.setText("");
                        }

                        // Maps the server's percentages onto the sensor range and snaps the bar in
                        // hundredths of that range, never finer than 1. For a 100 to 300 kPa
                        // sensor: step = max(200 / 100, 1) = 2, and NotifyAt1 = 80 becomes
                        // round(80 * 200 / 100 + 100) = 260.
                        if (EditUnitFragment.this.mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
                            step = Math.max((EditUnitFragment.this.maxLevel - EditUnitFragment.this.minLevel) / 100.0 , 1.0);
                            notifyAt1 = Math.round(notifyAt1 * (EditUnitFragment.this.maxLevel - EditUnitFragment.this.minLevel) / 100.0 + EditUnitFragment.this.minLevel);
                            notifyAt2 = Math.round(notifyAt2 * (EditUnitFragment.this.maxLevel - EditUnitFragment.this.minLevel) / 100.0 + EditUnitFragment.this.minLevel);
                            // Pressure units show the last pressure reading instead of the
                            // activity's current level.
                            level = EditUnitFragment.this.getUnitActivity().getUnitInfo().optDouble("TankLastPressure", 0);
                        }

                        // The level is rounded to a whole number, for example "42%" or "260 kPa".
                        levelTextView.setText(String.format(Locale.getDefault(), "%.0f%s", level, EditUnitFragment.this.mDisplayUnit));
                        alertsSwitch.setChecked(notifyCriticalLevels);

                        // The bounds are boxed as Integer, so the bar returns Integer values,
                        // which refreshAlertsValues casts to. setRangeValues resets the selection
                        // to the whole range, so the thresholds must be set after it.
                        notificationRangeSeekBar.setRangeValues(Integer.valueOf(minLevel), Integer.valueOf(maxLevel), step);
                        notificationRangeSeekBar.setDisplayUnit(mDisplayUnit);
                        // Max is set before min. If NotifyAt2 exceeds NotifyAt1, setting the min
                        // raises the max to match. These setters do not call the listener, so
                        // refreshAlertsValues runs explicitly below.
                        notificationRangeSeekBar.setSelectedMaxValue(notifyAt1);
                        notificationRangeSeekBar.setSelectedMinValue(notifyAt2);

                        if (isNotifyWhenDispatchVisible) {
                            notifyDispatchTextView.setVisibility(View.VISIBLE);
                            notifyDispatchSwitch.setVisibility(View.VISIBLE);
                        } else {
                            notifyDispatchTextView.setVisibility(View.GONE);
                            notifyDispatchSwitch.setVisibility(View.GONE);
                        }
                        notifyDispatchSwitch.setChecked(notifyWhenDispatch);
                        fillDetectionSwitch.setChecked(notifyFillDetection);

                        refreshAlertsValues();
                        // setChecked fires onCheckedChanged only when the state changes, so this
                        // covers a switch that was already in the loaded state.
                        refreshLevelsControlVisibility();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code) {
                    // Prevent app from crashing if user leaves activity before callback is finished
                    if (getActivity() == null) return;
                    Toast.makeText(EditUnitFragment.this.getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an update from the form and sends it. On success it updates the cached unit JSON and
     * closes the screen. A blank custom name skips setCustomName entirely.
     */
    private void saveUnitDetails() {
        final UpdatePropaneDeviceRequestQuery query = new UpdatePropaneDeviceRequestQuery();
        query.setPropaneDeviceId(this.unitId);

        if (this.customNameTextView.getText().toString().trim().length() > 0) {
            query.setCustomName(this.customNameTextView.getText().toString());
        }
        query.setNotifyCriticalLevels(this.alertsSwitch.isChecked());


        // These are in device units for pressure units and in percentages otherwise.
        double maxValue = this.notificationRangeSeekBar.getSelectedMaxValue().doubleValue();
        double minValue = this.notificationRangeSeekBar.getSelectedMinValue().doubleValue();

        if (this.mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
            // Inverse of the load mapping, back to a percentage of the sensor range. On a 100 to
            // 300 kPa sensor, 260 gives (260 - 100) * 100 / 200 = 80. The result can have a
            // fractional part.
            maxValue = ((maxValue - this.minLevel) * 100) / (this.maxLevel - this.minLevel);
            minValue = ((minValue - this.minLevel) * 100) / (this.maxLevel - this.minLevel);
        }

        // Final copies so the success callback can write the same values into the cache.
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
                        // Mirrors the saved values, as percentages, into the cached unit JSON, so
                        // screens reading the cache see them without a reload.
                        EditUnitFragment.this.getUnitActivity().getUnitInfo().put("NotifyCriticalLevels", EditUnitFragment.this.alertsSwitch.isChecked());
                        EditUnitFragment.this.getUnitActivity().getUnitInfo().put("NotifyAt1", finalAlert1);
                        EditUnitFragment.this.getUnitActivity().getUnitInfo().put("NotifyAt2", finalAlert2);
                        if (EditUnitFragment.this.customNameTextView.getText().toString().trim().length() > 0) {
                            EditUnitFragment.this.getUnitActivity().getUnitInfo().put("CustomName", EditUnitFragment.this.customNameTextView.getText());
                        } else{
                            // Stores the text "null" for a blank name, the same form
                            // loadUnitDetails treats as no name.
                            EditUnitFragment.this.getUnitActivity().getUnitInfo().put("CustomName", "null");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final Toast toast = Toast.makeText(EditUnitFragment.this.getActivity(), EditUnitFragment.this.getResources().getString(R.string.updated_unit), Toast.LENGTH_LONG);
                    toast.show();
                    // The screen is left only after a successful update; on error the user stays
                    // with the edits.
                    getNeeVoActivity().onBackPressed();
                }

                public void onError(int code) {
                    // Prevent app from crashing if user leaves activity before callback is finished
                    if (getActivity() == null) return;
                    Toast.makeText(EditUnitFragment.this.getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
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
            // Fires during drags as well as on release, because onCreateView enables
            // notify-while-dragging.
            this.refreshAlertsValues();
    }

    private void refreshAlertsValues() {
        // The label shows the upper threshold first, each value followed by mDisplayUnit. The
        // Integer casts hold because both places that set the bar's bounds box them as Integer.
        final Spanned str = Html.fromHtml(getString(R.string.alerts_levels_text, ((Integer) this.notificationRangeSeekBar.getSelectedMaxValue()).intValue(), this.mDisplayUnit, ((Integer) this.notificationRangeSeekBar.getSelectedMinValue()).intValue(), this.mDisplayUnit));
        this.alertsLevelsTextView.setText(str);
    }

    /**
     * Fetches the unit's dealer for its phone number. A unit without a dealer keeps the call
     * button hidden.
     */
    private void loadDealerDetails() {
        // Covers absent, empty and JSON-null dealer ids.
        if (this.dealerId == null || this.dealerId.isEmpty() || this.dealerId.equals("null")) {
            return;
        }

        final WebProxy webProxy = new WebProxy(this.getNeeVoActivity());

        try {
            webProxy.getDealerDetails(this.dealerId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    if (getActivity() == null) return;
                    try {
                        Dealer dealer = new Dealer();
                        // A parse failure clears the number, which hides the button below.
                        dealer.initFromJson(response.getJSONObject());
                        dealerPhoneNumber = dealer.getPhoneNumber();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dealerPhoneNumber = null;
                    }

                    // The button appears only for a non-empty number that is not the text "null".
                    if (dealerPhoneNumber != null && !dealerPhoneNumber.isEmpty() && !dealerPhoneNumber.equals("null")) {
                        buttonCallService.setVisibility(View.VISIBLE);
                    } else {
                        buttonCallService.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(int code) {
                    if (getActivity() == null) return;
                    // A failed request hides the button even if an earlier resume had shown it.
                    buttonCallService.setVisibility(View.GONE);
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dials dealerPhoneNumber directly with ACTION_CALL, which needs CALL_PHONE; the click handler
     * calls this only when the permission is granted. Any exception, such as no app handling
     * calls, ends in a toast instead of a crash.
     */
    public void callSupportPhoneNumber() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + dealerPhoneNumber));
            startActivity(callIntent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Unable to complete action. Device does not support voice calling.", Toast.LENGTH_LONG).show();
        }
    }
}
