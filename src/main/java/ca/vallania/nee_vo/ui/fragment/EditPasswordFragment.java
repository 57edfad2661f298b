/*
 * Lets the user set a new password and sends the change to the server. It works in two modes,
 * chosen by the "forgot-password" intent extra. In forgot mode, the old-password field is filled
 * from stored credentials and hidden. On success it returns the new password to the caller. In
 * normal mode, it reports the change to the application instead. Result toasts are skipped once
 * the fragment has lost its activity.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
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
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.ChangePasswordQuery;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

import java.net.HttpURLConnection;

public class EditPasswordFragment extends NeeVoFragment {

    private EditText oldPasswordText;
    private EditText newPasswordText;
    private EditText newPasswordConfirmText;
    /**
     * Set in onCreateView and read by the success callback, so changePassword relies on
     * onCreateView having run first.
     */
    private Boolean mForgotPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_password, container, false);
        oldPasswordText = v.findViewById(R.id.old_password_edittext);
        newPasswordText = v.findViewById(R.id.new_password_edittext);
        newPasswordConfirmText = v.findViewById(R.id.new_password_confirm_edittext);

        Button changePasswordButton = v.findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnitFragment.hideKeyboardFrom(getActivity(), view);
                changePassword();
            }
        });

        // A missing extra means normal mode.
        mForgotPassword = getNeeVoActivity().getIntent().getBooleanExtra("forgot-password", false);
        if (mForgotPassword) {
            View viewOldPassword = v.findViewById(R.id.view_old_password);
            View viewOldPasswordField = v.findViewById(R.id.view_old_password_field);

            // Prefilling from stored credentials means the query sends the stored password as the
            // old one, with no user input.
            oldPasswordText.setText(getNeeVoActivity().getNeeVoApplication().getCredentialsManager().getCredentials()
                    .getPassword());

            viewOldPassword.setVisibility(View.GONE);
            viewOldPasswordField.setVisibility(View.GONE);
        }

        // Keeps the soft keyboard closed when the screen opens.
        getNeeVoActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setActivityTitleWithColor(getResources().getString(R.string.change_password_title));

        return v;
    }

    /**
     * Only the new password is checked: it must be non-empty and equal its confirmation. For
     * example, "abc" against "abd" shows the mismatch toast and sends no request. An empty old
     * password is not rejected here.
     */
    public void changePassword() {
        final String newPassword = newPasswordText.getText().toString();

        if (newPassword.isEmpty()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_password_error), Toast.LENGTH_LONG).show();
            return;
        }

        if (!newPassword.equals(newPasswordConfirmText.getText().toString())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.passwords_not_matching_error), Toast.LENGTH_LONG).show();
            return;
        }

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        // Kept for the answer, which may come after the user has left this screen.
        final NeeVoActivity activity = getNeeVoActivity();

        ChangePasswordQuery changePasswordQuery = new ChangePasswordQuery();
        changePasswordQuery.setOldPassword(oldPasswordText.getText().toString());
        changePasswordQuery.setNewPassword(newPassword);

        try {
            webProxy.changePassword(changePasswordQuery, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // Forgot mode passes the new password back through the activity result, while
                    // normal mode lets the application update its own copy. Both go through the
                    // activity captured before the call.
                    if (mForgotPassword) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("password", newPassword);
                        activity.setResult(Activity.RESULT_OK, returnIntent);
                    } else {
                        activity.getNeeVoApplication().onPasswordModified(newPassword);
                    }

                    // The answer can arrive after the user has left this screen.
                    if (getActivity() == null) return;

                    Toast.makeText(getActivity(), getResources().getString(R.string.change_password_success), Toast.LENGTH_LONG).show();

                    getNeeVoActivity().onBackPressed();
                }

                @Override
                public void onError(int statusCode) {
                    if (getActivity() == null) return;

                    // A 401 means the server rejected the old password; every other status gets
                    // the generic failure message.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.change_password_bad_password), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.password_modification_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (MissingCredentialsException exception) {
            exception.printStackTrace();
            // Unlike the edit-account screen, missing credentials here also tell the user the
            // change failed.
            Toast.makeText(getActivity(), getResources().getString(R.string.password_modification_error), Toast.LENGTH_SHORT).show();
        }
    }
}
