/*
 * Shows a form for editing the signed-in user's profile, fills it from the server and sends the
 * edited values back. onCreateView binds the fields, starts the asynchronous profile fetch, fills
 * the site spinner and applies the test-options visibility rule. Both the save button and the save
 * menu action go through saveUserInfo. saveUserInfo validates the form, stores the spinner choice
 * in the application and sends an update. On success it hands the sent values back to the calling
 * activity and closes the screen.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.UpdateUserQuery;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountFragment extends NeeVoFragment {

    /**
     * Typing exactly this text into the second address field shows the test options block; any
     * other value hides it. The check uses equals, so case and surrounding spaces count.
     */
    static final String TEST_OPTIONS_ACTIVATION_VALUE = "$TestOptions$";
    private Spinner spinner;
    private EditText address1;
    private EditText address2;
    private EditText lastname;
    private EditText firstname;
    private EditText phone;
    private LinearLayout linear_layout_test_options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_account, container, false);
        firstname = v.findViewById(R.id.firstname_edittext);
        lastname = v.findViewById(R.id.lastname_edittext);
        address1 = v.findViewById(R.id.address1_edittext);
        address2 = v.findViewById(R.id.address2_edittext);
        phone = v.findViewById(R.id.phone_edittext);
        spinner = v.findViewById(R.id.spinner_website_to_use);
        linear_layout_test_options = v.findViewById(R.id.linear_layout_test_options);

        Button saveUserInfoButton = v.findViewById(R.id.btn_save_changes);
        saveUserInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUserInfo();
            }
        });
        // The fetch only starts here; its callback fills the fields later. The refresh below runs
        // after fillSpinner, so the spinner already has its entries when setSelection is called.
        fillAccountInfos();
        fillSpinner(spinner);
        refreshTestOptionsVisibility();
        setHasOptionsMenu(true);

        setActivityTitleWithColor(getResources().getString(R.string.title_edit_account));

        return v;
    }

    /**
     * The hidden branch also resets the spinner to the stored website choice, discarding any
     * unsaved selection. The visible branch leaves the spinner as the user set it, so the site can
     * only be changed while test options are shown.
     */
    private void refreshTestOptionsVisibility() {
        if (address2.getText().toString().equals(TEST_OPTIONS_ACTIVATION_VALUE)) {
            linear_layout_test_options.setVisibility(View.VISIBLE);
        } else {
            linear_layout_test_options.setVisibility(View.GONE);
            // et on met à jour le site à vue
            int websiteToUse=getNeeVoActivity().getNeeVoApplication().getWebsiteToUse();
            // The stored value is used directly as a spinner position, so it must fall within the
            // three positions built in fillSpinner.
            spinner.setSelection(websiteToUse);
        }
    }

    /**
     * List order defines the stored values: position 0 is "01 & 02", 1 is "01" and 2 is "02".
     * saveUserInfo stores the position and refreshTestOptionsVisibility reads it back as a
     * position, so reordering these entries changes what saved values mean.
     */
    private void fillSpinner(Spinner spinner) {
        List<String> list = new ArrayList<String>();
        list.add("01 & 02");
        list.add("01");
        list.add("02");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    /**
     * If the response lacks a key, getString throws and the remaining fields stay unchanged. For
     * example, a missing "Address" leaves address1, address2 and phone untouched, though the
     * refresh still runs. A failed request shows a toast. Missing credentials are only printed, so
     * the form stays empty.
     */
    private void fillAccountInfos() {
        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.getUserInfos()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(callResponse -> {
                                JSONObject jsonObject = callResponse.getJSONObject();
                                try {
                                    firstname.setText(jsonObject.getString("FirstName"));
                                    lastname.setText(jsonObject.getString("LastName"));
                                    address1.setText(jsonObject.getString("Address"));
                                    address2.setText(jsonObject.getString("Address2"));
                                    phone.setText(jsonObject.getString("PhoneNumber"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Runs again after the fields are filled, because the loaded
                                // address2 may hold the activation value.
                                refreshTestOptionsVisibility();
                            },
                            error -> {
                                Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                            });
        } catch (MissingCredentialsException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Adds no menu items; onOptionsItemSelected still handles action_save if the item is present
     * in the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Only first and last name are required; address and phone may be empty. Checking stops at the
     * first empty field, and both cases show the same message.
     */
    public boolean validateForm() {
        if (TextUtils.isEmpty(firstname.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(lastname.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Takes the same path as the save button.
        if (id == R.id.action_save) {
            saveUserInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is sent when validation fails.
     */
    private void saveUserInfo() {
        if (!validateForm())
            return;

        final UpdateUserQuery updateUserQuery = new UpdateUserQuery();
        updateUserQuery.setFirstName(firstname.getText().toString());
        updateUserQuery.setLastName(lastname.getText().toString());
        updateUserQuery.setAddress1(address1.getText().toString());
        updateUserQuery.setAddress2(address2.getText().toString());
        updateUserQuery.setPhoneNumber(phone.getText().toString());

        // on en profite pour sauvegarder le mode de fonctionnement du compte
        int mode = spinner.getSelectedItemPosition();
        // The site choice is saved before the request, so it is kept even if the update fails or
        // credentials are missing.
        getNeeVoActivity().getNeeVoApplication().setWebsiteToUse(mode);

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.updateUser(updateUserQuery, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // The extras carry the values that were sent, read back from the query rather
                    // than from the server's answer.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("firstname", updateUserQuery.getFirstName());
                    returnIntent.putExtra("lastname", updateUserQuery.getLastName());
                    returnIntent.putExtra("phone", updateUserQuery.getPhoneNumber());
                    returnIntent.putExtra("address1", updateUserQuery.getAddress1());
                    returnIntent.putExtra("address2", updateUserQuery.getAddress2());
                    getNeeVoActivity().setResult(Activity.RESULT_OK, returnIntent);

                    Toast.makeText(getActivity(), getResources().getString(R.string.updated_account), Toast.LENGTH_LONG).show();
                    getNeeVoActivity().onBackPressed();
                }

                @Override
                public void onError(int statusCode) {
                    // The form stays open with the user's edits, so the save can be retried.
                    Toast.makeText(getActivity(), R.string.updated_account_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException exception) {
            // No message reaches the user in this case, and the site choice saved above is already
            // stored.
            exception.printStackTrace();
        }
    }
}
