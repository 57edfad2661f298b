/*
 * Hosts the account editing fragment inside the activity_edit_account layout.
 */
package ca.vallania.nee_vo.ui.activity;

import android.os.Bundle;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.EditAccountFragment;

public class EditAccountActivity extends NeeVoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);
        mRoot = findViewById(R.id.edit_account_fragment_root);

        // A restored fragment manager already holds the fragment; adding it again would duplicate
        // it.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getSupportFragmentManager().beginTransaction().add(getRoot().getId(), new EditAccountFragment()).commit();
    }
}
