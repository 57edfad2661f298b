/*
 * A screen with one button that deletes the current unit through WebProxy, using the "Id" and
 * "IsOwner" values from the hosting UnitActivity's unit info. Non-owners see different explanatory
 * text, but the button still calls deleteUnit. Success closes the unit activity; failures only
 * show a toast.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.activity.UnitActivity;

import org.json.JSONException;

/**
 * Fragment used to delete a unit
 */

public class DeleteUnitFragment extends NeeVoFragment {
    public DeleteUnitFragment() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_delete_unit, container, false);
        Button button = rootView.findViewById(R.id.button_remove_unit);
        TextView text = rootView.findViewById(R.id.textview_remove_unit);

        // Starts false, so a missing "IsOwner" shows the non-owner text.
        Boolean owner = false;

        try {
            owner = getUnitActivity().getUnitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!owner) {
            text.setText(getResources().getString(R.string.delete_unit_text_not_owner));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteUnit();
            }
        });
        setActivityTitle(getResources().getString(R.string.title_remove_unit));

        return rootView;
    }


    private UnitActivity getUnitActivity() {
        return (UnitActivity)getNeeVoActivity();
    }

    private void deleteUnit() {
        WebProxy serviceCaller = new WebProxy(getNeeVoActivity());
        String id = null;

        try {
            // Stays null when the unit info has no "Id", and the request is still made with it.
            id = getUnitActivity().getUnitInfo().getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            serviceCaller.deletePropaneDevice(id, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    // The response may come after the fragment is detached; skip the toast and
                    // finish then.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), R.string.toast_delete_unit, Toast.LENGTH_LONG).show();
                    // Finishes the whole unit activity, since the deleted unit can no longer be
                    // shown.
                    getUnitActivity().finish();
                }

                @Override
                public void onError(int statusCode) {
                    if (getActivity() == null) return;

                    Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
        }

    }
}
