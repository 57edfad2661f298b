/*
 * Account screen that shows the user's profile, keeps the chosen unit system and offers password
 * change, terms of use, logout, account deletion and editing. The profile arrives asynchronously
 * from WebProxy into the mUserInfo cache, and fillAccountInfos copies that cache into the text
 * views. Results from the edit screen update the same cache. systemCode is written by the radio
 * listener and by the asynchronous unit-system load, and onPause saves it.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.NeeVoApplication;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.enums.UnitMeasurementSystemCode;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.ui.activity.EditAccountActivity;
import ca.vallania.nee_vo.ui.activity.EditPasswordActivity;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.TermOfUseActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends NeeVoFragment {
    /**
     * Request code that onActivityResult matches to recognise the edit-account result.
     */
    public static int REQUEST_EDIT_ACCOUNT = 1;
    private TextView firstname_textview;
    private TextView lastname_textview;
    private TextView address1_textview;
    private TextView address2_textview;
    private TextView phone_textview;
    private TextView appVersion;
    private RadioGroup unitMeasurementSystems;
    /**
     * Starts as an empty object, so onActivityResult can write into it even before the server
     * answer replaces it.
     */
    private JSONObject mUserInfo = new JSONObject();
    /**
     * Stays null until the stored unit system loads or the user picks one, and is saved back in
     * onPause once set.
     */
    private UnitMeasurementSystemCode systemCode = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        firstname_textview = view.findViewById(R.id.firstname_show_account_textview);
        lastname_textview = view.findViewById(R.id.lastname_show_account_textview);
        address1_textview = view.findViewById(R.id.address1_show_account_textview);
        address2_textview = view.findViewById(R.id.address2_show_account_textview);
        phone_textview = view.findViewById(R.id.phone_show_account_textview);
        appVersion = view.findViewById(R.id.about_app_version);
        unitMeasurementSystems = view.findViewById(R.id.unit_systems);
        // Registered before loadUnitSystem, so the loader's programmatic check() also passes
        // through here. Any id other than the metric button maps to US.
        unitMeasurementSystems.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_btn_metric)
            {
                systemCode = UnitMeasurementSystemCode.METRIC;
            }
            else {
                systemCode = UnitMeasurementSystemCode.US;
            }
        });
        // Returns at once; the stored system is applied later on the main thread.
        loadUnitSystem();
        Button button_change_password = view.findViewById(R.id.button_change_password);
        Button button_logout = view.findViewById(R.id.button_logout);
        Button button_term_of_use = view.findViewById(R.id.button_term_of_use);
        Button button_delete_account = view.findViewById(R.id.button_delete_account);

        button_change_password.setOnClickListener(v -> {
            Intent intent = new Intent(getNeeVoActivity(), EditPasswordActivity.class);
            intent.putExtra("forgot-password", false);
            startActivity(intent);
        });

        button_term_of_use.setOnClickListener(v -> {startActivity(new Intent(getNeeVoActivity(), TermOfUseActivity.class));});

        // Runs the application's logout handling first, then opens LoggedOutActivity. CLEAR_TOP
        // removes any activities above an existing instance of it in the task, and finish closes
        // the host activity.
        button_logout.setOnClickListener(v -> {
            getNeeVoActivity().getNeeVoApplication().onLogout();
            Intent intent = new Intent(getNeeVoActivity(), LoggedOutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getNeeVoActivity().finish();
        });
        button_delete_account.setOnClickListener(v -> {

            // Deletion runs only from the Yes button; Cancel has no listener and just dismisses.
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.delete_account_title))
                    .setMessage(getResources().getString(R.string.delete_account_message))
                    .setPositiveButton(R.string.common_action_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAccount();
                        }
                    })
                    .setNegativeButton(R.string.common_action_cancel, null)
                    .create();
            // An outside tap does not dismiss the dialog, so the user must pick a button. The
            // title feature is requested before show, as window features must be.
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        });

        // Needed for onCreateOptionsMenu to be called, which adds the edit action.
        setHasOptionsMenu(true);
        loadAccountInfo();
        setActivityTitleWithColor(getResources().getString(R.string.title_account));

        return view;
    }

    /**
     * Observing on the main thread is what allows the RadioGroup to be changed in the callback.
     * Any value other than US checks the metric button.
     */
    public void loadUnitSystem()
    {
        new UnitMeasurementSystemHelper().getUnitSystem(getNeeVoActivity()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(systemcode -> {
                    if (systemcode == UnitMeasurementSystemCode.US)
                    {
                        unitMeasurementSystems.check(R.id.radio_btn_us);
                    }
                    else {
                        unitMeasurementSystems.check(R.id.radio_btn_metric);
                    }

                    // check() has already set systemCode through the listener; this keeps it equal
                    // to the loaded value.
                    systemCode = systemcode;
                });
    }

    /**
     * Saves on every pause, whether or not the selection changed, unless no unit system is known
     * yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (systemCode != null) {
            new UnitMeasurementSystemHelper().setUnitSystem(getNeeVoActivity(), systemCode);
        }
    }

    /**
     * On success the whole cache is replaced by the response object and the views are refilled. A
     * MissingCredentialsException thrown by the call is only printed, with no message to the user.
     */
    private void loadAccountInfo(){
        WebProxy proxy = new WebProxy(getNeeVoActivity());
        try {
            proxy.getUserInfos(new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    mUserInfo = callResponse.getJSONObject();
                    fillAccountInfos();
                }

                @Override
                public void onError(int code) {
                    // The answer can arrive after the fragment is detached, when there is no
                    // context for the toast.
                    if(getActivity() == null){
                        return;
                    }
                    Toast.makeText(getActivity(), "Could not acquire informations", Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }
    private void deleteAccount() {
        WebProxy proxy = new WebProxy(getNeeVoActivity());
        // Kept for the answer, which may come after the user has left this screen.
        final NeeVoApplication application = getNeeVoActivity().getNeeVoApplication();
        try {
            // The application-level cleanup runs even if the fragment has been detached; the
            // navigation and toast happen only while it is still attached.
            proxy.deleteAccountAndUser(new ICallback() {
                @Override
                public void onResult(CallResponse result) {
                    application.onDeleteAccount();
                    if(getActivity() == null){
                        return;
                    }
                    Intent intent = new Intent(getNeeVoActivity(), LoggedOutActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AccountFragment.this.startActivity(intent);
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_account_deleted), Toast.LENGTH_LONG).show();
                    getNeeVoActivity().finish();
                }

                @Override
                public void onError(int error) {
                    if(getActivity() == null){
                        return;
                    }
                    Toast.makeText(getActivity(), "Could not acquire informations", Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Could not acquire informations", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * getString throws on a missing or null key, so the first failing field stops the remaining
     * ones while earlier fields keep their new text. The version line is set whether or not the
     * JSON reads succeed.
     */
    private void fillAccountInfos(){
        try {
            firstname_textview.setText(mUserInfo.getString("FirstName"));
            lastname_textview.setText(mUserInfo.getString("LastName"));
            address1_textview.setText(mUserInfo.getString("Address"));
            address2_textview.setText(mUserInfo.getString("Address2"));
            phone_textview.setText(mUserInfo.getString("PhoneNumber"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String version = "2.0.2.279" ;
        appVersion.setText("Version: "+version);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_simple_edit, menu);
        super.updateMenuColors(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens the edit screen for a result; onActivityResult recognises it by
        // REQUEST_EDIT_ACCOUNT.
        if(item.getItemId() == R.id.action_edit) {
            startActivityForResult(new Intent(getNeeVoActivity(), EditAccountActivity.class), REQUEST_EDIT_ACCOUNT);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The edited values overwrite the cached user info and the fields are refilled. If
     * loadAccountInfo has not completed, the cached user info holds only the edited values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK){

            // A missing extra yields null, and JSONObject.put with a null value removes that key,
            // so fillAccountInfos would then stop at that field.
            if (requestCode == REQUEST_EDIT_ACCOUNT){
                try {
                    mUserInfo.put("FirstName",data.getStringExtra("firstname"));
                    mUserInfo.put("LastName",data.getStringExtra("lastname"));
                    mUserInfo.put("Address",data.getStringExtra("address1"));
                    mUserInfo.put("Address2",data.getStringExtra("address2"));
                    mUserInfo.put("PhoneNumber",data.getStringExtra("phone"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.fillAccountInfos();
            }
        }
        // Passed to the superclass for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
