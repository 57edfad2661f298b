/*
 * Shows one unit's tank screen with three tabs: a tank gauge, a level-history chart and a dealer
 * contact panel. It also shows a campaign banner, a company logo and the outdoor weather.
 * onCreateView copies the unit JSON held by UnitBrandedActivity into fields, styles the views and
 * starts the logo and weather loads. onResume sets the title and the fill-request panel, then asks
 * WebProxy for dealer details, levels and campaigns. Each callback stores its result in the
 * activity or a field, redraws, and calls setLayoutsVisibility(mIndex) again so the selected tab
 * reflects the new state. Weather values are saved to weatherBundle on pause and reused when the
 * view is rebuilt.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.enums.PrimaryValueType;
import ca.vallania.nee_vo.services.enums.TankShape;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.models.CompanyCampaign;
import ca.vallania.nee_vo.services.models.Dealer;
import ca.vallania.nee_vo.services.queries.SendFillRequestQuery;
import ca.vallania.nee_vo.services.utils.DateUtils;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.services.utils.WeatherConditionHelper;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.control.PropaneScale;
import ca.vallania.nee_vo.ui.control.PropaneTank;
import ca.vallania.nee_vo.ui.listener.UnitFragmentTabsListener;
import ca.vallania.nee_vo.ui.widgets.CommStreamTextView;
import ca.vallania.nee_vo.ui.widgets.CustomBrandedButton;
import ca.vallania.nee_vo.ui.widgets.CustomWebImageButton;
import ca.vallania.nee_vo.util.MonthAxisValueFormatter;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements UnitFragmentTabsListener so an outside tab control can switch tabs through
 * onSelectedIndexChanged, which goes through the same setLayoutsVisibility used by the buttons on
 * this screen.
 */
public class UnitBrandedFragment extends NeeVoBrandedFragment implements UnitFragmentTabsListener {

    private static final String LOG_TAG = "UnitFragment";
    /**
     * Default notification levels in percent. setViewsData starts its two limits from these (upper
     * 95, lower 5) and overrides them with NotifyAt1 and NotifyAt2 from the unit info when
     * present.
     */
    private static final int CRITICAL_LEVEL_MIN_VALUE = 5;
    private static final int CRITICAL_LEVEL_MAX_VALUE = 95;
    private PropaneScale mPropaneScale;
    private LinearLayout mUnitFragmentTabs;
    private PropaneTank mPropaneTank;
    private LineChart mLevelsChart;
    private RelativeLayout loadingLayout;
    private ProgressBar loadingIndicator;
    private LinearLayout loadingErrorLayout;
    /**
     * Shown inside loadingErrorLayout when the chart tab has no data; a tap hides the error and
     * retries loadUnitLevels.
     */
    CustomBrandedButton buttonReloadData;
    private CustomBrandedButton buttonCallService;
    private ScrollView dealerTabView;
    private ImageView imgViewRetailerLogo;
    private Button buttonRequestFill;
    private CustomWebImageButton imgbtnEmail;
    private CustomWebImageButton imgbtnWebsite;
    private CustomWebImageButton imgbtnFacebook;
    private CustomWebImageButton imgbtnMessenger;
    private CustomWebImageButton imgbtnPaymentUrl;
    private CustomWebImageButton imgbtnSendRequest;
    private ListView openingHoursListView;
    private TextView txtViewContactSupport;
    private TextView txtViewFillRequest;
    private TextView loadingErrorMsg;
    private RelativeLayout layoutRequestFill;
    private CommStreamTextView commTextView;
    private TextView txtViewFillPrice;
    private LinearLayout indoorTempLayout;
    private ImageView indoorTempImgView;
    private TextView indoorTempTextView;
    private LinearLayout outdoorTempLayout;
    private ImageView outdoorTempImgView;
    private TextView outdoorTempTextView;
    private TextView openingHoursTxtView;

    ImageButton btnTank;
    ImageButton btnChart;
    ImageButton btnCompany;

    /**
     * selectedTabColor comes from the unit skin's button color and unselectedTabColor from a
     * resource; setLayoutsVisibility tints exactly one of the three tab icons with the selected
     * color.
     */
    int selectedTabColor, unselectedTabColor;

    private final int minLevel = 0;
    private final int maxLevel = 100;
    private String unitId = null;
    private String companyId = null;
    private String companyImageId = null;
    private String urlToOpen;
    private String dealerPhoneNumber;
    /**
     * Compared against PrimaryValueType values. Pressure swaps the tank tab icon, shows
     * currentPressure and converts the limit labels to sensor units; anything else keeps
     * percentages.
     */
    private int mPrimaryValueType;
    /**
     * Stays "%" unless getUnitInfo finds a pressure unit, in which case it takes
     * TankPressureDisplayUnitSymbol or "kPa".
     */
    private String mDisplayUnit = "%";
    private double currentPressure;
    private int WeatherId;
    /**
     * Read in onResume from NotifyCriticalLevels. When false, setViewsData clears the chart's
     * limit lines and draws none.
     */
    private Boolean isNotifyCriticalLevelsEnabled = false;
    /**
     * True only while a levels request is in flight. It keeps loadUnitLevels from starting a
     * second one and makes the chart tab show the spinner. onPause resets it so the next onResume
     * can reload.
     */
    private Boolean isLoadingChartData = false;
    /**
     * Set only after a levels reply was stored and drawn. With isLoadingChartData false, it
     * decides whether the chart tab shows the chart or the retry panel.
     */
    private Boolean didLoadChartData = false;
    /**
     * Set once a weather reading is held. Only then does the tank tab show outdoorTempLayout.
     */
    private Boolean didFetchWeather = false;
    /**
     * The selected tab: 0 tank, 1 chart, any other value dealer. Async callbacks pass it back to
     * setLayoutsVisibility so a finished load redraws the tab the user is on.
     */
    private int mIndex = 0;
    private int tankFormType;
    private Dealer dealer;
    private List<CompanyCampaign> companyCampaigns = null;
    /**
     * Request code sent with the CALL_PHONE permission request when the call button is tapped
     * without that permission.
     */
    public static final int REQUEST_CALL_PHONE_PERMISSION = 1;
    /**
     * The weather service's URL, without its query. The system property weather.url points it
     * elsewhere, such as a local replacement service.
     */
    static final String WEATHER_URL = System.getProperty("weather.url", "https://api.openweathermap.org/data/2.5/weather");
    private Timer timer;
    private RelativeLayout ChartLayout;
    /**
     * Coordinates from the unit info. getLiveWeatherInfo skips the request unless both are
     * non-zero, so a unit missing either one shows no weather.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;
    private double weatherTemperature;
    /**
     * Holds the temperature and condition saved by onPause. getWeatherInfo reuses it instead of
     * calling the weather service when the view is created again.
     */
    private Bundle weatherBundle = null;
    /**
     * The subscription for the live weather request. onDestroy disposes it so the Rx chain
     * releases this fragment.
     */
    private Disposable weatherRequest;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The call order below matters. getUnitInfo must run before setDrawablesAndColors,
        // loadImage and getWeatherInfo, because they read the type, shape, pressure, image id and
        // coordinates it stores. companyCampaigns and dealer are created before any callback or
        // click can use them.
        View rootView = inflater.inflate(R.layout.fragment_unit_branded, container, false);

