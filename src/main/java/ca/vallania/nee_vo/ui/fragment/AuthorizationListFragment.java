/*
 * Shows the authorizations granted on the unit held by the hosting UnitActivity, and lets the unit
 * owner open the screen that generates a new one or revoke an existing one. onCreateView seeds a
 * one-item placeholder list and binds the inner adapter to that same list object. Each onResume
 * hides the add button for non-owners and calls getAuthorizations, whose callback clears and
 * refills the list in place so the adapter sees server data. A row's revoke button goes through a
 * confirmation dialog, and the entry leaves the adapter only after the server confirms. Every unit
 * lookup casts the host to UnitActivity, so the host must be one.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Activity;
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
import ca.vallania.nee_vo.ui.activity.UnitActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationListFragment extends NeeVoListFragment {
    /**
     * Backing list shared with the adapter: it is only changed in place (clear, add, adapter
     * remove), because ArrayAdapter keeps the list it was given and would not see a reassigned
     * reference.
     */
    private List<JSONObject> authorizations = null;

    ImageButton btnAddUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_authorization_list, container, false);

        this.btnAddUser = rootView.findViewById(R.id.imgbtn_add_user);

        // Opens the generate screen through the host activity's navigation, tagged with the
        // fragment's name.
        this.btnAddUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                GenerateAuthorizationFragment generateAuthorizationFragment = new GenerateAuthorizationFragment();
                getNeeVoActivity().navigateTo(generateAuthorizationFragment, "GenerateAuthorizationFragment");
            }
        });

        // Placeholder entry with only "Name"; getView throws on its missing "Id" and draws it as a
        // blank row until getAuthorizations replaces the contents.
        authorizations = new ArrayList<>();
        try {
            authorizations.add(new JSONObject().put("Name","Dummy data"));
        }
        catch (JSONException e) { e.printStackTrace(); }

        // Must run after the list exists, since the adapter wraps this exact list object.
        setListAdapter(getAuthorizationListAdapter());
        setHasOptionsMenu(true);

        setActivityTitle(getResources().getString(R.string.title_authorizations));
        return  rootView;
    }

    private UnitActivity getUnitActivity() {
        return (UnitActivity)getNeeVoActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts false, so a missing or non-boolean "IsOwner" hides the add button.
        Boolean owner = false;
        try {
            owner = getUnitActivity().getUnitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!owner) {
            this.btnAddUser.setVisibility(View.GONE);
        }

        // Reloads on every resume, so coming back from the generate screen refreshes the list.
        getAuthorizations();
    }

    private ListAdapter getAuthorizationListAdapter() {
        return new AuthorizationListAdapter (
                getActivity(),
                R.layout.authorization_list_item,
                this.authorizations);
    }

    @Override
    public ArrayAdapter<JSONObject> getListAdapter() {
        // The cast holds because onCreateView installs an ArrayAdapter; callers rely on it for
        // remove and notifyDataSetChanged.
        return (ArrayAdapter)super.getListAdapter();
    }


    /*
    GET AUTHORIZATIONS
     */
    private void getAuthorizations() {
        WebProxy serviceCaller = new WebProxy(getNeeVoActivity());
        // Stays null if the unit info has no "Id", and the request is still sent with it.
        String id = null;

        try {
            id = getUnitActivity().getUnitInfo().getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            serviceCaller.getPropaneDeviceAuthorizations(id, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    JSONObject authorization = null;
                    // Clearing first drops the placeholder; if parsing fails partway, entries
                    // before the bad index stay, e.g. for three items with a non-object at index 1
                    // only item 0 is shown.
                    authorizations.clear();
                    getListAdapter().notifyDataSetChanged();

                    try {
                        for (int i=0; i<callResponse.getJSONArray().length(); i++) {
                            authorization = callResponse.getJSONArray().getJSONObject(i);
                            authorizations.add(authorization);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getListAdapter().notifyDataSetChanged();
                }

                @Override
                public void onError(int statusCode) {
                    // The response can arrive after the fragment is detached, when getActivity is
                    // null; nothing is shown then.
                    final Activity activity = getActivity();
                    if(activity == null) {
                        return;
                    }

                    Toast.makeText(activity, R.string.info_error, Toast.LENGTH_SHORT).show();
                    // Finishes the whole unit activity, not just this fragment, when the list
                    // cannot be loaded.
                    getActivity().finish();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

    }

    /*
    REVOKE AUTHORIZATION
     */
    private void revoke(final String id, final JSONObject authorization) {
        // Asks for confirmation first; only the positive button sends the revoke request, and the
        // null negative listener just dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.revoke_title))
                .setMessage(getResources().getString(R.string.revoke_message))
                .setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebProxy serviceCaller = new WebProxy(getNeeVoActivity());
                        try {
                            serviceCaller.revokePropaneDeviceAuthorization(id, new ICallback() {
                                @Override
                                public void onResult(CallResponse callResponse) {
                                    final Activity activity = getActivity();
                                    if(activity == null) {
                                        return;
                                    }

                                    // Removes the entry captured when the row was bound, through
                                    // the adapter, so the shared list shrinks without another
                                    // server round trip.
                                    getListAdapter().remove(authorization);
                                    getListAdapter().notifyDataSetChanged();

                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.authorization_revoked_successfully),
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onError(int statusCode) {
                                    final Activity activity = getActivity();
                                    if(activity == null) {
                                        return;
                                    }

                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.authorization_revoked_error),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (MissingCredentialsException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.authorization_revoked_error),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.common_action_no), null)
                .show();
    }

    /**
     * Builds rows from the given layout over the fragment's shared list; the inflater is created
     * once from the context.
     */
    class AuthorizationListAdapter extends ArrayAdapter<JSONObject> {

        private LayoutInflater inflater;
        private Context ctx;
        private int resourceId;

        public AuthorizationListAdapter(Context ctx, int id, List<JSONObject> authorizations) {
            super(ctx, id, authorizations);
            this.ctx = ctx;
            this.resourceId = id;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row;

            // Reused rows keep their old text and listeners; every field below is set again for
            // each position, and an entry that lacks one of them gets a blank row without revoke.
            if (convertView != null) {
                row = convertView;
            }
            else {
                row = inflater.inflate(this.resourceId, parent, false);
            }

            String id;
            String firstname, lastname, code;
            Boolean activated, isTransfer, canRevoke, owner;
            // The entry at this position in the shared authorizations list.
            final JSONObject authorization = getItem(position);

            EditText res_name = row.findViewById(android.R.id.text1);
            TextView res_authorization_type = row.findViewById(android.R.id.text2);
            Button btnRevoke = row.findViewById(R.id.button_authorization_revoke);

            // A null key listener stops typing in the EditText while still allowing selection,
            // which the code below enables for pending entries.
            res_name.setKeyListener(null);

            // Every field is read before any view is set, so one missing or mistyped field sends
            // the whole row to the blank fallback in the catch.
            try {
                id = authorization.getString("Id");
                firstname = authorization.getString("FirstName");
                lastname = authorization.getString("LastName");
                code = authorization.getString("ActivationCode");
                activated = authorization.getBoolean("Activated");
                isTransfer = authorization.getBoolean("Owner");
                canRevoke = authorization.getBoolean("CanRevoke");
                // The viewer's ownership comes from the unit info, not from the entry, and is read
                // again for each row.
                owner = getUnitActivity().getUnitInfo().getBoolean("IsOwner");

                // Activated entries show the holder's name, e.g. FirstName "A" and LastName "B"
                // give "A B"; pending entries show the activation code, selectable so it can be
                // copied, with the type label visible.
                if(activated) {
                    res_name.setText(String.format("%s %s", firstname, lastname));
                }
                else {
                    res_name.setText(code);
                }
                res_name.setTextIsSelectable(!activated);
                res_authorization_type.setVisibility(activated ? View.INVISIBLE : View.VISIBLE);

                // The entry's "Owner" flag picks the transfer label over the access label.
                res_authorization_type.setText(isTransfer ? getString(R.string.authorization_type_transfert) : getString(R.string.authorization_type_access));
                // Revoke appears only when the entry allows it and the viewer owns the unit;
                // INVISIBLE keeps the row layout stable.
                btnRevoke.setVisibility(canRevoke && owner ? View.VISIBLE : View.INVISIBLE);
                btnRevoke.setText(R.string.revoke_button);
                // The tag records the position, but the click listener uses the captured id and
                // entry, not the tag.
                btnRevoke.setTag(position);
                // A fresh listener per bind replaces the one a recycled row had for its earlier
                // position.
                btnRevoke.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        revoke(id, authorization);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                // Fallback for entries missing a field, including the placeholder: blank name, no
                // label, no revoke.
                res_name.setText("");
                res_authorization_type.setVisibility(View.INVISIBLE);
                btnRevoke.setVisibility(View.INVISIBLE);
            }


            return row;
        }
    }

}
