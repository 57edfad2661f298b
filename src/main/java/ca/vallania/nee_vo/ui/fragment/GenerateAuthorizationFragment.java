/*
 * Creates an access authorization voucher for the unit shown by the hosting UnitActivity and lets
 * the user share it. One button serves both steps. didGenerateCode starts false, so the first
 * press calls generateCode. A successful answer puts the voucher into the read-only field, and
 * mutateCreateBtnToShareBtn flips the flag, after which every press calls shareCode. The button is
 * disabled while a request is pending and re-enabled when that request fails.
 */
package ca.vallania.nee_vo.ui.fragment;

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
import ca.vallania.nee_vo.ui.activity.UnitActivity;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateAuthorizationFragment extends NeeVoFragment {

    private EditText generatedCodeTextView;
    private Button  generateCodeButton;

    /**
     * Only mutateCreateBtnToShareBtn sets this flag, and nothing here resets it, so once a code
     * exists this instance stays in sharing mode.
     */
    private Boolean didGenerateCode = false;

    public GenerateAuthorizationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_generate_authorization, container, false);
        generatedCodeTextView = view.findViewById(R.id.activation_code_edittext);
        generateCodeButton = view.findViewById(R.id.button_generate_authorization);

        // With no key listener the field cannot be typed into but stays an EditText, so the code
        // can later be made selectable for copying.
        generatedCodeTextView.setKeyListener(null);

        generateCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked();
            }
        });

        this.setActivityTitle(getResources().getString(R.string.title_add_authorization));

        return view;
    }

    /**
     * This fragment must be hosted by a UnitActivity, since the unit JSON is read from it.
     */
    private UnitActivity getUnitActivity(){
        return (UnitActivity) this.getNeeVoActivity();
    }

    private void buttonClicked(){
        if(this.didGenerateCode){
            shareCode();
        }
        else {
            generateCode();
        }
    }

    private void generateCode(){
        WebProxy webProxy = new WebProxy(this.getNeeVoActivity());

        String unitId = null;
        try {
            // If the unit JSON has no "Id" string, the exception is only logged and unitId stays
            // null when it is passed to the proxy.
            unitId = this.getUnitActivity().getUnitInfo().getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.generateCodeButton.setEnabled(false);
        try {
            webProxy.generateAccessAuthorizationVoucher(unitId, new ICallback(){
                @Override
                public void onResult(CallResponse answer) {
                    // The answer can arrive after the user has left this screen.
                    if (getActivity() == null) return;

                    // A 409 answer shows the maximum-authorizations toast; the button is not
                    // re-enabled in this branch, so it stays disabled.
                    if(answer.getResponseCode() == HttpURLConnection.HTTP_CONFLICT){
                        Toast.makeText(getActivity(), R.string.maximum_authorizations, Toast.LENGTH_LONG).show();
                    }
                    else {
                        try {
                            JSONObject body = answer.getJSONObject();
                            String code = body.getString("AutorizationVoucher");
                            generatedCodeTextView.setText(code);
                            generatedCodeTextView.setTextIsSelectable(true);
                            mutateCreateBtnToShareBtn();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            generateCodeButton.setEnabled(true);
                        }
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if (getActivity() == null) return;

                    Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                    generateCodeButton.setEnabled(true);
                }
            });
        }
        catch (MissingCredentialsException exception){
            exception.printStackTrace();
            this.generateCodeButton.setEnabled(true);
            return;
        }
    }

    private void mutateCreateBtnToShareBtn(){
        this.didGenerateCode = true;
        this.generateCodeButton.setEnabled(true);
        this.generateCodeButton.setText(R.string.share_code);
        this.generateCodeButton.setBackground(getResources().getDrawable(R.drawable.custom_green_button));
    }

    /**
     * Sends the field's current text as plain text through the system chooser; a null title leaves
     * the chooser's default heading.
     */
    private void shareCode(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, this.generatedCodeTextView.getText().toString());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
    }

}
