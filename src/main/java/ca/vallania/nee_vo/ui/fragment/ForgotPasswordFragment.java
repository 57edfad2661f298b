/*
 * Collects an email address and asks the server, through WebProxy, to send a temporary password
 * for it. A click hides the keyboard, then sendPasswordRecovery builds the query and waits for an
 * asynchronous callback. The button stays disabled from the click until an error answer comes
 * back, so a second request cannot be sent while one is pending. On success a toast is shown and
 * the screen goes back to the previous one.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.queries.TemporaryPasswordQuery;

import java.net.HttpURLConnection;

public class ForgotPasswordFragment extends NeeVoFragment {

    private EditText email;
    private Button forgotPasswordBtn;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        email = view.findViewById(R.id.forgotpass_email_edittext);

        forgotPasswordBtn = view.findViewById(R.id.button_forgot_password);
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UnitFragment.hideKeyboardFrom(ForgotPasswordFragment.this.getActivity(), v);
                sendPasswordRecovery();
            }
        });
        // Keeps the soft keyboard hidden when the screen opens and shows the back arrow. The title
        // is stored with the primary text color and applied by NeeVoFragment.onResume.
        getNeeVoActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getNeeVoActivity().toggleTopLeftBackButton(true);
        this.setActivityTitleWithColor(getResources().getString(R.string.title_forgot_password));
        return view;
    }

    private void sendPasswordRecovery(){
        forgotPasswordBtn.setEnabled(false);
        TemporaryPasswordQuery temporaryPasswordQuery = new TemporaryPasswordQuery();
        temporaryPasswordQuery.setEmail(email.getText().toString());

        WebProxy webProxy = new WebProxy(this.getNeeVoActivity());
        webProxy.sendTemporaryPassword(temporaryPasswordQuery, new ICallback(){

            @Override
            public void onResult(CallResponse answer) {
                // The answer can arrive after the fragment has been detached; with no activity
                // there is nothing to show or navigate, so the answer is dropped.
                if(getActivity()==null){
                    return;
                }
                Toast.makeText(getActivity(), R.string.sent_password, Toast.LENGTH_LONG).show();
                getNeeVoActivity().backPressed();
            }

            @Override
            public void onError(int errorCode) {
                if(getActivity()==null){
                    return;
                }
                forgotPasswordBtn.setEnabled(true);
                // HTTP 410 gets an account-specific message; every other error code gets the
                // generic failure message.
                if (errorCode == HttpURLConnection.HTTP_GONE) {
                    Toast.makeText(getActivity(), R.string.sent_password_account_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.sent_password_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
