/*
 * Screen for users who are not logged in. On the first run it shows an onboarding pager; on later
 * runs it shows the login fragment in mRoot. It forwards a created account to the login fragment
 * for an automatic login. When the login response demands a password change, it opens
 * EditPasswordActivity and, on success, logs in again with the new password.
 */
package ca.vallania.nee_vo.ui.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.fcm.FirebaseCloudMessagingHelper;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.services.utils.OnBoardingFragmentStatePagerAdapter;
import ca.vallania.nee_vo.ui.fragment.CreateAccountFragment;
import ca.vallania.nee_vo.ui.fragment.LoginFragment;
import ca.vallania.nee_vo.ui.listener.AuthenticationListener;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggedOutActivity extends NeeVoActivity implements AuthenticationListener, CreateAccountFragment.OnFragmentInteractionListener {

    /**
     * Name of the preferences file that holds the onboarding flag.
     */
    public static final String APP_INFO = "AppInfo";

    public ViewPager2 viewPager;
    private RecyclerView.Adapter pagerAdapter;

    private LoginFragment mLoginFragment;
    private FirebaseCloudMessagingHelper mFirebaseCloudMessagingHelper;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged_out);

        mFirebaseCloudMessagingHelper = new FirebaseCloudMessagingHelper();
        mFirebaseCloudMessagingHelper.registerFirebaseCloudMessaging(this);
        mRoot = findViewById(R.id.logged_out_fragment_root);
        viewPager = findViewById(R.id.onboarding_view_pager);

        // The notification banner in NeeVoActivity puts the device id under "UnitId". It is kept
        // on the application so that unit can be opened later.
        String unitId = getIntent().getStringExtra("UnitId");
        if (unitId != null) {
            getNeeVoApplication().unitIdToOpen = unitId;
        }

        if (shouldDisplayOnboarding()) {
            // Swiping is turned off, so pages move only through onNextClicked.
            viewPager.setUserInputEnabled(false);

            pagerAdapter = new OnBoardingFragmentStatePagerAdapter(this, this);
            viewPager.setAdapter(pagerAdapter);

            viewPager.setVisibility(View.VISIBLE);
            mRoot.setVisibility(View.GONE);


            androidx.appcompat.app.ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_button_background_color, null)));


            // The flag is written as soon as onboarding is shown, so a user who leaves halfway
            // still gets the login screen on the next launch.
            updateDisplayOnboarding();
        } else {
            mRoot.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);

            // On a first-launch onboarding run no login fragment is added here; onExitClicked adds
            // it. A recreated activity finds the restored one again.
            if (savedInstanceState == null) {
                addDefaultFragment();
            } else {
                // The tag must match the one used in addDefaultFragment, or mLoginFragment stays
                // null after recreation.
                mLoginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LoginFragment");
            }
        }

        actionBar = this.getActionBar();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Hides the up arrow that NeeVoActivity.onCreate turned on.
        toggleTopLeftBackButton(false);
    }

    private void addDefaultFragment() {
        mLoginFragment = new LoginFragment();
        getSupportFragmentManager().beginTransaction().add(getRoot().getId(), mLoginFragment, "LoginFragment").commit();
    }


    private Boolean shouldDisplayOnboarding() {
        SharedPreferences preferences = getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
        // A missing flag reads as false, which means onboarding is shown on the first run.
        return !(preferences.getBoolean("didDisplayOnboarding", false));
    }

    private void updateDisplayOnboarding() {
        SharedPreferences preferences = getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("didDisplayOnboarding", true).apply();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAccountCreated(LoginQuery loginQuery) {
        // mLoginFragment is null while onboarding is still showing, so a new account is not logged
        // in automatically then.
        if (mLoginFragment != null) {
            mLoginFragment.setFields(loginQuery.getLogin(), loginQuery.getPassword());
            mLoginFragment.login();
        }
    }

    @Override
    public boolean onLogin(LoginQuery loginQuery, JSONObject jsonLoginReponse) {
        // The application records the login before the messaging registration id is sent.
        getNeeVoApplication().onLogin(loginQuery, jsonLoginReponse);
        mFirebaseCloudMessagingHelper.sendRegistrationIdToBackend();
        // A missing or non-boolean "MustChangePassword" leaves this false, and the normal login
        // path is taken.
        Boolean mustChangePassword = false;

        try {
            mustChangePassword = jsonLoginReponse.getBoolean("MustChangePassword");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mustChangePassword) {
            Intent intent = new Intent(this, EditPasswordActivity.class);
            intent.putExtra("forgot-password", true);
            startActivityForResult(intent, LoginFragment.REQUEST_CHANGE_PASSWORD);
            // Returns true only when the password change screen was started, and false for an
            // ordinary login.
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The password change started in onLogin has ended; the login is retried with
        // the new password and the stored login, since LoginFragment.onStop cleared the login field.
        if (requestCode == LoginFragment.REQUEST_CHANGE_PASSWORD && resultCode == RESULT_OK) {
            mLoginFragment.setFields(getNeeVoApplication().getCredentialsManager().getCredentials().getUsername(), data.getStringExtra("password"));
            mLoginFragment.login();
        }
    }

    public void onNextClicked(View view) {
        // On the last page, for example index 3 of 4, the website is opened instead of moving
        // forward.
        if (viewPager.getCurrentItem() == pagerAdapter.getItemCount() - 1) {
            Uri uri =  Uri.parse(getString(R.string.onboarding_website));
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                // Covers starting the view intent failing, for example when no app can open the
                // address.
                Toast.makeText(getActivity(), R.string.malformed_uri, Toast.LENGTH_LONG).show();
            }

        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Leaves onboarding for the login screen. It restores the normal action bar color and creates
     * the login fragment that onCreate skipped.
     */
    public void onExitClicked() {
        viewPager.setVisibility(View.GONE);
        mRoot.setVisibility(View.VISIBLE);

        androidx.appcompat.app.ActionBar actionBar  = Objects.requireNonNull(getSupportActionBar());
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_background, null)));

        addDefaultFragment();
    }
}
