/*
 * Shows the terms of use with an accept and a decline button. Accepting calls onAcceptTermOfUse on
 * the application object and then closes the screen, while declining only closes it. The back key
 * is ignored, so one of the two buttons must be used to leave.
 */
package ca.vallania.nee_vo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ca.vallania.nee_vo.R;

public class TermOfUseAcceptanceActivity extends NeeVoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_use_acceptance);
        final Button acceptButton = findViewById(R.id.button_accept);
        final Button declineButton = findViewById(R.id.button_decline);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application is told about the acceptance before finish(), while this
                // activity is still running.
                getNeeVoApplication().onAcceptTermOfUse();
                finish();

            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // No call to the application object is made here, so the list screen will open
                // this screen again on its next resume for as long as the terms still must be
                // shown.
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled; the user must accept or decline.
    }
}
