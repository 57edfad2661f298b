/*
 * Hosts a TermOfUseFragment in the term_of_use_fragment_root container. mRoot is set before the
 * fragment is added because addDefaultFragment reads the container id through getRoot().
 */
package ca.vallania.nee_vo.ui.activity;

import android.os.Bundle;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.TermOfUseFragment;

public class TermOfUseActivity extends NeeVoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_use);
        mRoot = findViewById(R.id.term_of_use_fragment_root);
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(getRoot().getId(), new TermOfUseFragment())
                    .commit();
    }
}
