/*
 * Base activity for the app's screens. onCreate fixes portrait orientation and sets up networking,
 * remote config, crash reporting, logging, review prompts and the action bar look. It also starts
 * a user-info fetch whose result is only logged. onResume and onPause register and unregister the
 * in-app notification receiver. Back and up both go through backPressed, which pops the fragment
 * back stack before finishing. Subclasses must set mRoot after setContentView, because getRoot and
 * navigateTo place fragments in its id.
 */
package ca.vallania.nee_vo.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.NeeVoApplication;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.fcm.NotificationHelper;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.util.AppReviewManager;
import ca.vallania.nee_vo.util.CrashlyticsTree;
import ca.vallania.nee_vo.util.SharedPreferencesManager;

import com.androidnetworking.AndroidNetworking;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import timber.log.Timber;

@SuppressWarnings("unused")
@SuppressLint("Registered")
public class NeeVoActivity extends AppCompatActivity {
    /**
     * Container that fragments are added to. It stays null until the subclass assigns it, so
     * getRoot().getId() must not run before then.
     */
    public ViewGroup mRoot;

    public Skin mUnitSkin;

    public ViewGroup getRoot() {
        return mRoot;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AndroidNetworking.initialize(getApplicationContext());
        // Defaults come first so reads have values before any fetch. A fetched set, cached for
        // 3600 s, replaces them only when activate runs after a successful fetch.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        FirebaseRemoteConfig.getInstance().fetch(3600L).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                FirebaseRemoteConfig.getInstance().activate();
            }
        });
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        initAppReviewManager();
        // Planted by the first activity created only, so each log is sent once.
        if (Timber.treeCount() == 0) {
            Timber.plant(new CrashlyticsTree());
        }

        // Send Rx exceptions to Timber/Crashlytics
        RxJavaPlugins.setErrorHandler(Timber::e);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));

        // Every screen shows the up arrow by default; LoggedOutActivity turns it off.
        toggleTopLeftBackButton(true);
        updateActionBarAppearance();
        SharedPreferencesManager.instance(getApplicationContext());

        try {
            // Runs on every activity creation. The subscribe has no error callback, so a failure
            // goes to the RxJava error handler set above, which logs through Timber.
            new WebProxy(this).getUserInfos()
                    .doOnSuccess(
                            response -> Timber.i("[NeeVoActivity] - (onCreate) - Users infos fetched"))
                    .subscribe();
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("GestureBackNavigation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    public void toggleTopLeftBackButton(Boolean showOrHide) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(showOrHide);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up goes through the same logic as the back key; super is still called afterwards.
        if (item.getItemId() == android.R.id.home) {
            backPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void backPressed() {

        // Pops one fragment when the back stack has entries. With none, the activity finishes,
        // except UnitListActivity, which stays open.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (this instanceof UnitListActivity) {
                return;
            }
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the previous current activity before replacing it, so the rate dialog is checked
        // when the user returns from a unit screen.
        if (getNeeVoApplication().getCurrentActivity() instanceof UnitActivity || getNeeVoApplication().getCurrentActivity() instanceof UnitBrandedActivity) {
            AppReviewManager.shouldShowRateDialog(this);
        }

        getNeeVoApplication().setCurrentActivity(this);
        getNeeVoApplication().reloadCredentials();
        // Paired with the unregister in onPause, so banners appear only on the screen in the
        // foreground.
        registerReceiver(notificationReceiver, new IntentFilter("NeeVoNotification"));
    }

    public Skin getUnitSkin() {
        return mUnitSkin;
    }

    public void setUnitSkin(Skin unitSkin) {
        mUnitSkin = unitSkin;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(notificationReceiver);
    }

    public NeeVoApplication  getNeeVoApplication() {
        return (NeeVoApplication) getApplication();
    }

    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationHelper.ShowNotificationBanner(getActivity(), intent, onClickWrapper);
            // Marks the broadcast handled with RESULT_OK, which the sender of an ordered broadcast
            // can read.
            setResultCode(Activity.RESULT_OK);
        }
    };

    /**
     * The banner token is the notification intent. Its device id is passed on as "UnitId" to
     * LoggedOutActivity, which stores it for opening the unit.
     */
    OnClickWrapper onClickWrapper = new OnClickWrapper("OnClickBanner", (view, token) -> {
        String propaneId = ((Intent) token).getStringExtra("PropaneDeviceId");
        Intent intentOpenApp = new Intent(getApplicationContext(), LoggedOutActivity.class);
        intentOpenApp.setAction(Intent.ACTION_MAIN);
        intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentOpenApp.putExtra("UnitId", propaneId);
        startActivity(intentOpenApp);
    });

    public void navigateTo(Fragment fragment, String popAction) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replaces the current fragment and records the change under popAction, so backPressed can
        // pop back to the previous one.
        fragmentManager.beginTransaction().replace(getRoot().getId(), fragment).addToBackStack(popAction).commit();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    public void updateActionBarAppearance() {
        ActionBar actionBar = getSupportActionBar();
        View appBackground = findViewById(android.R.id.content);

        if (actionBar != null) {
            ColorDrawable colorDrawable
                = new ColorDrawable();

            // One color is used for the bar, the stacked bar and the content background.
            colorDrawable.setColor(getResources().getColor(R.color.app_background));
            actionBar.setBackgroundDrawable(colorDrawable);
            actionBar.setStackedBackgroundDrawable(colorDrawable);
            updateHomeIndicatorDrawable(actionBar, getResources().getColor(R.color.primary_text_color));
            appBackground.setBackground(colorDrawable);
        }
        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_background));
    }

    public void updateHomeIndicatorDrawable(ActionBar actionBar, int drawableColor) {
        Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_back);
        // mutate keeps the color filter on this copy only, so other users of the same drawable are
        // not tinted.
        upArrow.mutate();
        upArrow.setColorFilter(drawableColor, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);
    }

    private void initAppReviewManager() {
        // Thresholds handed to AppReviewManager, which the rate-dialog check in onResume relies
        // on.
        AppReviewManager
                .initWith(this)
                .setInstallDays(14)
                .setLaunchTimes(14)
                .setRemindInterval(10)
                .monitor();
    }

    /**
     * Gives inner classes such as notificationReceiver a way to reach the activity itself.
     */
    public Activity getActivity() {
        return this;
    }
}
