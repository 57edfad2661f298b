/*
 * Collects sign-up details, checks them, and submits them as an AccountQuery through WebProxy.
 * onCreateView binds the form and wires the create button and the unit system radio group;
 * onResume preselects a radio from the device locale, which fires the change listener that sets
 * systemCode. createAccount ignores calls while callInProgress is set, so repeated taps or menu
 * presses send one request. On success it saves the chosen unit system, pops this screen, and
 * hands the email and password to the host activity, which onAttach requires to implement
 * OnFragmentInteractionListener.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.enums.UnitMeasurementSystemCode;
import ca.vallania.nee_vo.services.queries.AccountQuery;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;

import java.net.HttpURLConnection;

/**
 * Fragment used to create an account
 */
public class CreateAccountFragment extends NeeVoFragment
{
	private EditText firstnameText;
	private EditText lastnameText;
	private EditText phoneText;
	private EditText address1Text;
	private EditText address2Text;
	private EditText emailText;
	private EditText emailConfirmText;
	private EditText passwordText;
	private EditText passwordConfirmText;
    private RadioGroup unitMeasurementSystems;
	private Button btnCreateAccount;

	private ActionBar mActionBar;
	private OnFragmentInteractionListener mListener;

    /**
     * False after view creation, set true just before the request, and reset by the result and
     * error callbacks.
     */
    private Boolean callInProgress;

    /**
     * Starts as METRIC and is overwritten by the radio listener whenever a selection is made.
     */
    private UnitMeasurementSystemCode systemCode = UnitMeasurementSystemCode.METRIC;

	/**
	 * Host callback that receives the email and password used for the newly created account.
	 */
	public interface OnFragmentInteractionListener
	{
		void onAccountCreated(LoginQuery loginData);
	}

	// LIFE CYCLE
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_create_account, container, false);

        firstnameText = rootView.findViewById(R.id.firstname_edittext);
		lastnameText = rootView.findViewById(R.id.lastname_edittext);
		phoneText = rootView.findViewById(R.id.phone_edittext);
		address1Text = rootView.findViewById(R.id.address1_edittext);
		address2Text = rootView.findViewById(R.id.address2_edittext);
		emailText = rootView.findViewById(R.id.email_edittext);
		emailConfirmText = rootView.findViewById(R.id.confirm_email_edittext);
		passwordText = rootView.findViewById(R.id.password_edittext);
		passwordConfirmText = rootView.findViewById(R.id.confirm_password_edittext);
        unitMeasurementSystems = rootView.findViewById(R.id.unit_systems);
		btnCreateAccount = rootView.findViewById(R.id.btn_create_account);

        unitMeasurementSystems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the metric button, including -1 when the group is cleared,
                // maps to US.
                if(checkedId == R.id.radio_btn_metric) {
                    systemCode = UnitMeasurementSystemCode.METRIC;
                }
                else {
                    systemCode = UnitMeasurementSystemCode.US;
                }
            }
        });

		btnCreateAccount.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				createAccount();
			}
		});

		// Reset with each new view, so a recreated view never starts locked out.
		this.callInProgress = false;


		setHasOptionsMenu(true);
		// Shows the back arrow, since this screen is pushed on top of another.
		getNeeVoActivity().toggleTopLeftBackButton(true);
		setActivityTitleWithColor(getResources().getString(R.string.title_create_account));

		return rootView;
	}

    @Override
    public void onResume(){
        super.onResume();

        // Check phone country
        String deviceCountry = getNeeVoActivity().getResources().getConfiguration().locale.getCountry();
        // Locale countries are two-letter codes, so "US" is the usual match. This runs on every
        // resume and overrides a choice the user made before leaving, e.g. a US device picking
        // metric returns to US.
        if (deviceCountry.equalsIgnoreCase("US") || deviceCountry.equalsIgnoreCase("USA")) {
            // Device on US preselect US measurement system
            unitMeasurementSystems.check(R.id.radio_btn_us);
        } else {
            // Otherwise preselect Metric
            unitMeasurementSystems.check(R.id.radio_btn_metric);
        }
    }

	/**
	 * Inflates nothing, so this fragment adds no menu items of its own.
	 */
	@Override
	public void	onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Goes through the same createAccount path, so the in-progress guard and validation
			// still apply.
			case R.id.action_create:
				createAccount();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean validateForm()
	{
        if(TextUtils.isEmpty(firstnameText.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();

            return false;
        }

        if(TextUtils.isEmpty(lastnameText.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();

            return false;
        }

        if(TextUtils.isEmpty(emailText.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();

            return false;
        }

        if(TextUtils.isEmpty(emailConfirmText.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();

            return false;
        }

        if(TextUtils.isEmpty(passwordText.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();

            return false;
        }

        if(TextUtils.isEmpty(passwordConfirmText.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();

            return false;
        }

        if(!emailText.getText().toString().equals(emailConfirmText.getText().toString())) {
            Toast.makeText(getActivity(), R.string.email_not_matching_error, Toast.LENGTH_LONG).show();

            return false;
        }

        if(!passwordText.getText().toString().equals(passwordConfirmText.getText().toString()))
        {
            Toast.makeText(getActivity(), R.string.passwords_not_matching_error, Toast.LENGTH_LONG).show();

            return false;
        }

		return true;
	}

	public void createAccount() {
        // Drops calls while a request is pending.
        if(this.callInProgress) {
            return;
        }

        if(this.validateForm()) {
            AccountQuery accountData = new AccountQuery();
            accountData.setFirstName(firstnameText.getText().toString());
            accountData.setLastName(lastnameText.getText().toString());

            accountData.setAddress1(address1Text.getText().toString());
            accountData.setAddress2(address2Text.getText().toString());
            accountData.setPhoneNumber(phoneText.getText().toString());

            accountData.setEmail(emailText.getText().toString());
            accountData.setPassword(passwordText.getText().toString());
            accountData.setMeasurementSystem(systemCode.getValue());

            // Set only after validation passes, so a rejected form never locks the button.
            this.callInProgress = true;
            WebProxy serviceCaller = new WebProxy(getNeeVoActivity());
            serviceCaller.createAccount(accountData, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {

                    // A 409 arrives as a result, not an error, meaning the email is taken; every
                    // other code reaching onResult is treated as success.
                    if (callResponse.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
                        Toast.makeText(getActivity(), R.string.created_account_error_existing_user, Toast.LENGTH_LONG).show();
                    } else {
                        LoginQuery loginData = new LoginQuery();
                        // Credentials are read from the fields again when the response arrives.
                        loginData.setLogin(emailText.getText().toString());
                        loginData.setPassword(passwordText.getText().toString());

                        UnitMeasurementSystemHelper helper = new UnitMeasurementSystemHelper();
                        helper.setUnitSystem(getNeeVoActivity(), systemCode, true);

                        // The screen is popped before the listener runs, so the host acts with
                        // this screen already gone.
                        getNeeVoActivity().backPressed();
                        mListener.onAccountCreated(loginData);
                    }

                    callInProgress = false;
                }

                @Override
                public void onError(int code) {
                    final Activity activity = getActivity();
                    if(activity == null){
                        return;
                    }

                    Toast.makeText(activity, R.string.created_account_error, Toast.LENGTH_LONG).show();
                    callInProgress = false;
                }
            });

        }
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host must implement the listener; the rethrow names the activity so a missing
			// implementation fails at attach time.
			this.mListener = (OnFragmentInteractionListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so the fragment stops holding the activity once detached.
		this.mListener = null;
	}
}
