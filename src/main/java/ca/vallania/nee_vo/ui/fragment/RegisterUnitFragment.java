/*
 * Lets the user register a unit by typing an activation code, sending it through WebProxy and
 * acting on the answer. The register button's click checks the field with validateForm, builds a
 * RegisterPropaneDeviceRequestQuery and hands it to addUnit. addUnit disables the button until a
 * callback or a credentials failure enables it again. The numeric code in the response is mapped
 * by RegisterUnitReturnCode.lookup, either to navigation toward NicknameUnitFragment with the
 * returned unit details or to a toast. A separate help button opens a full-screen popup over a
 * blurred BlurLayout, and the popup's close button undoes both.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.RegisterPropaneDeviceRequestQuery;

import io.alterac.blurkit.BlurLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUnitFragment extends NeeVoFragment {

    private Button btnRegisterUnit;
    private EditText txtActivationCode;
    /**
     * Hidden except while the help popup is open; its blur is started when the popup opens and
     * paused when it closes.
     */
    private BlurLayout blurLayout;

    private Button mHelpButton;
    /**
     * Replaced by a new PopupWindow on each help click; the close listener dismisses whichever
     * popup this field holds when it runs.
     */
    private PopupWindow mHelpPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_register_unit, container, false);

        txtActivationCode = view.findViewById(R.id.activation_code_edittext);
        btnRegisterUnit = view.findViewById(R.id.button_register_unit);

        blurLayout = view.findViewById(R.id.blurLayout);

        btnRegisterUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  Make sure there is an activation code, then do the API call
                if (validateForm()) {
                    // The query carries only the typed text as its authorization code; surrounding
                    // spaces are sent unchanged.
                    RegisterPropaneDeviceRequestQuery registerUnitQuery = new RegisterPropaneDeviceRequestQuery();
                    registerUnitQuery.setAuthorizationCode(txtActivationCode.getText().toString());
                    addUnit(registerUnitQuery);
                }
            }
        });

        // popup window for help button
        mHelpButton = view.findViewById(R.id.unit_register_help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Uses the activity's inflater with a null root, because the popup view has no
                // parent to take layout parameters from.
                LayoutInflater inflater = (LayoutInflater)getActivity().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.custom_popup_layout, null);

                // MATCH_PARENT in both directions makes the popup cover the whole screen.
                mHelpPopup = new PopupWindow(
                        popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mHelpPopup.setAnimationStyle(R.style.popup_window_animation);

                TextView txtInstructions = popupView
                        .findViewById(R.id.popup_txt_instructions);
                txtInstructions.setText(R.string.RegisterTank_popup_instructions);

                Button btnClosePopup = popupView.findViewById(R.id.popup_btn_close);
                btnClosePopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing and then hiding the blur keeps the blurred layer from staying
                        // on screen behind a closed popup.
                        mHelpPopup.dismiss();

                        blurLayout.pauseBlur();
                        blurLayout.setVisibility(View.GONE);
                    }
                });

                // Anchored to the fragment's root view and centred with zero offsets.
                mHelpPopup.showAtLocation(view, Gravity.CENTER, 0, 0);

                blurLayout.setVisibility(View.VISIBLE);
                blurLayout.startBlur();
            }
        });

        setActivityTitleWithColor(getResources().getString(R.string.title_register_unit));

        return view;
    }

    public boolean validateForm() {
        // TextUtils.isEmpty is true only for null or zero-length text, so a code of only spaces
        // passes this check.
        if (TextUtils.isEmpty(txtActivationCode.getText())) {
            Toast.makeText(this.getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Button state is restored in both callbacks, and when missing credentials stop the call.
     */
    private void addUnit(RegisterPropaneDeviceRequestQuery addUnitQuery) {
        // Disabled first so repeated taps can't send a second registration while one is pending;
        // every exit path below sets it back to true.
        btnRegisterUnit.setEnabled(false);
        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.registerPropaneDevice(addUnitQuery, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // The answer can arrive after the user has left this screen.
                    if (getActivity() == null) return;

                    // Re-enabled before parsing, so the button stays usable whatever the response
                    // contains.
                    btnRegisterUnit.setEnabled(true);
                    try {
                        // The "RegisterPropaneDevice" value is read as a string and parsed to an
                        // int. For example, "4" becomes Expired and shows the expired message,
                        // while 0 or any number outside 1 to 5 becomes Unknown and reaches the
                        // final branch.
                        RegisterUnitReturnCode returnCode = RegisterUnitReturnCode.lookup(Integer.parseInt(response.getJSONObject().getString("RegisterPropaneDevice")));
                        if (returnCode == RegisterUnitReturnCode.Accepted) {
                            try {
                                // A missing or non-object "PropaneDeviceDetails" is caught just
                                // below and only logged, so the user stays on this screen with no
                                // message.
                                JSONObject jsonObject = response.getJSONObject().getJSONObject("PropaneDeviceDetails");
                                //  Migrate to the UnitNickname fragment
                                migrateToNicknameFragment(jsonObject);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (returnCode == RegisterUnitReturnCode.Refused || returnCode == RegisterUnitReturnCode.MaximumAuthorizations) {
                            Toast.makeText(RegisterUnitFragment.this.getActivity(), R.string.RegisterUnitTableViewController_alert_refused_message, Toast.LENGTH_LONG).show();
                        } else if (returnCode == RegisterUnitReturnCode.Expired) {
                            Toast.makeText(RegisterUnitFragment.this.getActivity(), R.string.RegisterUnitTableViewController_alert_expired_message, Toast.LENGTH_LONG).show();
                        } else if (returnCode == RegisterUnitReturnCode.AlreadyUsed) {
                            Toast.makeText(RegisterUnitFragment.this.getActivity(), R.string.RegisterUnitTableViewController_alert_already_used_message, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(RegisterUnitFragment.this.getActivity(), R.string.RegisterUnitTableViewController_alert_unknown_message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // A missing "RegisterPropaneDevice" key lands here and gets the same
                        // unknown-result message as an unmatched code.
                        e.printStackTrace();
                        Toast.makeText(RegisterUnitFragment.this.getActivity(), R.string.RegisterUnitTableViewController_alert_unknown_message, Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onError(int errorCode) {
                    // Same guard as onResult; every error code shows one generic message.
                    if (getActivity() == null) return;

                    btnRegisterUnit.setEnabled(true);
                    Toast.makeText(RegisterUnitFragment.this.getActivity(), R.string.RegisterUnitTableViewController_alert_error_message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            // Re-enabled here as well, since this path leaves the button disabled otherwise.
            btnRegisterUnit.setEnabled(true);
            Toast.makeText(RegisterUnitFragment.this.getActivity(), R.string.RegisterUnitTableViewController_alert_error_message, Toast.LENGTH_LONG).show();
        }
    }

    private void migrateToNicknameFragment(JSONObject jsonObject) {
        Bundle arguments = new Bundle();
        // The unit details travel as a JSON string under "UnitInfo", which is the key
        // NicknameUnitFragment reads them back from.
        arguments.putString("UnitInfo", jsonObject.toString());
        NicknameUnitFragment nicknameUnitFragment = new NicknameUnitFragment();
        nicknameUnitFragment.setArguments(arguments);
        getNeeVoActivity().navigateTo(nicknameUnitFragment, "NicknameUnitFragment");
    }

    /**
     * Each constant's number matches an integer code the server sends in the
     * "RegisterPropaneDevice" field.
     */
    enum RegisterUnitReturnCode {
        Unknown(0),
        Accepted(1),
        Refused(2),
        MaximumAuthorizations(3),
        Expired(4),
        AlreadyUsed(5);

        RegisterUnitReturnCode(int value) {
            this.value = value;
        }

        private int value;
        /**
         * Any number without a case, including 0 and negatives, returns Unknown instead of
         * throwing, so callers never get null.
         */
        public static RegisterUnitReturnCode lookup(int value) {
            switch (value) {
                case 1:
                    return Accepted;
                case 2:
                    return Refused;
                case 3:
                    return MaximumAuthorizations;
                case 4:
                    return Expired;
                case 5:
                    return AlreadyUsed;
                default:
                    return Unknown;
            }
        }
    }
}