        mPropaneScale = rootView.findViewById(R.id.propane_scale_view);
        mPropaneTank = rootView.findViewById(R.id.propane_tank_view);
        mUnitFragmentTabs = rootView.findViewById(R.id.unit_fragment_tabs_view);
        mLevelsChart = rootView.findViewById(R.id.levels_chart);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        loadingIndicator = rootView.findViewById(R.id.loading_progress_bar);
        loadingErrorLayout = rootView.findViewById(R.id.loading_error_layout);
        loadingErrorMsg = rootView.findViewById(R.id.loading_error_msg);
        buttonReloadData = rootView.findViewById(R.id.refresh_data_loading);
        dealerTabView = rootView.findViewById(R.id.communication_tab_view);
        imgViewRetailerLogo = rootView.findViewById(R.id.company_logo_img);
        commTextView = rootView.findViewById(R.id.comm_text_view);
        indoorTempLayout = rootView.findViewById(R.id.indoor_temp_layout);
        indoorTempImgView = rootView.findViewById(R.id.indoor_temp_imgview);
        indoorTempTextView = rootView.findViewById(R.id.indoor_temp_txtview);
        outdoorTempLayout = rootView.findViewById(R.id.outdoor_temp_layout);
        outdoorTempImgView = rootView.findViewById(R.id.outdoor_temp_imgview);
        outdoorTempTextView = rootView.findViewById(R.id.outdoor_temp_txtview);

        // Both temperature rows start hidden. Only setLayoutsVisibility and setWeatherConditions
        // show the outdoor one, and only after a reading exists.
        indoorTempLayout.setVisibility(View.INVISIBLE);
        outdoorTempLayout.setVisibility(View.INVISIBLE);

        imgbtnEmail = dealerTabView.findViewById(R.id.img_btn_email);
        imgbtnWebsite = dealerTabView.findViewById(R.id.img_btn_website);
        imgbtnFacebook = dealerTabView.findViewById(R.id.img_btn_facebook);
        imgbtnMessenger = dealerTabView.findViewById(R.id.img_btn_messenger);
        imgbtnPaymentUrl = dealerTabView.findViewById(R.id.img_btn_payment);
        buttonCallService = dealerTabView.findViewById(R.id.call_service_button);
        txtViewContactSupport = dealerTabView.findViewById(R.id.contact_support_txtview);
        layoutRequestFill = dealerTabView.findViewById(R.id.request_fill_layout);
        buttonRequestFill = dealerTabView.findViewById(R.id.request_fill_button);
        imgbtnSendRequest = dealerTabView.findViewById(R.id.img_btn_send_request);
        txtViewFillPrice = dealerTabView.findViewById(R.id.fill_price_txtview);
        txtViewFillRequest = dealerTabView.findViewById(R.id.request_fill_txtview);
        openingHoursListView = dealerTabView.findViewById(R.id.opening_hours_list_view);
        openingHoursTxtView = dealerTabView.findViewById(R.id.opening_hours_txtview);

        btnTank = mUnitFragmentTabs.findViewById(R.id.btn_tank_view);
        btnChart = mUnitFragmentTabs.findViewById(R.id.btn_chart_view);
        btnCompany = mUnitFragmentTabs.findViewById(R.id.btn_dealer_view);

        // getColor(int) on Resources ignores the theme. The selected color follows the unit skin,
        // so every branded unit tints its active tab in its own button color.
        unselectedTabColor = this.getResources().getColor(R.color.UnselectedIconColor);
        selectedTabColor = getUnitActivity().getUnitSkin().getButtonColor();
        commTextView.setTextColor(getUnitActivity().getUnitSkin().getBannerTextColor());

        btnTank.setColorFilter(selectedTabColor);
        buttonRequestFill.setTextColor(getUnitActivity().getUnitSkin().getButtonColor());

        setOnClickListeners();

        companyCampaigns = new ArrayList<>();
        dealer = new Dealer();

        // Registers this fragment with the activity before loading, so the activity can reach it
        // while the requests below are running.
        getUnitActivity().setUnitFragment(this);

        getUnitInfo();

        setDrawablesAndColors();

        loadImage(companyImageId);

        initChart();

        getWeatherInfo();

        // Dealer buttons start hidden. setDealerDetails reveals each one only after the dealer
        // reply shows it has usable data.
        hideDealerDetails();

