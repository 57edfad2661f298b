/*
 * Login screen that signs the user in through WebProxy and then opens the unit list. When the view
 * is built, loadCredentials copies any stored credentials into mUsername and mPassword. initForm
 * then fills the fields and starts a login at once if both values exist. login swaps the button
 * for a progress bar and sends the typed values. The hosting activity, which onAttach requires to
 * be an AuthenticationListener, may take over the answer; otherwise UnitListActivity is started.
 * onStop wipes both fields and restores the button.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.security.Credentials;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;
import ca.vallania.nee_vo.ui.listener.AuthenticationListener;

import org.json.JSONException;

public class LoginFragment extends NeeVoFragment {

    private static final String LOG_TAG = "LoginFragment";


    public static final int REQUEST_CHANGE_PASSWORD = 2;

    private EditText email_text;
    private EditText password_text;
    private Button mLogin;
    private ProgressBar loadingIndicator;

    private String mUsername, mPassword;

    private AuthenticationListener mListener;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mLogin = view.findViewById(R.id.button_login);
        Button mRegister =view.findViewById(R.id.button_create_account);
        Button forgotPassword = view.findViewById(R.id.button_forgot_password);
        email_text =view.findViewById(R.id.email_text);
        password_text = view.findViewById(R.id.password_text);
        loadingIndicator = view.findViewById(R.id.login_progress_bar);

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                CreateAccountFragment createAccountFragment = new CreateAccountFragment();
                getNeeVoActivity().navigateTo(createAccountFragment, "CreateAccountFragment");
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ForgotPasswordFragment newFragment = new ForgotPasswordFragment();
                getNeeVoActivity().navigateTo(newFragment, "ForgotPasswordFragment");
            }
        });


        // loadCredentials must run before initForm, because initForm decides on auto login from
        // the values it loads. Both run after the views are bound because they write into them.
        loadCredentials();
        initForm();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu each time it is prepared leaves this screen with no action bar items,
        // whatever the activity inflated.
        menu.clear();
    }



    private void loadCredentials(){
        // The stored credentials are read only when loading succeeds; otherwise both values stay
        // null and no auto login happens.
        if(getNeeVoActivity().getNeeVoApplication().getCredentialsManager().loadStoredCredentials()){
            Credentials credentials = getNeeVoActivity().getNeeVoApplication().getCredentialsManager().getCredentials();
            mUsername = credentials.getUsername();
            mPassword = credentials.getPassword();
        }
    }

    /**
     * Fill login fields with stored login and password if any. Will auto log in if both values are
     * set.
     */
    public void initForm() {
        // Only null blocks auto login: a stored empty string still counts as set and would start a
        // login with an empty field.
        Boolean canLogin = (mUsername != null && mPassword != null);
        email_text.setText(mUsername);
        password_text.setText(mPassword);
        // Auto login.
        if (canLogin) {
            mLogin.requestFocus();
            login();
        }
    }

    /**
     * Clear all fields.
     */

    private void clearFields(){
        email_text.setText("");
        password_text.setText("");
    }


    /**
     * Set username and password.
     *
     * @param username
     * @param password
     */
    public void setFields(String username, String password) {
        // A null argument leaves the matching field unchanged, so one value can be set without
        // touching the other.
        if (username != null) {
            email_text.setText(username);
        }
        if (password != null) {
            password_text.setText(password);
        }
    }

    /**
     * Show the login button and hide the progress bar, or the reverse.
     *
     * @param bVisible
     */
    private void setLoginButtonVisibility(Boolean bVisible) {
        if (bVisible) {
            loadingIndicator.setVisibility(View.GONE);
            mLogin.setVisibility(View.VISIBLE);
        } else {
            loadingIndicator.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.GONE);
        }
    }


    @Override public void onResume() {
        super.onResume();
        // super.onResume has already set the title from mActivityTitle, which this class never
        // sets, so the title is briefly "Nee-Vo" before the empty title below. Putting back
        // mUsername restores the email that onStop cleared; after a successful login it is the
        // email that was used.
        email_text.setText(mUsername);
        getNeeVoActivity().setTitle("");
        getNeeVoActivity().toggleTopLeftBackButton(false);
        getNeeVoActivity().setTitle("");
    }

    /**
     * Login to the app.
     */
    public void login() {
        // The button stays hidden until an answer arrives, which keeps the same login from being
        // sent twice.
        setLoginButtonVisibility(false);
        final LoginQuery loginQuery = new LoginQuery();
        loginQuery.setLogin(email_text.getText().toString());
        loginQuery.setPassword(password_text.getText().toString());

        WebProxy webProxy = new WebProxy(this.getNeeVoActivity());
        webProxy.login(loginQuery, new ICallback() {
            @Override
            public void onResult(CallResponse answer) {
                if(getActivity()==null){
                    return;
                }
                if(mListener!=null){
                    // A true return means the activity handled this login itself, so the form is
                    // only restored and the unit list is not opened.
                    if(mListener.onLogin(loginQuery, answer.getJSONObject())){
                        setLoginButtonVisibility(true);
                        return;
                    }
                }
                // The email is kept for onResume. The fields are cleared before the new activity
                // starts, so the password does not stay in the form.
                mUsername = email_text.getText().toString();
                clearFields();
                Intent intent = new Intent(getActivity(), UnitListActivity.class);
                startActivity(intent);
                Boolean mustChangePassword = false;
                try {
                    // A missing or non-boolean "MustChangePassword" is logged and treated as
                    // false, so no toast is shown.
                    mustChangePassword = answer.getJSONObject().getBoolean("MustChangePassword");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(mustChangePassword){
                    Toast.makeText(LoginFragment.this.getActivity(), getResources().getString(R.string.must_change_password), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(int errorCode) {
                // This call runs before the detached check, so it happens even when the screen has
                // been left.
                WebProxy.setLoginQuery(null);
                if(getActivity()==null){
                    return;
                }
                Toast.makeText(LoginFragment.this.getActivity(), getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                setLoginButtonVisibility(true);
            }
        });
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement AuthenticationListener fails here at attach time,
            // with a message naming the activity, instead of later in a login callback.
            mListener = (AuthenticationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement AuthenticationListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen wipes both fields and brings the button back, so a return starts from
        // an empty form. onResume then puts back only the email.
        this.clearFields();
        this.setLoginButtonVisibility(true);
    }

}
