/*
 * Shows the unit's authorizations in a list, and lets an owner create new ones or revoke existing
 * ones through server calls. onCreateView builds the shared authorizations list, seeds it with a
 * placeholder and binds it to the inner adapter, which draws every row from that list. onResume
 * hides the add button for non-owners and reloads the list from the server, replacing its contents
 * in place. A row's revoke button opens a confirmation dialog, and a successful revoke removes
 * that entry through the adapter. Any server failure shows a toast, and a failed load also
 * finishes the host activity.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the authorizations of the unit and lets the owner add or revoke them.
 */
public class AuthorizationListBrandedFragment extends NeeVoBrandedListFragment {

    /**
     * The adapter is built over this very list, so the load callback clears and refills it in
     * place instead of assigning a new list.
     */
    private List<JSONObject> authorizations = null;
    /**
     * Set in onCreateView and hidden in onResume for non-owners; nothing here makes it visible
     * again for the same view.
     */
    ImageButton btnAddUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_authorization_list, container, false);

        btnAddUser = view.findViewById(R.id.imgbtn_add_user);
        btnAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GenerateAuthorizationBrandedFragment generateAuthorizationFragment = new GenerateAuthorizationBrandedFragment();
                getNeeVoActivity().navigateTo(generateAuthorizationFragment, "GenerateAuthorizationBrandedFragment");
            }
        });

        // Each new view starts with a fresh list, so a recreated view shows the placeholder again
        // until the next load returns.
        this.authorizations = new ArrayList<JSONObject>();

        // A single placeholder row that has none of the keys the row view reads, so its getView
        // hits a JSONException and shows a blank row without revoke until the first server
        // response clears it.
        JSONObject fakeAuthorization = new JSONObject();
        try {
            fakeAuthorization.put("Name", "Dummy data");
            this.authorizations.add(fakeAuthorization);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is created after the placeholder is added, so the first draw already has one
        // row.
        this.setListAdapter(this.getAuthorizationListAdapter());

        this.setHasOptionsMenu(true);

        this.setActivityTitle(getResources().getString(R.string.title_authorizations));

        return view;
    }
    /**
     * Assumes the host is a UnitBrandedActivity; any other host throws a ClassCastException here.
     */
    private UnitBrandedActivity getUnitActivity(){
        return (UnitBrandedActivity) getNeeVoActivity();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Defaults to false, so unit info without "IsOwner" hides the add button just as a
        // non-owner would.
        Boolean canShow = false;
        try {
            canShow = getUnitActivity().getUnitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(!canShow){
            btnAddUser.setVisibility(View.GONE);
        }
        // Reloading on every resume makes an authorization created on the generate screen appear
        // when the user comes back.
        this.getAuthorizations();
    }

    private ListAdapter getAuthorizationListAdapter() {
        return new AuthorizationListAdapter(
            this.getActivity(),
            R.layout.authorization_list_item,
            this.authorizations
        );
    }

    /**
     * The cast holds only because onCreateView installs an AuthorizationListAdapter.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayAdapter<JSONObject> getListAdapter() {
        return (ArrayAdapter<JSONObject>) super.getListAdapter();
    }

    private void getAuthorizations() {
        WebProxy webProxy = new WebProxy(this.getNeeVoActivity());
        // If the unit info has no "Id", the request is still sent with a null unit id.
        String unitId = null;
        try {
            unitId = this.getUnitActivity().getUnitInfo().getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            webProxy.getPropaneDeviceAuthorizations(unitId, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    // The list is emptied and redrawn before parsing, so the placeholder or stale
                    // rows disappear even if parsing fails. Entries added before a bad element
                    // stay in the list.
                    authorizations.clear();
                    getListAdapter().notifyDataSetChanged();
                    try {
                        for (int i = 0; i < callResponse.getJSONArray().length(); ++i) {
                            JSONObject Authorization = callResponse.getJSONArray().getJSONObject(i);
                            authorizations.add(Authorization);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getListAdapter().notifyDataSetChanged();
                }

                @Override
                public void onError(int code) {
                    // The response can arrive after the fragment is detached, when there is no
                    // activity to toast on or finish.
                    if (getActivity() == null)
                        return;

                    Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
        } catch (MissingCredentialsException e) {
            // Missing credentials are handled like a failed load: toast, then the activity closes.
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * The id identifies the authorization to the server. The object is removed from the adapter by
     * reference, so if a reload has replaced the list in the meantime, nothing is removed.
     */
    private void revoke(final String authorizationId, final JSONObject authorization) {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.revoke_title))
                .setMessage(getResources().getString(R.string.revoke_message))
                .setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        WebProxy webProxy = new WebProxy(getNeeVoActivity());
                        try {
                            webProxy.revokePropaneDeviceAuthorization(authorizationId, new ICallback() {
                                @Override
                                public void onResult(CallResponse callResponse) {
                                    if (getActivity() == null)
                                        return;

                                    getListAdapter().remove(authorization);
                                    getListAdapter().notifyDataSetChanged();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.authorization_revoked_successfully), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onError(int code) {
                                    if (getActivity() == null)
                                        return;

                                    Toast.makeText(getActivity(), getResources().getString(R.string.authorization_revoked_error), Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (MissingCredentialsException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.authorization_revoked_error), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.common_action_no), null)
                .show();
    }

    /**
     * Each row shows an activated user's name, or a pending entry's activation code, along with
     * its authorization type and a revoke button.
     */
    class AuthorizationListAdapter extends ArrayAdapter<JSONObject> {

        private int resourceId;
        private Context ctx;

        private LayoutInflater inflater;

        public AuthorizationListAdapter(Context context, int resourceId, List<JSONObject> users) {
            super(context, resourceId, users);
            this.ctx = context;
            this.resourceId = resourceId;
            this.inflater = LayoutInflater.from(this.ctx);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View currentRowView;
            if (convertView != null)
                currentRowView = convertView;
            else
                currentRowView = this.inflater.inflate(this.resourceId, parent, false);

            final JSONObject jsonAuthorization = this.getItem(position);

            // The first line is an EditText with its key listener removed, so it cannot be edited
            // but can be made selectable for copying an activation code.
            final EditText textViewFirstLine = currentRowView.findViewById(android.R.id.text1);
            final TextView textViewSecondLine = currentRowView.findViewById(android.R.id.text2);
            final Button buttonAuthorizationRevoke = currentRowView.findViewById(R.id.button_authorization_revoke);

            textViewFirstLine.setKeyListener(null);

            // All seven keys must be present. One missing key jumps to the catch block, which is
            // how the placeholder row ends up blank.
            try {
                final String id = jsonAuthorization.getString("Id");
                String firstName = jsonAuthorization.getString("FirstName");
                String lastName = jsonAuthorization.getString("LastName");
                String code = jsonAuthorization.getString("ActivationCode");
                Boolean isActivated = jsonAuthorization.getBoolean("Activated");
                Boolean isOwner = jsonAuthorization.getBoolean("Owner");
                Boolean canRevoke = jsonAuthorization.getBoolean("CanRevoke");
                Boolean isUnitOwner = AuthorizationListBrandedFragment.this.getUnitActivity().getUnitInfo().getBoolean("IsOwner");

                // For example, an entry with Activated=false shows its ActivationCode as
                // selectable text instead of the user's name.
                if (isActivated) {
                    textViewFirstLine.setText(String.format("%s %s", firstName, lastName));
                    textViewFirstLine.setTextIsSelectable(false);
                } else {
                    textViewFirstLine.setText(code);
                    textViewFirstLine.setTextIsSelectable(true);
                }

                // Only pending entries show the type line. "Owner" picks the transfer label,
                // otherwise the access label.
                textViewSecondLine.setVisibility(isActivated ? View.INVISIBLE : View.VISIBLE);
                textViewSecondLine.setText(isOwner ? getString(R.string.authorization_type_transfert) : getString(R.string.authorization_type_access));

                // Revoke needs both the entry's "CanRevoke" and the viewer's unit ownership.
                // INVISIBLE keeps the button's space so rows stay aligned.
                buttonAuthorizationRevoke.setVisibility(canRevoke && isUnitOwner ? View.VISIBLE : View.INVISIBLE);
                buttonAuthorizationRevoke.setText(R.string.revoke_button);
                buttonAuthorizationRevoke.setTag(position);
                // The listener is replaced on every bind, so a recycled row revokes its current
                // entry, not the one it showed before.
                buttonAuthorizationRevoke.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        revoke(id, jsonAuthorization);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                // A row reused from another entry keeps none of its text or revoke.
                textViewFirstLine.setText("");
                textViewSecondLine.setVisibility(View.INVISIBLE);
                buttonAuthorizationRevoke.setVisibility(View.INVISIBLE);
            }

            return currentRowView;
        }
    }
}
