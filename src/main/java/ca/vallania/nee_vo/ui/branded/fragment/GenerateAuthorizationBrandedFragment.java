/*
 * Requests an access authorization voucher for the current unit and then lets the user share it,
 * using one button for both steps. didGenerateCode selects the button's role. generateCode
 * disables the button and calls the web proxy with the unit id from the hosting activity. On
 * success it shows the voucher in a read-only field and turns the button into a share button;
 * shareCode then sends the voucher text through the system chooser.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;

import java.net.HttpURLConnection;

import org.json.JSONException;

public class GenerateAuthorizationBrandedFragment extends NeeVoBrandedFragment {
    private Button generateCodeButton;
    /**
     * Turns true only after a voucher is shown, and from then on clicks share instead of
     * requesting again.
     */
    private Boolean didGenerateCode = false;
    private EditText generatedCodeTextView;

    public GenerateAuthorizationBrandedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_authorization, container, false);

        generatedCodeTextView = view.findViewById(R.id.activation_code_edittext);
        generateCodeButton = view.findViewById(R.id.button_generate_authorization);
        // Removing the key listener blocks typing while the field still displays text.
        generatedCodeTextView.setKeyListener(null);

        generateCodeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        buttonClicked();
                    }
                }
        );

        this.setActivityTitle(getResources().getString(R.string.title_add_authorization));


        return view;
    }

    private UnitBrandedActivity getUnitActivity() {
        return (UnitBrandedActivity) this.getNeeVoActivity();
    }

    private void buttonClicked() {
        // Decides between the two roles: before a voucher exists a click requests one, after that
        // it shares it.
        if (didGenerateCode) {
            shareCode();
        } else {
            generateCode();
        }
    }

    private void generateCode() {
        final WebProxy webProxy = new WebProxy(getNeeVoActivity());
        // Stays null if the cached unit info has no "Id", and is still passed to the request.
        String unitId = null;
        try {
            unitId = this.getUnitActivity().getUnitInfo().getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Disabled while the request is pending, so repeated taps cannot send duplicate requests.
        generateCodeButton.setEnabled(false);

        try {
            webProxy.generateAccessAuthorizationVoucher(unitId, new ICallback() {
                public void onResult(CallResponse response) {
                    if (getActivity() == null) return;
                    // An HTTP 409 conflict response shows the maximum-authorizations message, and
                    // the button stays disabled on this path.
                    if(response.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
                        Toast.makeText(GenerateAuthorizationBrandedFragment.this.getActivity(), R.string.maximum_authorizations, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // If the voucher key is absent the button is re-enabled so the user
                            // can try again.
                            String token = response.getJSONObject().getString("AutorizationVoucher");
                            generatedCodeTextView.setText(token);
                            // Making the text selectable lets the user copy the voucher by hand as
                            // well as share it.
                            generatedCodeTextView.setTextIsSelectable(true);
                            mutateCreateBtnToShareBtn();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            generateCodeButton.setEnabled(true);
                        }
                    }
                }

                public void onError(int code) {
                    if (getActivity() == null) return;
                    Toast.makeText(GenerateAuthorizationBrandedFragment.this.getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                    // A failed call shows a generic error toast and re-enables the button for
                    // another try.
                    generateCodeButton.setEnabled(true);
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            // Without credentials no request is sent; the button is re-enabled at once.
            generateCodeButton.setEnabled(true);
        }
    }

    private void mutateCreateBtnToShareBtn() {
        // Setting the flag first means the next click goes to shareCode. The button is re-enabled,
        // relabelled and given the green background.
        didGenerateCode = true;
        generateCodeButton.setEnabled(true);
        generateCodeButton.setText(R.string.share_code);
        generateCodeButton.setBackground(getResources().getDrawable(R.drawable.custom_green_button));
    }

    private void shareCode() {
        // Sends the voucher as plain text with ACTION_SEND. The chooser, with no title, lets the
        // user pick the receiving app.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, generatedCodeTextView.getText().toString());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, null));
    }
}