        // mIndex is 0 on a fresh instance, so the tank tab opens first; a reused instance returns
        // to the tab it was on.
        setLayoutsVisibility(mIndex);

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Copies the unit JSON kept by the activity into fields. Id, CompanyId, CompanyImageId,
     * Longitude, Latitude and Product are read with getters that throw when a key is missing. The
     * first missing one ends the method, leaving later fields at their defaults. TankFormType and
     * TankPrimaryValueType fall back to the default shape and percentage.
     */
    private void getUnitInfo() {
        try {

            JSONObject unitInfo = getUnitActivity().getUnitInfo();

            // With no unit info every field keeps its default: null ids, zero coordinates,
            // percentage display and shape 0.
            if (unitInfo == null)
                return;

            unitId = unitInfo.getString("Id");
            companyId = unitInfo.getString("CompanyId");
            companyImageId = unitInfo.getString("CompanyImageId");
            tankFormType = unitInfo.optInt("TankFormType", TankShape.DEFAULT.getValue());
            longitude = unitInfo.getDouble("Longitude");
            latitude = unitInfo.getDouble("Latitude");
            mPrimaryValueType = unitInfo.optInt("TankPrimaryValueType", PrimaryValueType.Percentage.getValue());

            // For pressure tanks the gauge shows TankLastPressure with a pressure unit symbol
            // instead of a percentage. A missing pressure reads as 0.0.
            if (mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {
                mDisplayUnit = unitInfo.optString("TankPressureDisplayUnitSymbol", "kPa");
                currentPressure = unitInfo.optDouble("TankLastPressure", 0.0);
            }

            String mProduct = unitInfo.getString("Product");

            // For these three product names the stored TankFormType is replaced by the default
            // shape, ignoring the unit's own value. The match ignores case.
            if (mProduct.equalsIgnoreCase("Propane") || mProduct.equalsIgnoreCase("Propano") || mProduct.equalsIgnoreCase("LPG")) {
                tankFormType = TankShape.DEFAULT.getValue();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the skin colors to the home indicator, the error text and the spinner, then pushes
     * the tank level, shape and display unit into the two tank views. It relies on the fields set
     * by getUnitInfo and on the activity already holding a current level.
     */
    private void setDrawablesAndColors() {

        ActionBar actionBar = getUnitActivity().getSupportActionBar();
        Drawable indicator = ContextCompat.getDrawable(getUnitActivity().getApplicationContext(), R.drawable.ic_list);
        int color = getUnitActivity().getUnitSkin().getButtonColor();

        getUnitActivity().updateHomeIndicatorDrawable(actionBar, color, indicator);

        loadingErrorMsg.setTextColor(getActivity().getResources().getColor(R.color.secondary_text_color));
        Drawable progressDrawable = loadingIndicator.getIndeterminateDrawable();
        // MULTIPLY keeps the spinner drawable's shading while tinting it with the skin's main
        // color.
        progressDrawable.setColorFilter(getUnitActivity().getUnitSkin().getMainColor(), PorterDuff.Mode.MULTIPLY);


        if (mPrimaryValueType == PrimaryValueType.Pressure.getValue()) {

            btnTank.setImageDrawable(ContextCompat.getDrawable(getUnitActivity(), R.drawable.dial_icon));
            // The pressure is shown with no decimals; for example 172.6 becomes "173" in the
            // default locale.
            mPropaneTank.setCurrentPressure(String.format(Locale.getDefault(), "%.0f", currentPressure));
        }

        mPropaneTank.setTankLevel(getUnitActivity().getCurrentLevel().intValue());
        mPropaneTank.setTankShape(TankShape.fromInt(tankFormType));
        mPropaneTank.setDisplayUnit(mDisplayUnit);

        mPropaneScale.setTankShape(TankShape.fromInt(tankFormType));
        mPropaneScale.setIsBrandedView(true);
        // invalidate makes the scale redraw with the new shape and branded flag.
        mPropaneScale.invalidate();


    }

    /**
     * Wires each control to an action. The three tab buttons pass fixed indexes 0, 1 and 2 to
     * setLayoutsVisibility. The dealer buttons read the dealer object at click time, so they use
     * whatever loadDealerDetails last stored.
     */
    private void setOnClickListeners() {

        btnTank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutsVisibility(0);
            }
        });

        btnChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutsVisibility(1);
            }
        });

        btnCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutsVisibility(2);
            }
        });

        buttonCallService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without CALL_PHONE granted, this tap only requests the permission and places no
                // call; the call starts on a later tap once it is granted.
                if (ContextCompat.checkSelfPermission(getNeeVoActivity(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getNeeVoActivity(),
                            new String[]{Manifest.permission.CALL_PHONE},
                            REQUEST_CALL_PHONE_PERMISSION);
                } else {
                    callSupportPhoneNumber();
                }
            }
        });

        buttonRequestFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fill-request controls open the same yes/no confirmation. Only "yes" calls
                // sendFillRequest, and tapping outside does not close the dialog, so the user must
                // choose one of the two.
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.question_fill_title))
                        .setMessage(getResources().getString(R.string.question_fill_msg))
                        .setPositiveButton(R.string.common_action_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendFillRequest();
                            }})
                        .setNegativeButton(R.string.common_action_no, null)
                        .create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
        });

        imgbtnSendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.question_fill_title))
                        .setMessage(getResources().getString(R.string.question_fill_msg))
                        .setPositiveButton(R.string.common_action_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendFillRequest();
                            }})
                        .setNegativeButton(R.string.common_action_no, null)
                        .create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();

            }
        });

        buttonReloadData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the error panel to the spinner right away. loadUnitLevels then reports
                // back through setLayoutsVisibility when its reply arrives.
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
                loadUnitLevels();
            }
        });

        imgbtnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SENDTO with a bare mailto: limits the chooser to email apps, and
                // EXTRA_EMAIL fills in the dealer's address.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{dealer.getEmail()});

                // Starts the chooser only if some app can handle the intent, so a device with no
                // mail app does nothing.
                if (emailIntent.resolveActivity(UnitBrandedFragment.this.getActivity().getPackageManager()) != null) {
                    startActivityForResult(Intent.createChooser(emailIntent, null), 0);
                }
            }
        });

        imgbtnWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(dealer.getWebsite());
                handleUriIntent(uri);
            }
        });

        imgbtnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(dealer.getFacebookUrl());
                handleUriIntent(uri);
            }
        });

        imgbtnMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The messenger button builds its link from the dealer's messenger id, while
                // website, social page and payment use the stored URLs as they are.
                Uri uri = Uri.parse("http://m.me/" + dealer.getMessengerId());
                handleUriIntent(uri);
            }
        });

        imgbtnPaymentUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(dealer.getPaymentUrl());
                handleUriIntent(uri);
            }
        });
    }

    /**
     * Opens the URI in whichever app handles ACTION_VIEW. Any failure to start it, such as no app
     * accepting the URI, shows a malformed-URI toast instead of crashing.
     */
    private void handleUriIntent(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (Exception ex) {
            Toast.makeText(getActivity(), R.string.malformed_uri, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the chart's fixed look once per view. All touch, drag, zoom and highlight input is off,
     * the right axis is hidden, and the left axis is fixed at 0 to 100 with dashed grid lines. The
     * x axis spans 0 to 90 with three bottom labels. initChartData supplies the data later.
     */
    private void initChart() {

        int axisLinesColor = Color.argb(255, 71, 78, 101);
        int textColor = Color.argb(255, 54, 54, 54);
        Typeface tfRegular = ResourcesCompat.getFont(getUnitActivity(), R.font.roboto_condensed_regular);
        Typeface tfBold = ResourcesCompat.getFont(getUnitActivity(), R.font.roboto_condensed_bold);

        Description description = new Description();
        description.setText("");
        mLevelsChart.setDescription(description);
        mLevelsChart.getLegend().setEnabled(false);

        // Chart styles
        mLevelsChart.setTouchEnabled(false);
        mLevelsChart.setDragEnabled(false);
        mLevelsChart.setScaleEnabled(false);
        mLevelsChart.setScaleXEnabled(false);
        mLevelsChart.setScaleYEnabled(false);
        mLevelsChart.setPinchZoom(false);
        mLevelsChart.setDoubleTapToZoomEnabled(false);
        mLevelsChart.setHighlightPerDragEnabled(false);
        mLevelsChart.setHighlightPerTapEnabled(false);
        mLevelsChart.getAxisRight().setDrawLabels(false);
        mLevelsChart.getAxisRight().setDrawGridLines(false);
        mLevelsChart.getAxisRight().setDrawAxisLine(false);

        // Y Axis
        mLevelsChart.getAxisLeft().setAxisMaximum(100f);
        mLevelsChart.getAxisLeft().setAxisMinimum(0f);
        mLevelsChart.getAxisLeft().enableGridDashedLine(10f,10f,0f);
        mLevelsChart.getAxisLeft().setDrawAxisLine(false);

        // X Axis
        mLevelsChart.getXAxis().setAxisMinimum(0);
        // x values are entry indexes from initChartData, so the visible span covers indexes 0
        // through 90 of the level list.
        mLevelsChart.getXAxis().setAxisMaximum(90);
        mLevelsChart.getXAxis().setAvoidFirstLastClipping(true);
        mLevelsChart.getXAxis().setLabelCount(3);
        mLevelsChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mLevelsChart.getXAxis().setDrawAxisLine(false);
        mLevelsChart.getXAxis().setDrawGridLines(false);


        // Styling Colors
        mLevelsChart.getAxisRight().setAxisLineColor(axisLinesColor);
        mLevelsChart.getAxisLeft().setGridColor(axisLinesColor);
        mLevelsChart.getAxisLeft().setTextColor(textColor);
        mLevelsChart.getAxisLeft().setTypeface(tfRegular);

        mLevelsChart.getXAxis().setTextColor(textColor);
        mLevelsChart.getXAxis().setTypeface(tfBold);
        mLevelsChart.getAxisLeft().setValueFormatter(null);
        mLevelsChart.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Rebuilds the chart data from the activity's level array. Each element gives an Entry at x =
     * its index and y = its Level, and month labels are collected for the x-axis formatter. A
     * second one-point data set repeats the last entry with a circle, so the newest reading is
     * marked at the end of the line.
     */
    private void initChartData() {

        int lineColor = getUnitActivity().getUnitSkin().getChartLineColor();

        List<String> labels = new ArrayList<>();
        List<Entry> valueSet = new ArrayList<>();
        float levelValue;

        try {
            String lastMonth = null;

            // A JSONException on any element stops the loop. Entries and labels gathered so far
            // are still drawn.
            for (int i = 0; i < getUnitActivity().getUnitLevels().length(); i++) {

                JSONObject level = getUnitActivity().getUnitLevels().getJSONObject(i);
                Date levelDate = DateUtils.parseString(level.getString("Date"), false);
                Calendar c = Calendar.getInstance();
                c.setTime(levelDate);

                int month = c.get(Calendar.MONTH);
                String monthString;

                // Calendar months are 0 to 11 and each maps to a localized month string. The
                // default case is never reached for a real Calendar month.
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

                // A label is added only when the month changes from the previous element. Levels
                // dated Jan, Jan, Feb, Feb, Mar give labels [Jan, Feb, Mar], and a month that
                // comes back after another month is added again.
                if (lastMonth == null || !lastMonth.equals(monthString)) {
                    labels.add(monthString);
                    lastMonth = monthString;
                }

                String levelStr = level.getString("Level");
                // Elements without a level value add no entry, but the index i still advances,
                // which leaves a gap on the x axis.
                if (levelStr != "null") {
                    levelValue = Float.parseFloat(levelStr);
                    valueSet.add(new Entry(i, levelValue));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MonthAxisValueFormatter months = new MonthAxisValueFormatter(labels);
        mLevelsChart.getXAxis().setValueFormatter(months);

        LineDataSet lineSet = new LineDataSet(valueSet, "");
        lineSet.setDrawCircles(false);
        lineSet.setDrawValues(false);
        lineSet.setLineWidth(3);
        lineSet.setColor(lineColor);
        lineSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        List<Entry> endValueSet = new ArrayList<>();

        // With no entries the end set is empty, so no circle is drawn.
        if (valueSet.size() > 0)
            endValueSet.add(valueSet.get(valueSet.size() - 1));

        LineDataSet endSet = new LineDataSet(endValueSet, "");
        endSet.setDrawCircleHole(true);
        endSet.setCircleHoleRadius(1f);
        endSet.setDrawCircles(true);
        endSet.setCircleRadius(4);
        endSet.setCircleColor(lineColor);
        endSet.setDrawValues(false);
        endSet.setLineWidth(3);
        endSet.setColor(lineColor);
        endSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        endSet.setHighlightEnabled(true);

        LineData lineData = new LineData();
        lineData.addDataSet(lineSet);
        lineData.addDataSet(endSet);

        mLevelsChart.setData(lineData);
    }

    /**
     * Adds the details item to the toolbar; updateMenuColors in the base class applies the
     * branding to the inflated items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_simple_details, menu);

        super.updateMenuColors(menu);
    }

    /**
     * The details item opens EditUnitBrandedFragment. The method returns true for every item, so
     * the selection counts as handled here whatever the base class did.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.action_details) {

            EditUnitBrandedFragment editUnitFragment = new EditUnitBrandedFragment();
            getNeeVoActivity().navigateTo(editUnitFragment, "EditUnitBrandedFragment");
        }
        return true;
    }

    /**
     * Casts the host activity; every call here assumes this fragment is hosted by
     * UnitBrandedActivity.
     */
    private UnitBrandedActivity getUnitActivity() {
        return ((UnitBrandedActivity) getNeeVoActivity());
    }

    /**
     * Refreshes the screen each time the fragment returns. It sets the title, shows or hides the
     * fill-request panel, requests dealer details, then redraws the tank, reloads levels,
     * reapplies the tab and fetches campaigns. A missing key in the first block skips the dealer
     * request and the keyboard hiding, but the calls after super.onResume still run.
     */
    @Override
    public void onResume() {

        try {
            String customName = getUnitActivity().getUnitInfo().getString("CustomName");
            Double serialNumber = getUnitActivity().getUnitInfo().getDouble("SerialNumber");
            isNotifyCriticalLevelsEnabled = getUnitActivity().getUnitInfo().getBoolean("NotifyCriticalLevels");
            Boolean companyFillRequestAvailable = getUnitActivity().getUnitInfo().getBoolean("CompanyFillRequestAvailable");
            String dealerID = getUnitActivity().getUnitInfo().getString("DealerId");

            // The serial number arrives as a double and is printed without decimals; 12345678.0
            // becomes "12345678".
            String serialString = String.format(Locale.getDefault(), "%.0f", serialNumber);
            setActivityTitle((customName == null || customName == "null") ? serialString : customName);

            if (companyFillRequestAvailable) {

                // When fill requests are offered, the panel appears with its price text hidden.
                layoutRequestFill.setVisibility(View.VISIBLE);
                txtViewFillPrice.setVisibility(View.GONE);

            }
            else {

                layoutRequestFill.setVisibility(View.GONE);
            }

            loadDealerDetails(dealerID);

            hideKeyboardFrom(getActivity(), getView());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onResume();

        setViewsData();

        loadUnitLevels();

        setLayoutsVisibility(mIndex);

        fetchCampaigns();
    }

    /**
     * Ends any in-flight loading state so onResume can start a fresh levels load, and saves the
     * current weather into weatherBundle for the next onCreateView.
     */
    @Override
    public void onPause() {

        isLoadingChartData = false;
        weatherBundle = setWeatherBundle();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Lets the fragment go while a weather request is pending; a failed one never answers.
        if (weatherRequest != null) {
            weatherRequest.dispose();
        }
        super.onDestroy();
    }

    /**
     * Draws the tank at the activity's current level and, when notifications are on, the two
     * notification limits on both the scale and the chart. With no current level yet it returns
     * before touching anything, and loadUnitLevels calls it again after a reply.
     */
    private void setViewsData() {

        if (getUnitActivity().getCurrentLevel() == null)
            return;

        mPropaneTank.setTankLevel(getUnitActivity().getCurrentLevel().intValue());
        mPropaneTank.invalidate();

        // Limit lines are cleared on every call so repeated refreshes do not stack duplicates, and
        // so disabling notifications removes them.
        mLevelsChart.getAxisLeft().removeAllLimitLines();

        if (!isNotifyCriticalLevelsEnabled) {
            return;
        }

        try {

            double notif1 = CRITICAL_LEVEL_MAX_VALUE, notif2 = CRITICAL_LEVEL_MIN_VALUE;

            if (getUnitActivity().getUnitInfo().getString("NotifyAt1") != "null")
                notif1 = getUnitActivity().getUnitInfo().getDouble("NotifyAt1");

            if (getUnitActivity().getUnitInfo().getString("NotifyAt2") != "null")
                notif2 = getUnitActivity().getUnitInfo().getDouble("NotifyAt2");

            // Read from the unit info here instead of mPrimaryValueType so the labels follow the
            // latest unit data.
            int primaryValueType = getUnitActivity().getUnitInfo().optInt("TankPrimaryValueType", PrimaryValueType.Percentage.getValue());
            mPropaneScale.setLimit1((float) notif1);
            mPropaneScale.setLimit2((float) notif2);

            // Percentage labels by default; a limit of 95 gives "95%".
            String notif1Str = String.format(Locale.getDefault(), "%.0f%%", notif1);
            String notif2Str = String.format(Locale.getDefault(), "%.0f%%", notif2);

            if (primaryValueType == PrimaryValueType.Pressure.getValue()) {

                int sensorMinLevel = getUnitActivity().getUnitInfo().optInt("SensorMinLevel", 0);
                int sensorMaxLevel = getUnitActivity().getUnitInfo().optInt("SensorMaxLevel", 0);
                int sensorRange = sensorMaxLevel - sensorMinLevel;

                // Pressure tanks convert the percentage limits into the sensor's range: value =
                // range × percent / 100 + min, rounded. With min 20 and max 220, a 95 limit gives
                // round(200 × 95 / 100 + 20) = 210, and 5 gives 30. When min equals max, including
                // both missing (0), the percent labels stay.
                if (sensorMinLevel != sensorMaxLevel) {

                    notif1Str = String.valueOf(Math.round(sensorRange * notif1 / 100 + sensorMinLevel));
                    notif2Str = String.valueOf(Math.round(sensorRange * notif2 / 100 + sensorMinLevel));
                }
            }

            mPropaneScale.setLimit1Label(notif1Str);
            mPropaneScale.setLimit2Label(notif2Str);

            // The upper limit's line and label. Its label is always the rounded percentage and
            // sits above the line, while the scale may show pressure units.
            LimitLine ll1 = new LimitLine((float) notif1);
            ll1.setLineWidth(1f);
            ll1.setLineColor(Color.argb(255, 221, 154, 102));
            ll1.setTextColor(Color.argb(255, 221, 154, 102));
            ll1.setTextSize(11.8f);
            ll1.setTypeface(Typeface.DEFAULT_BOLD);
            ll1.setLabel(String.valueOf(Math.round(notif1)));
            ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            mLevelsChart.getAxisLeft().addLimitLine(ll1);

            // The lower limit's line and label, in a second color with the label below the line so
            // the two labels do not collide.
            LimitLine ll2 = new LimitLine((float) notif2);
            ll2.setLineWidth(1f);
            ll2.setLineColor(Color.argb(255, 206, 90, 65));
            ll2.setTextColor(Color.argb(255, 206, 90, 65));
            ll2.setTextSize(11.8f);
            ll2.setTypeface(Typeface.DEFAULT_BOLD);
            ll2.setLabel(String.valueOf(Math.round(notif2)));
            ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            mLevelsChart.getAxisLeft().addLimitLine(ll2);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mPropaneScale.invalidate();
    }

    /**
     * Requests the unit's level history and current level. On success it stores both in the
     * activity and then redraws chart, tank and tab, in that order, because initChartData and
     * setViewsData read from the activity. Any failure leaves didLoadChartData false so the chart
     * tab shows the retry panel.
     */
    private void loadUnitLevels() {

        // Only one levels request runs at a time; a second call made while the first is pending
        // does nothing.
        if (isLoadingChartData)
            return;

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        UnitBrandedActivity activity = getUnitActivity();
        if (activity == null)
            return;

        // Set before the request so a tab switch during the wait shows the spinner.
        isLoadingChartData = true;
        didLoadChartData = false;

        try {
            webProxy.getPropaneLevels(this.unitId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        Double unitCurrentLevel = response.getJSONObject().getDouble("CurrentLevel");
                        // The activity is looked up again in the callback because the fragment may
                        // be detached by the time the reply arrives.
                        UnitBrandedActivity activity = getUnitActivity();
                        if (activity != null) {
                            activity.setCurrentLevel(unitCurrentLevel);
                            activity.setUnitLevels(response.getJSONObject().getJSONArray("GraphLevelsData"));

                            initChartData();
                            setViewsData();

                            isLoadingChartData = false;
                            didLoadChartData = true;
                            setLayoutsVisibility(mIndex);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unreadable reply ends the load like a failed one, so the chart tab
                        // offers its retry.
                        isLoadingChartData = false;
                        setLayoutsVisibility(mIndex);
                    }
                }

                @Override
                public void onError(int statusCode) {
                    isLoadingChartData = false;
                    didLoadChartData = false;
                    setLayoutsVisibility(mIndex);
                }
            });
        } catch (MissingCredentialsException e) {
            // Missing credentials stop the load before a request is sent; only the loading flag is
            // reset.
            isLoadingChartData = false;
            e.printStackTrace();
        }
    }

    /**
     * Fetches the dealer for this unit and fills the shared dealer object in place, so the click
     * listeners read the new values. A parse failure or error reply hides every dealer action.
     */
    private void loadDealerDetails(String dealerID) {

        UnitBrandedActivity activity = getUnitActivity();
        if (activity == null)
            return;

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {

            webProxy.getDealerDetails(dealerID, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        dealer.initFromJson(response.getJSONObject());
                        setDealerDetails();
                    } catch (JSONException e) {
                        hideDealerDetails();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int statusCode) {
                    hideDealerDetails();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the call button and every dealer link button, but not the fill-request panel, which
     * onResume controls.
     */
    private void hideDealerDetails() {

        buttonCallService.setVisibility(View.GONE);
        imgbtnEmail.setVisibility(View.GONE);
        imgbtnWebsite.setVisibility(View.GONE);
        imgbtnFacebook.setVisibility(View.GONE);
        imgbtnMessenger.setVisibility(View.GONE);
        imgbtnPaymentUrl.setVisibility(View.GONE);
    }

    /**
     * Shows each dealer action only when its field holds usable data. Phone, email and messenger
     * need a non-empty value that is not the text "null". Website, social page and payment must
     * also pass URLUtil.isValidUrl, so a bare "example" hides the button while a full http address
     * shows it.
     */
    private void setDealerDetails() {

        if (dealer != null) {
            // The phone number is stored in a field because callSupportPhoneNumber dials it later.
            dealerPhoneNumber = dealer.getPhoneNumber();
            String email = dealer.getEmail();
            String website = dealer.getWebsite();
            String fbUrl = dealer.getFacebookUrl();
            String messengerId = dealer.getMessengerId();
            String paymentUrl = dealer.getPaymentUrl();

            if (dealerPhoneNumber != null && dealerPhoneNumber != "null" && !dealerPhoneNumber.isEmpty())
                buttonCallService.setVisibility(View.VISIBLE);
            else
                buttonCallService.setVisibility(View.GONE);

            if (email != null && !email.equals("") && !email.equals("null"))
                imgbtnEmail.setVisibility(View.VISIBLE);
            else
                imgbtnEmail.setVisibility(View.GONE);

            if (website != null && !website.equals("") && !website.equals("null") && URLUtil.isValidUrl(website))
                imgbtnWebsite.setVisibility(View.VISIBLE);
            else
                imgbtnWebsite.setVisibility(View.GONE);

            if (fbUrl != null && !fbUrl.equals("") && !fbUrl.equals("null") && URLUtil.isValidUrl(fbUrl))
                imgbtnFacebook.setVisibility(View.VISIBLE);
            else
                imgbtnFacebook.setVisibility(View.GONE);

            if (messengerId != null && !messengerId.equals("") && !messengerId.equals("null"))
                imgbtnMessenger.setVisibility(View.VISIBLE);
            else
                imgbtnMessenger.setVisibility(View.GONE);

            if (paymentUrl != null && !paymentUrl.equals("") && !paymentUrl.equals("null") && URLUtil.isValidUrl(paymentUrl))
                imgbtnPaymentUrl.setVisibility(View.VISIBLE);
            else
                imgbtnPaymentUrl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectedIndexChanged(int index) {
        setLayoutsVisibility(index);
    }

    /**
     * Shows the views of one tab, hides the others and tints the tab icons, and stores the index
     * in mIndex. The chart tab picks spinner, chart or retry panel from the two loading flags. The
     * outdoor temperature shows only on the tank tab and only after a reading exists.
     */
    public void setLayoutsVisibility(int index) {

        mIndex = index;

        if (index == 0) {

            // If selected Tank
            mPropaneScale.setVisibility(View.VISIBLE);
            mPropaneTank.setVisibility(View.VISIBLE);
            mLevelsChart.setVisibility(View.INVISIBLE);
            dealerTabView.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);

            btnTank.setColorFilter(selectedTabColor);
            btnChart.setColorFilter(unselectedTabColor);
            btnCompany.setColorFilter(unselectedTabColor);

            if (didFetchWeather)
                outdoorTempLayout.setVisibility(View.VISIBLE);
        }
        else if (index == 1){

            // If selected Chart
            mPropaneScale.setVisibility(View.INVISIBLE);
            mPropaneTank.setVisibility(View.INVISIBLE);
            dealerTabView.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);

            btnTank.setColorFilter(unselectedTabColor);
            btnChart.setColorFilter(selectedTabColor);
            btnCompany.setColorFilter(unselectedTabColor);

            outdoorTempLayout.setVisibility(View.INVISIBLE);

            if (isLoadingChartData) {
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
            } else if (!isLoadingChartData && didLoadChartData) {
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.VISIBLE);
            } else {
                loadingIndicator.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.INVISIBLE);
                loadingErrorLayout.setVisibility(View.VISIBLE);
                // bringToFront places the error panel above the chart and spinner that share the
                // loading layout, so its retry button can be tapped.
                loadingErrorLayout.bringToFront();
            }
        }
        else {

            //If selected Dealer
            mPropaneScale.setVisibility(View.INVISIBLE);
            mPropaneTank.setVisibility(View.INVISIBLE);
            mLevelsChart.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            // The dealer panel scrolls back to the top each time it is opened.
            dealerTabView.smoothScrollTo(0,0);
            dealerTabView.setVisibility(View.VISIBLE);

            btnTank.setColorFilter(unselectedTabColor);
            btnChart.setColorFilter(unselectedTabColor);
            btnCompany.setColorFilter(selectedTabColor);

            outdoorTempLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads the company's campaigns into companyCampaigns and updates the banner. The banner is
     * refreshed after success, a partial parse and error, so it always matches the list. On error
     * the list is not cleared and keeps any earlier campaigns.
     */
    private void fetchCampaigns() {

        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {

            webProxy.getCompanyCampaigns(this.companyId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // Clearing first means a reply with no campaigns hides the banner.
                    companyCampaigns.clear();

                    try {
                        for (int i = 0; i < response.getJSONArray().length(); i++) {
                            CompanyCampaign cc = new CompanyCampaign();
                            cc.initFromJson(response.getJSONArray().getJSONObject(i));
                            companyCampaigns.add(cc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    setCommTextView();
                }

                @Override
                public void onError(int statusCode) {

                    setCommTextView();
                }
            });

        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the first campaign. With a valid URL and a live activity, its text gets a tinted
     * link icon at the end and a tap records the click and opens the URL; otherwise the plain text
     * is shown. An empty list hides the banner.
     */
    public void setCommTextView() {

        if (companyCampaigns != null && companyCampaigns.size() > 0) {
            String msg = companyCampaigns.get(0).getDescription();
            commTextView.setVisibility(View.VISIBLE);

            final String urlStr = companyCampaigns.get(0).getUrl();

            if (urlStr != null && !urlStr.equals("") && !urlStr.equals("null") && URLUtil.isValidUrl(urlStr) && getUnitActivity() != null) {

                ImageSpan imageSpan = new ImageSpan(getUnitActivity().getApplicationContext(), R.drawable.ic_open_external_link_blue, ImageSpan.ALIGN_BOTTOM);

                Drawable drawable = imageSpan.getDrawable();
                int color = getUnitActivity().getUnitSkin().getBannerTextColor();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                // Two spaces are appended and the icon span replaces the last one. "Save now"
                // becomes "Save now  ", length 10, and the span covers index 9 to 10, leaving one
                // space before the icon.
                msg = msg.concat("  ");
                SpannableString spanString = new SpannableString(msg);
                spanString.setSpan(imageSpan, spanString.length()-1, spanString.length(), 0);
                commTextView.setText(spanString);

                final String campaignId = companyCampaigns.get(0).getCampaignId();
                commTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click count request is sent before the browser opens; its outcome
                        // does not affect navigation.
                        updateCampaignClickCount(campaignId);
                        Uri uri = Uri.parse(urlStr);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                    }
                });
            }
            else {

                commTextView.setText(msg);
            }
        } else {

            commTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reports a campaign click to the server. Both callbacks are empty, so success and failure
     * look the same to the user.
     */
    private void updateCampaignClickCount(final String campaignId) {

        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {

            webProxy.updateCampaignClickCount(campaignId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                }

                @Override
                public void onError(int statusCode) {
                }
            });

        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the company logo. The skin's image id, when set and not the text "null", takes
     * priority over the unit's company image id. A file already saved under that id in the app
     * files directory is decoded directly; otherwise the image is downloaded.
     */
    private void loadImage(String imageId) {

        if (getUnitActivity().getUnitSkin().getImageId() != null && !getUnitActivity().getUnitSkin().getImageId().equals("null"))
            imageId = getUnitActivity().getUnitSkin().getImageId();

        if (imageId != null && !imageId.equals("00000000-0000-0000-0000-000000000000") && !imageId.equals("null")) {
            File file = new File(getImagePath(imageId));

            if (file.exists()) {

                Bitmap imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());


                imgViewRetailerLogo.setVisibility(View.VISIBLE);
                imgViewRetailerLogo.setImageBitmap(imageBitmap);

            }
            else {
                loadImageFromServer(imageId);
            }
        }
        else
            imgViewRetailerLogo.setVisibility(View.GONE);
    }

    /**
     * The logo's cache file is named by its image id in the app's private files directory, so each
     * image id maps to exactly one file.
     */
    private String getImagePath(String imageId) {

        ContextWrapper contextWrapper = new ContextWrapper(getNeeVoActivity().getApplicationContext());
        File path = contextWrapper.getFilesDir();
        File file = new File(path, imageId);

        return file.getAbsolutePath();

    }

    /**
     * Downloads a base64 image, shows it, and writes it as PNG to the path from getImagePath so
     * loadImage finds it locally next time. Any failure in decoding, showing or writing is caught
     * and only logged; the logo then keeps its previous state.
     */
    private void loadImageFromServer(final String imageId) {

        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            webProxy.getImage(imageId, new ICallback() {

                @Override
                public void onResult(CallResponse response) {
                    Bitmap imageBitmap;

                    try {
                        String encodedImage = response.getJSONObject().getString("Image");
                        byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
                        imageBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                        imgViewRetailerLogo.setVisibility(View.VISIBLE);
                        imgViewRetailerLogo.setImageBitmap(imageBitmap);

                        // The file is written only after the bitmap is shown, so a write failure
                        // still leaves the logo on screen.
                        FileOutputStream stream = new FileOutputStream(getImagePath(imageId));
                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(int statusCode) {
                    // An error reply after the fragment is detached is dropped, because the toast
                    // needs an activity.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), getResources().getString(R.string.info_error), Toast.LENGTH_LONG).show();
                }

            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard for the window holding the given view; the view must be attached so
     * it has a window token.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Dials the stored dealer number with ACTION_CALL, which places the call directly and needs
     * CALL_PHONE. A failure to start, such as a device without telephony, shows a toast.
     */
    public void callSupportPhoneNumber() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:"+dealerPhoneNumber));
            startActivity(callIntent);
        }
        catch (Exception e){
            Toast.makeText(getActivity(), "Unable to complete action. Device does not support voice calling.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a fill request for this unit and reports the server's answer in a dialog. If the unit
     * id cannot be read, the query is still sent without it.
     */
    public void sendFillRequest() {

        SendFillRequestQuery query = new SendFillRequestQuery();
        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            query.setPropaneDeviceId(getUnitActivity().getUnitInfo().getString("Id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            webProxy.sendFillRequest(query, new ICallback() {

                @Override
                public void onResult(CallResponse response) {
                    // A reply that arrives after the fragment is detached is ignored, because the
                    // dialog needs an activity.
                    if (getActivity() == null) return;

                    String dialogTitle = "";
                    String dialogMesssage = "";

                    try {
                        int requestResponseCode = response.getJSONObject().getInt("SendFillRequest");

                        if (requestResponseCode == 1) { // Success

                            dialogTitle = getResources().getString(R.string.fill_request_response_alert_success_title);
                            dialogMesssage = getResources().getString(R.string.fill_request_response_alert_success_message);
                            String customMessage = response.getJSONObject().getString("FillRequestCustomMesssage");

                            // A non-empty custom message from the server is added on its own line
                            // below the standard success message.
                            if (customMessage != null && !customMessage.equals("") && !customMessage.isEmpty()) {
                                dialogMesssage += "\n";
                                dialogMesssage += response.getJSONObject().getString("FillRequestCustomMesssage");
                            }

                        } else if (requestResponseCode == 2) { // Request limit reached

                            dialogTitle = getResources().getString(R.string.fill_request_response_alert_limit_warning_title);
                            dialogMesssage = getResources().getString(R.string.fill_request_response_alert_limit_warning_message);

                        } else if (requestResponseCode == 3) { // Error

                            dialogTitle = getResources().getString(R.string.fill_request_response_alert_error_title);
                            dialogMesssage = getResources().getString(R.string.fill_request_response_alert_error_message);
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both strings stay at their initial empty values when the code is not 1, 2 or
                    // 3 or parsing fails, and then no dialog appears.
                    if (dialogTitle != "" && dialogMesssage != "") {

                        new AlertDialog.Builder(getActivity())
                                .setTitle(dialogTitle)
                                .setMessage(dialogMesssage)
                                .setNeutralButton(getResources().getString(R.string.common_action_ok), null)
                                .show();
                    }
                }

                @Override
                public void onError(int statusCode) {
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the current temperature and condition id under the keys getWeatherInfo reads back.
     */
    private Bundle setWeatherBundle() {

        Bundle extras = new Bundle();
        extras.putDouble("WeatherTemperature", weatherTemperature);
        extras.putInt("WeatherCondition", WeatherId);

        return extras;
    }

    /**
     * Restores saved weather when weatherBundle exists and otherwise starts a live fetch. A saved
     * condition id of 0 counts as no reading, so the temperature stays hidden.
     */
    private void getWeatherInfo() {

        didFetchWeather = false;

        if (weatherBundle == null)
            getLiveWeatherInfo();

        else {
            weatherTemperature = weatherBundle.getDouble("WeatherTemperature");
            WeatherId = weatherBundle.getInt("WeatherCondition");

            if (WeatherId != 0)
                didFetchWeather = true;

            setWeatherConditions();

        }
    }

    /**
     * Requests the current weather only when the remote config flag WeatherActivated is on and
     * both coordinates are non-zero. The RxJava chain turns the unit system into a units string,
     * sends the HTTP request on the io scheduler and handles the reply on the main thread. The
     * call to setWeatherConditions at the end runs before any reply and hides the temperature
     * until one arrives.
     */
    private void getLiveWeatherInfo() {

        if (FirebaseRemoteConfig.getInstance().getBoolean("WeatherActivated")) {

            if (latitude != 0.0 && longitude != 0.0) {

                Bundle logData = new Bundle();
                logData.putString(FirebaseAnalytics.Param.ITEM_NAME, "WeathermapAPI");
                FirebaseAnalytics.getInstance(getNeeVoActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logData);

                UnitMeasurementSystemHelper unitMeasurementSystemHelper = new UnitMeasurementSystemHelper();
                // The API key comes from remote config and is appended to the query as appid.
                String WeatherAPIKEY = FirebaseRemoteConfig.getInstance().getString("WeathermapAPIKEY");

                // The stored Disposable lets onDestroy cancel the chain; it is set only when a
                // request is actually made.
                weatherRequest = unitMeasurementSystemHelper.getUnitSystem(getNeeVoActivity())
                        .map(unitMeasurementSystemCode -> getString(unitMeasurementSystemHelper.getUnitMeasurementForWeatherAPI(unitMeasurementSystemCode.getValue())))
                        .flatMap(unitMeasurement -> Single.<String>create(source -> AndroidNetworking.get(WEATHER_URL + "?lat=" + latitude + "&lon=" + longitude + "&units=" + unitMeasurement + "&appid=" + WeatherAPIKEY)
                                .build()
                                .getAsJSONObject(new JSONObjectRequestListener() {
                                    @Override
                                    public void onResponse(JSONObject json) {
                                        source.onSuccess(json.toString());
                                    }

                                    @Override
                                    public void onError(ANError anError) { /* Errors are ignored; no weather is shown */ }
                                }))
                        ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(weather -> {

                                    JSONObject weatherJSON = new JSONObject(weather);

                                    try {
                                        // Reads main.temp as the temperature and the id of the
                                        // first weather entry as the condition code. A reply
                                        // missing either is treated as no reading.
                                        weatherTemperature = weatherJSON.getJSONObject("main").getDouble("temp");
                                        WeatherId = weatherJSON.getJSONArray("weather").getJSONObject(0).getInt("id");
                                        didFetchWeather = true;
                                        setWeatherConditions();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        didFetchWeather = false;
                                        setWeatherConditions();
                                    }

                                }, throwable -> {
                                    Timber.e("TEMPERATURE ERROR");
                                }
                        );
            }
        }
        setWeatherConditions();
    }

    /**
     * With a reading, formats the temperature with no decimals and picks the condition icon, then
     * reapplies the current tab so the outdoor row appears only on the tank tab. Without one, it
     * hides the row.
     */
    private void setWeatherConditions() {

        if (didFetchWeather) {

            String temperatureText = String.format(Locale.getDefault(), "%.0fº", weatherTemperature);

            // Values such as -0.3 format as "-0º", which is shown as "0º".
            if (temperatureText.equals("-0º"))
                temperatureText = "0º";

            outdoorTempTextView.setText(temperatureText);

            WeatherConditionHelper weatherConditionHelper = new WeatherConditionHelper();
            outdoorTempImgView.setImageDrawable(weatherConditionHelper.getWeatherIcon(getNeeVoActivity(), WeatherId));

            setLayoutsVisibility(mIndex);

        } else {

            outdoorTempLayout.setVisibility(View.INVISIBLE);
        }
    }
}
