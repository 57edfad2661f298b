/*
 * Hosts the unit registration fragment inside the activity_register_unit layout.
 */
package ca.vallania.nee_vo.ui.activity;

import android.os.Bundle;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.RegisterUnitFragment;

public class RegisterUnitActivity extends NeeVoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_unit);
        mRoot = findViewById(R.id.register_unit_fragment_root);

        // A restored fragment manager already holds the fragment; adding it again would duplicate
        // it.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getSupportFragmentManager().beginTransaction().add(getRoot().getId(), new RegisterUnitFragment()).commit();
    }
}
