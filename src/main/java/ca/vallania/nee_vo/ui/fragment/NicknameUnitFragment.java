/*
 * Asks for a custom name for a unit and hands it, with the unit JSON from the arguments, to
 * UnitNotificationsFragment. Update requires a non-blank name; skip clears the field and continues
 * with an empty name. The next fragment replaces the content of the activity root view and goes on
 * the back stack under "UnitRegistration", so back returns here.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import ca.vallania.nee_vo.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user give the unit a custom name.
 */
public class NicknameUnitFragment extends NeeVoFragment {
    private JSONObject unitInfo;

    private EditText txtCustomName;

    public NicknameUnitFragment() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nickname_unit, container, false);

        txtCustomName = view.findViewById(R.id.custom_name_edittext);
        Button btnUpdate = view.findViewById(R.id.button_update_unit);
        Button btnSkip = view.findViewById(R.id.button_skip);

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (validateForm()) {
                    moveToNotificationsFragment();
                }
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing first means "CustomName" reaches the next screen as an empty string;
                // validateForm is not run on this path.
                txtCustomName.getText().clear();
                moveToNotificationsFragment();
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            try {
                // A missing or malformed "UnitInfo" argument only logs the error and leaves
                // unitInfo null.
                unitInfo = new JSONObject(args.getString("UnitInfo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ActionBar actionBar = getNeeVoActivity().getSupportActionBar();
        if (actionBar != null) {
            // Both the up arrow and the home button are turned off while this screen builds its
            // view.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        this.setActivityTitleWithColor(getResources().getString(R.string.title_register_unit));


        return view;
    }


    // Validate fields.
    public boolean validateForm() {
        // Because of the trim, a name made only of spaces, such as "   ", counts as empty and is
        // refused with a toast.
        if (TextUtils.isEmpty(txtCustomName.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void moveToNotificationsFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("UnitInfo", unitInfo.toString());
        // The untrimmed text is passed on, so leading and trailing spaces are kept in the name.
        bundle.putString("CustomName", txtCustomName.getText().toString());
        UnitNotificationsFragment fragment = new UnitNotificationsFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).
                replace(getNeeVoActivity().getRoot().getId(), fragment)
                .addToBackStack("UnitRegistration")
                .commit();

    }

}
