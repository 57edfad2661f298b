/*
 * Hosts the password editing fragment inside the activity_edit_password layout.
 */
package ca.vallania.nee_vo.ui.activity;

import android.os.Bundle;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.EditPasswordFragment;

public class EditPasswordActivity extends NeeVoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        mRoot = findViewById(R.id.edit_password_fragment_root);

        // A restored fragment manager already holds the fragment; adding it again would duplicate
        // it.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getSupportFragmentManager().beginTransaction().add(getRoot().getId(), new EditPasswordFragment()).commit();
    }
}
