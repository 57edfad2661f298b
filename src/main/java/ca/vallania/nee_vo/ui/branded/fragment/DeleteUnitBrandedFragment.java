/*
 * Lets the user delete the current unit on the server with one tap, then closes the unit activity
 * when the server confirms. When the unit info does not mark the user as owner, only the
 * explanatory text changes; the button sends the same delete request either way. Failures show a
 * toast and leave the screen open.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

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
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;

import org.json.JSONException;

public class DeleteUnitBrandedFragment extends NeeVoBrandedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_unit, container, false);

        Button removeUnit = view.findViewById(R.id.button_remove_unit);
        TextView deleteUnitText = view.findViewById(R.id.textview_remove_unit);
        // Defaults to false, so unit info without "IsOwner" shows the non-owner text.
        Boolean IsOwner = false;
        try {
            IsOwner = this.getUnitActivity().getUnitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(!IsOwner){
            deleteUnitText.setText(getResources().getString(R.string.delete_unit_text_not_owner));
        }

        removeUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteUnitBrandedFragment.this.deleteUnit();
            }
        });

        this.setActivityTitle(getResources().getString(R.string.title_remove_unit));

        return view;
    }

    /**
     * Assumes the host is a UnitBrandedActivity; any other host throws a ClassCastException.
     */
    private UnitBrandedActivity getUnitActivity(){
        return (UnitBrandedActivity) getNeeVoActivity();
    }

    /**
     * There is no confirmation step, so each tap sends a delete request. A missing "Id" leaves
     * unitId null, and the request is still sent.
     */
    private void deleteUnit() {
        WebProxy webProxy =  new WebProxy(this.getNeeVoActivity());
        String unitId = null;
        try {
            unitId = this.getUnitActivity().getUnitInfo().getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            webProxy.deletePropaneDevice(unitId, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    // Skips the toast and finish when the fragment is no longer attached.
                    if (getActivity() == null) return;
                    Toast.makeText(DeleteUnitBrandedFragment.this.getActivity(), R.string.toast_delete_unit, Toast.LENGTH_LONG).show();

                    // Finishing the unit activity leaves every screen for the deleted unit.
                    DeleteUnitBrandedFragment.this.getUnitActivity().finish();
                }

                @Override
                public void onError(int code) {
                    if (getActivity() == null) return;
                    Toast.makeText(DeleteUnitBrandedFragment.this.getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            // Missing credentials show the same error toast as a server failure, and the screen
            // stays open.
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
        }
    }

}
