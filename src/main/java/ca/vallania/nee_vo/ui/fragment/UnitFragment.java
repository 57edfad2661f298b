/*
 * Shows one tank unit: a tank graphic with a threshold scale on the first tab, and a line chart of
 * past levels on the other tab. onCreateView copies the parent UnitActivity's unit info into
 * fields, sets up the tank views and an empty chart. onResume sets the title, redraws the tank and
 * threshold lines from the activity's stored values, then asks WebProxy for fresh levels. The
 * reply is written back into the activity, and setViewsData and initChartData then read it from
 * there. Two flags, set by the request callbacks and read by setLayoutsVisibility, decide whether
 * the chart tab shows a spinner, the chart or an error panel.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.enums.PrimaryValueType;
import ca.vallania.nee_vo.services.enums.TankShape;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.utils.DateUtils;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.control.PropaneScale;
import ca.vallania.nee_vo.ui.control.PropaneTank;
import ca.vallania.nee_vo.ui.control.UnitFragmentTabs;
import ca.vallania.nee_vo.ui.listener.UnitFragmentTabsListener;
import ca.vallania.nee_vo.util.MonthAxisValueFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitFragment extends NeeVoFragment implements UnitFragmentTabsListener {
    /**
     * Holds a PrimaryValueType value; when it equals Pressure, the tank shows a pressure reading
     * and a dial icon instead of a plain level.
     */
    private int mPrimaryValueType;
    private LineChart mLevelsChart;
    private PropaneTank mPropaneTank;
    private PropaneScale mPropaneScale;
    private UnitFragmentTabs mUnitFragmentTabs;
    private RelativeLayout ChartLayout;
    private RelativeLayout loadingLayout;
    private ProgressBar loadingIndicator;
    private LinearLayout loadingErrorLayout;
    /**
     * Index of the tab that shows the tank and scale; any other index shows the chart area.
     */
    private final int tabIndex = 0;
    /**
     * True from the moment a levels request starts until its callback, or onPause, clears it, so a
     * second request is not sent while one is pending.
     */
    private Boolean isLoadingChartData = false;
    /**
     * True only after a reply was parsed and charted; with isLoadingChartData false it tells
     * setLayoutsVisibility to choose the chart over the error panel.
     */
    private Boolean didLoadChartData = false;
    /**
     * Read from unit info in onResume, before setViewsData runs, and gates whether threshold lines
     * and scale limits are drawn.
     */
    private Boolean isNotifyCriticalLevelsEnabled = false;
    private String unitId = null;
    private int tankFormType;
    /**
     * Unit text shown by the tank: "%" by default, or the unit's pressure symbol (falling back to
     * "kPa") for pressure tanks.
     */
    private String mDisplayUnit = "%";
    private double currentPressure;

    /**
     * Fixed left-axis range of the chart; level values and threshold lines are plotted against 0
     * to 100.
     */
    private int minLevel = 0;
    private int maxLevel = 100;

    /**
     * Closes the soft keyboard for the window holding the given view, using that view's window
     * token.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * getUnitInfo must run before setDrawablesAndColors, because the latter reads the type, shape,
     * unit and pressure fields it fills. The chart and loading views start hidden, and stay so
     * until setLayoutsVisibility runs in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_unit, container, false);

        mPropaneScale = v.findViewById(R.id.propane_scale_view);
        mPropaneTank = v.findViewById(R.id.propane_tank_view);
        mUnitFragmentTabs = v.findViewById(R.id.unit_fragment_tabs_view);
        mLevelsChart = v.findViewById(R.id.levels_chart);
        loadingLayout = v.findViewById(R.id.loading_layout);
        loadingIndicator = v.findViewById(R.id.loading_progress_bar);
        loadingErrorLayout = v.findViewById(R.id.loading_error_layout);

        Button refreshLayout = v.findViewById(R.id.refresh_data_loading);
        // Retry button on the error panel: swaps the panel for the spinner, then requests again;
        // if a request is already pending, loadUnitLevels returns at once.
        refreshLayout.setOnClickListener(view -> {
            loadingErrorLayout.setVisibility(View.INVISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loadUnitLevels();
        });

        mUnitFragmentTabs.setUnitFragmentTabsListener(this);

        getUnitInfo();
        setDrawablesAndColors();

        mLevelsChart.setVisibility(View.INVISIBLE);
        loadingIndicator.setVisibility(View.INVISIBLE);
        loadingErrorLayout.setVisibility(View.INVISIBLE);

        initChart();

        setHasOptionsMenu(true);
        // Gives the action bar the unit background colour, both for its main and stacked areas.
        ActionBar supportActionBar = getUnitActivity().getSupportActionBar();
        if (supportActionBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setColor(getResources().getColor(R.color.unit_background));
            supportActionBar.setBackgroundDrawable(colorDrawable);
            supportActionBar.setStackedBackgroundDrawable(colorDrawable);
        }

        return v;
    }

    /**
     * Reads the activity's unit info into fields; with no info it returns and every field keeps
     * its default (percentage, default shape, "%").
     */
    private void getUnitInfo() {
        try {
            JSONObject unitInfo = getUnitActivity().getUnitInfo();
            if(unitInfo == null)
                return;

            // getString throws JSONException when "Id" or "Product" is missing; the catch then
            // leaves any field not yet set at its default, so a missing "Product" keeps the values
            // read above it.
            unitId = unitInfo.getString("Id");
            tankFormType = unitInfo.optInt("TankFormType", TankShape.DEFAULT.getValue());
            mPrimaryValueType = unitInfo.optInt("TankPrimaryValueType", PrimaryValueType.Percentage.getValue());
            if (mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
                mDisplayUnit = unitInfo.optString("TankPressureDisplayUnitSymbol", "kPa");
                currentPressure = unitInfo.optDouble("TankLastPressure", 0);
            }
            // Propane products, matched case-insensitively under three names, always use the
            // default tank shape, whatever TankFormType says.
            String productName = unitInfo.getString("Product");
            if (productName.equalsIgnoreCase("Propane")
                    || productName.equalsIgnoreCase("Propano")
                    || productName.equalsIgnoreCase("LPG")) {
                tankFormType = TankShape.DEFAULT.getValue();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pressure tanks get the dial icon and a whole-number pressure, e.g. 231.6 is shown as "232";
     * every unit then gets level, shape and display unit.
     */
    private void setDrawablesAndColors() {
        if (mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
            mUnitFragmentTabs.setTankIcon(ContextCompat.getDrawable(getUnitActivity(), R.drawable.dial_icon));
            mPropaneTank.setCurrentPressure(String.format(Locale.getDefault(), "%.0f", currentPressure));
            mUnitFragmentTabs.invalidate();
        }

        // intValue drops the fraction, so a current level of 57.9 is drawn as 57.
        mPropaneTank.setTankLevel(getUnitActivity().getCurrentLevel().intValue());
        mPropaneTank.setTankShape(TankShape.fromInt(tankFormType));
        mPropaneTank.setDisplayUnit(mDisplayUnit);
        mPropaneScale.setTankShape(TankShape.fromInt(tankFormType));
        mPropaneScale.invalidate();
    }

    /**
     * Styles the chart once: no description or legend, no touch, zoom or highlight, and only the
     * left axis, fixed to the 0 to 100 range of minLevel and maxLevel.
     */
    private void initChart() {
        int gridColor = Color.argb(255, 71, 78, 101);
        int textColor = Color.argb(255, 116, 132, 157);

        Description description = new Description();
        description.setText("");
        mLevelsChart.setDescription(description);

        Legend legend = mLevelsChart.getLegend();
        legend.setEnabled(false);

        mLevelsChart.setTouchEnabled(false);
        mLevelsChart.setDragEnabled(false);
        mLevelsChart.setScaleEnabled(false);
        mLevelsChart.setScaleXEnabled(false);
        mLevelsChart.setScaleYEnabled(false);
        mLevelsChart.setPinchZoom(false);
        mLevelsChart.setDoubleTapToZoomEnabled(false);
        mLevelsChart.setHighlightPerDragEnabled(false);
        mLevelsChart.setHighlightPerTapEnabled(false);

        mLevelsChart.getAxisRight().setEnabled(false);

        YAxis axis = mLevelsChart.getAxisLeft();
        axis.setAxisMaximum(maxLevel);
        axis.setAxisMinimum(minLevel);

        // Entries are placed at their position in the levels array, so this fixed range fits
        // indices 0 to 90; any point with a higher index lies past the axis maximum.
        XAxis xAxis = mLevelsChart.getXAxis();
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(90f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setLabelCount(3);

        mLevelsChart.getAxisLeft().setGridColor(gridColor);
        mLevelsChart.getAxisLeft().setAxisLineColor(gridColor);
        mLevelsChart.getAxisLeft().setTextColor(textColor);

        mLevelsChart.getXAxis().setGridColor(gridColor);
        mLevelsChart.getXAxis().setAxisLineColor(gridColor);
        mLevelsChart.getXAxis().setTextColor(textColor);

        mLevelsChart.getAxisLeft().setValueFormatter(null);

        mLevelsChart.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Builds the line from the activity's stored levels array, so setUnitLevels must have run
     * first; each entry's x is its array index and y its level.
     */
    private void initChartData() {
        int lineColor = Color.argb(255, 255, 255, 255);

        //Labels for months displayed on X axis
        List<String> monthLabels = new ArrayList<>();

        //List of values to display on chart
        List<Entry> data = new ArrayList<>();

        //Extracting required info to dataset
        String previousMonth = null;
        try {
            // The loop reads the array length from the activity on each pass, so it always walks
            // the array stored there now.
            for (int i = 0; i < getUnitActivity().getUnitLevels().length(); i++) {
                JSONObject entry = getUnitActivity().getUnitLevels().getJSONObject(i);

                Date date = DateUtils.parseString(entry.getString("Date"), false);

                //Extracting month of the entry's date for the axis label
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int month = cal.get(Calendar.MONTH);

                String monthString;
                // Maps the calendar month to a localized name. Below, a label is added only when
                // the month differs from the previous entry's, so dates Jan 30, Jan 31, Feb 1 give
                // the labels [Jan, Feb]. A month that comes back later is added again: Jan, Feb,
                // Jan gives three labels.
                switch (month) {
                    case Calendar.JANUARY:
                        monthString = getResources().getString(R.string.month1);
                        break;
                    case Calendar.FEBRUARY:
                        monthString = getResources().getString(R.string.month2);
                        break;
                    case Calendar.MARCH:
                        monthString = getResources().getString(R.string.month3);
                        break;
                    case Calendar.APRIL:
                        monthString = getResources().getString(R.string.month4);
                        break;
                    case Calendar.MAY:
                        monthString = getResources().getString(R.string.month5);
                        break;
                    case Calendar.JUNE:
                        monthString = getResources().getString(R.string.month6);
                        break;
                    case Calendar.JULY:
                        monthString = getResources().getString(R.string.month7);
                        break;
                    case Calendar.AUGUST:
                        monthString = getResources().getString(R.string.month8);
                        break;
                    case Calendar.SEPTEMBER:
                        monthString = getResources().getString(R.string.month9);
                        break;
                    case Calendar.OCTOBER:
                        monthString = getResources().getString(R.string.month10);
                        break;
                    case Calendar.NOVEMBER:
                        monthString = getResources().getString(R.string.month11);
                        break;
                    case Calendar.DECEMBER:
                        monthString = getResources().getString(R.string.month12);
                        break;
                    default:
                        monthString = "";
                        break;
                }

                //If we haven't added a label for current month
                if (previousMonth == null || !previousMonth.equals(monthString)) {
                    //Adding label for current month
                    monthLabels.add(monthString);

                    //Setting current month as previous
                    previousMonth = monthString;
                }

                String stringLevel = entry.getString("Level");

                // A JSON null level arrives as the text "null" and adds no entry. The index still
                // advances, so with entries 0, 1 and 2 where 1 is null, points sit at x 0 and 2
                // and the line joins them directly.
                if (!stringLevel.equals("null")) {
                    float level = Float.parseFloat(stringLevel);

                    //Adding entry at the current index with level as value for chart
                    data.add(new Entry(i, level));
                }
            }
        } catch (JSONException e) {
            // A bad entry stops the loop, but the points and labels gathered before it are still
            // charted below.
            e.printStackTrace();
        }

        //Setting formatter for X axis
        MonthAxisValueFormatter axisFormatter = new MonthAxisValueFormatter(monthLabels);
        // The formatter gets only the month label list, not the x positions of the entries.
        mLevelsChart.getXAxis().setValueFormatter(axisFormatter);

        //Creating dataset with data in list
        LineDataSet set = new LineDataSet(data, "");

        //Setting color, etc.
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setLineWidth(3);
        set.setColor(lineColor);

        //Creating LineData object from dataset
        LineData lineData = new LineData();
        lineData.addDataSet(set);

        //Showing data on chart
        mLevelsChart.setData(lineData);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_simple_details, menu);
    }

    /**
     * Only the details item opens EditUnitFragment, but true is returned for every item, marking
     * each one as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);
        int itemId = item.getItemId();

        if (itemId == R.id.action_details) {
            EditUnitFragment editUnitFragment = new EditUnitFragment();
            getNeeVoActivity().navigateTo(editUnitFragment, "EditUnitFragment");
        }

        return true;
    }

    private UnitActivity getUnitActivity() {
        return (UnitActivity) getNeeVoActivity();
    }

    /**
     * The title and threshold flag are set before setViewsData, since setViewsData reads
     * isNotifyCriticalLevelsEnabled.
     */
    @Override
    public void onResume() {
        try {
            String customName = getUnitActivity().getUnitInfo().getString("CustomName");
            Double serialNumber = getUnitActivity().getUnitInfo().getDouble("SerialNumber");
            isNotifyCriticalLevelsEnabled = getUnitActivity().getUnitInfo().getBoolean("NotifyCriticalLevels");
            // A JSON null CustomName arrives as "null", so the serial number is used instead, with
            // no decimals: 1234567.0 becomes "1234567".
            String unitTitle = (customName == null || customName.equals("null")) ? String.format(Locale.getDefault(), "%.0f", serialNumber) : customName;
            setActivityTitle(unitTitle);
            hideKeyboardFrom(getActivity(), getView());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After the title, the tank is redrawn from cached data, a fresh request is started, and
        // the layout is set for the current tab, usually showing the spinner on the chart tab.
        super.onResume();

        // Update display with current data
        setViewsData();
        loadUnitLevels();
        setLayoutsVisibility(mUnitFragmentTabs.getSelectedIndex());
    }

    /**
     * Clearing the flag lets the loadUnitLevels call in the next onResume send a new request even
     * if the last one never called back.
     */
    @Override
    public void onPause() {
        isLoadingChartData = false;

        super.onPause();
    }

    /**
     * Returns early with no current level. Otherwise it redraws the tank and rebuilds the
     * threshold markings on both the scale and the chart from the activity's unit info.
     */
    private void setViewsData() {
        if (getUnitActivity().getCurrentLevel() == null)
            return;

        mPropaneTank.setTankLevel(getUnitActivity().getCurrentLevel().intValue());
        mPropaneTank.invalidate();
        // Limit lines are cleared first, because this runs on every resume and every reply and
        // would otherwise stack copies.
        mLevelsChart.getAxisLeft().removeAllLimitLines();
        if (isNotifyCriticalLevelsEnabled) {
            try {
                // A JSON null NotifyAt value stays 0, so the scale gets a limit of 0, but no chart
                // line is drawn for it.
                double notifyAt1 = 0, notifyAt2 = 0;

                //Getting Notify at 1 and 2 values from unit info
                if (!getUnitActivity().getUnitInfo().getString("NotifyAt1").equals("null")) {
                    notifyAt1 = getUnitActivity().getUnitInfo().getDouble("NotifyAt1");
                }
                if (!getUnitActivity().getUnitInfo().getString("NotifyAt2").equals("null")) {
                    notifyAt2 = getUnitActivity().getUnitInfo().getDouble("NotifyAt2");
                }
                int primaryValueType = getUnitActivity().getUnitInfo().optInt("TankPrimaryValueType", PrimaryValueType.Percentage.getValue());

                mPropaneScale.setLimit1((float) notifyAt1);
                mPropaneScale.setLimit2((float) notifyAt2);

                String limit1Label = String.format(Locale.getDefault(), "%.0f%%", notifyAt1);
                String limit2Label = String.format(Locale.getDefault(), "%.0f%%", notifyAt2);

                // Pressure tanks label the scale in pressure, scaled between the sensor's min and
                // max. If both are equal, including both absent and 0, the percent labels are
                // kept.
                if (primaryValueType == PrimaryValueType.Pressure.getValue()) {
                    int minPressure = getUnitActivity().getUnitInfo().optInt("SensorMinLevel", 0);
                    int maxPressure = getUnitActivity().getUnitInfo().optInt("SensorMaxLevel", 0);
                    if (minPressure != maxPressure) {
                        int diff = maxPressure - minPressure;
                        // Linear mapping of the percent threshold onto the sensor range: min 100,
                        // max 300, NotifyAt1 25 gives 100 + 200 × 25 / 100 = 150, shown as "150".
                        limit1Label = String.valueOf(Math.round(minPressure + (diff * notifyAt1 / 100)));
                        limit2Label = String.valueOf(Math.round(minPressure + (diff * notifyAt2 / 100)));
                    }
                }

                mPropaneScale.setLimit1Label(limit1Label);
                mPropaneScale.setLimit2Label(limit2Label);

                //Adding notifying at level if it has a value
                if (!getUnitActivity().getUnitInfo().getString("NotifyAt1").equals("null")) {
                    LimitLine ll1 = new LimitLine((float) notifyAt1);
                    ll1.setLineWidth(1f);
                    ll1.setLineColor(Color.argb(255, 221, 154, 102));
                    ll1.setTextColor(Color.argb(255, 221, 154, 102));
                    ll1.setTextSize(11.8f);
                    ll1.setTypeface(Typeface.DEFAULT_BOLD);
                    ll1.setLabel(String.valueOf(Math.round(notifyAt1)));

                    // The label of the first line goes below it when it is the lower of the two
                    // and above 2, or when it is above 97, which keeps it under the axis maximum
                    // of 100; otherwise it goes above. With thresholds 20 and 40, label 1 sits
                    // below and label 2 above, so the two labels do not meet.
                    if (notifyAt1 < notifyAt2 && notifyAt1 > 2) {
                        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                    } else {
                        if (notifyAt1 > 97) {
                            ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                        } else {
                            ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                        }
                    }

                    mLevelsChart.getAxisLeft().addLimitLine(ll1);
                }

                //Adding notifying at level if it has a value
                if (!getUnitActivity().getUnitInfo().getString("NotifyAt2").equals("null")) {
                    LimitLine ll2 = new LimitLine((float) notifyAt2);
                    ll2.setLineWidth(1f);
                    ll2.setLineColor(Color.argb(255, 206, 90, 65));
                    ll2.setTextColor(Color.argb(255, 206, 90, 65));
                    ll2.setTextSize(11.8f);
                    ll2.setTypeface(Typeface.DEFAULT_BOLD);
                    ll2.setLabel(String.valueOf(Math.round(notifyAt2)));

                    // Same placement rule with the two thresholds swapped; the chart labels always
                    // show the rounded percent, even when the scale shows pressure.
                    if (notifyAt2 < notifyAt1 && notifyAt2 > 2) {
                        ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                    } else {
                        if (notifyAt2 > 97) {
                            ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                        } else {
                            ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                        }
                    }

                    mLevelsChart.getAxisLeft().addLimitLine(ll2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mPropaneScale.invalidate();
        }
    }

    /**
     * Starts one levels request for unitId. On success the reply's current level and graph data
     * are stored in the activity, the views and chart are rebuilt, and the layout is refreshed.
     */
    private void loadUnitLevels() {
        //If chart data is already loading, return
        if (isLoadingChartData) {
            return;
        }

        WebProxy mWebProxy = new WebProxy(getNeeVoActivity());
        // The activity check follows the pending-request check, so a detached fragment returns
        // without setting any flag.
        if (getUnitActivity() == null) {
            //UnitFragment isn't attached to an activity, return
            return;
        }

        //Starting loading data
        isLoadingChartData = true;
        didLoadChartData = false;

        try {
            // Both flags are set above before the call, so a chart tab shown while waiting
            // displays the spinner.
            mWebProxy.getPropaneLevels(unitId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        Double currentLevel = response.getJSONObject().getDouble("CurrentLevel");

                        UnitActivity parentActivity = getUnitActivity();
                        if (parentActivity != null) {
                            // The levels must be stored before initChartData, which reads them
                            // back from the activity instead of from the reply.
                            parentActivity.setCurrentLevel(currentLevel);
                            parentActivity.setUnitLevels(response.getJSONObject().getJSONArray("GraphLevelsData"));
                            //Updating view components with new data
                            setViewsData();
                            // The flags are changed only after the chart holds the new data, so
                            // setLayoutsVisibility shows the chart and never an empty one.
                            initChartData();
                            isLoadingChartData = false;
                            didLoadChartData = true;
                            setLayoutsVisibility(mUnitFragmentTabs.getSelectedIndex());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without the level or its data ends the load as a failure does.
                        isLoadingChartData = false;
                        setLayoutsVisibility(mUnitFragmentTabs.getSelectedIndex());
                    }
                }

                @Override
                public void onError(int statusCode) {
                    // Clearing both flags makes the chart tab show the error panel, whose retry
                    // button calls this method again.
                    isLoadingChartData = false;
                    didLoadChartData = false;
                    setLayoutsVisibility(mUnitFragmentTabs.getSelectedIndex());
                }
            });
        } catch (MissingCredentialsException e) {
            // Without credentials no request is sent; the flag is cleared so a later call can try
            // again.
            isLoadingChartData = false;
            e.printStackTrace();
        }
    }

    /**
     * Called by the tab control when the user switches tabs; only the visibility changes, and no
     * data is reloaded.
     */
    @Override
    public void onSelectedIndexChanged(int index) {
        setLayoutsVisibility(index);
    }

    /**
     * The tank tab shows the scale and tank and hides the whole loading area. Any other tab hides
     * them and shows one of three states: spinner while loading, chart after a successful load,
     * otherwise the error panel.
     */
    public void setLayoutsVisibility(int tabSelectedIndex) {
        if (tabSelectedIndex == tabIndex) {
            //Tab selected is at first index, displaying propane scale and tank
            mPropaneScale.setVisibility(View.VISIBLE);
            mPropaneTank.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            mLevelsChart.setVisibility(View.INVISIBLE);
        } else {
            //If tab is not the first one, we are going to display chart
            mPropaneScale.setVisibility(View.INVISIBLE);
            mPropaneTank.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);

            if (isLoadingChartData) {
                //Chart data is still downloading, displaying Loading chart ui
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                // Reached only when no load is pending, so this checks only whether the last load
                // succeeded.
                if (!isLoadingChartData && didLoadChartData) {
                    //Chart data is not downloading and did load data, displaying chart
                    loadingErrorLayout.setVisibility(View.INVISIBLE);
                    loadingIndicator.setVisibility(View.INVISIBLE);
                    mLevelsChart.setVisibility(View.VISIBLE);
                } else {
                    //Chart data is not downloading and did not load data, displaying error ui
                    loadingIndicator.setVisibility(View.INVISIBLE);
                    mLevelsChart.setVisibility(View.INVISIBLE);
                    loadingErrorLayout.setVisibility(View.VISIBLE);
                    // Raises the error panel above its sibling views in the same parent, so the
                    // hidden chart or spinner cannot cover its retry button.
                    loadingErrorLayout.bringToFront();
                }
            }
        }
    }
}
