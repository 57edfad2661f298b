/*
 * Hosts the account screen fragment inside the activity_edit_account layout.
 */
package ca.vallania.nee_vo.ui.activity;

import android.os.Bundle;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.AccountFragment;

public class AccountActivity extends NeeVoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);
        mRoot = findViewById(R.id.edit_account_fragment_root);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getSupportFragmentManager().beginTransaction().add(getRoot().getId(), new AccountFragment()).commit();
    }
}
