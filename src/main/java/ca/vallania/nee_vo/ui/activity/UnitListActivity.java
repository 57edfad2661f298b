/*
 * Hosts the UnitListFragment and checks the application state each time the screen returns to the
 * foreground. It closes itself when the user is not authenticated. Otherwise it opens
 * TermOfUseAcceptanceActivity whenever the application reports that the terms must be shown.
 */
package ca.vallania.nee_vo.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;

public class UnitListActivity extends NeeVoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_list);
        mRoot = findViewById(R.id.unit_list_fragment_root);
        // Adding only on a fresh start avoids a second list fragment on top of the one restored
        // after recreation.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A user who is not authenticated leaves the list before the terms check below.
        if (!getNeeVoApplication().isAuthenticated()) {
            finish();
            return;
        }
        // Runs on every resume, so coming back from the acceptance screen triggers it again as
        // long as mustShowTermOfUse still returns true.
        if (getNeeVoApplication().mustShowTermOfUse()) {
            Intent showTermOfUseAcceptionIntent = new Intent (this, TermOfUseAcceptanceActivity.class);
            startActivity(showTermOfUseAcceptionIntent);
        }
    }

    private void addDefaultFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(getRoot().getId(), new UnitListFragment())
                .commit();
    }
}
