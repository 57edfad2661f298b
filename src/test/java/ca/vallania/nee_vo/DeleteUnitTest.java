/*
 * Checks removing unit 1001 from the unit screen against the test web service, for two roles. For
 * the owner, removal should clear both OWNR1001 and USEDCODE. For a shared user, it should clear
 * only USEDCODE. Each test logs in, opens the removal view through openRemoval, checks the
 * not-owner wording with removalText, clicks remove, and waits for the activity to finish before
 * it reads the service.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;

import ca.vallania.nee_vo.ui.activity.UnitActivity;

public class DeleteUnitTest extends WebServiceTest {

    @Test
    public void theOwnerRemovesTheUnitForEveryone() {
        logInWithTermsAccepted(EMAIL, PASSWORD);
        UnitActivity activity = openRemoval("1001");
        // The owner must not see the not-owner text; the check compares against the string
        // resource rather than a literal.
        assertNotEquals(activity.getString(R.string.delete_unit_text_not_owner), removalText(activity));

        activity.findViewById(R.id.button_remove_unit).performClick();
        // The service is read only once the activity is finishing, so the assertions come after
        // the removal has been handled.
        waitFor(activity::isFinishing);
        assertNull(service.authorization("OWNR1001"));
        assertNull(service.authorization("USEDCODE"));
    }

    @Test
    public void aSharedUserRemovesOnlyTheirAccess() {
        logInWithTermsAccepted("friend@example.com", "Friend123");
        UnitActivity activity = openRemoval("1001");
        assertEquals(activity.getString(R.string.delete_unit_text_not_owner), removalText(activity));

        activity.findViewById(R.id.button_remove_unit).performClick();
        waitFor(activity::isFinishing);
        assertNull(service.authorization("USEDCODE"));
        assertNotNull(service.authorization("OWNR1001"));
    }

    private static UnitActivity openRemoval(String unitId) {
        UnitActivity activity = openUnitDetails(unitId);
        activity.findViewById(R.id.remove_unit_button).performClick();
        // Clicking the remove button shows the removal text later, so callers can read the view
        // only after this wait.
        waitFor(() -> activity.findViewById(R.id.textview_remove_unit) != null);
        return activity;
    }

    private static String removalText(UnitActivity activity) {
        return ((TextView) activity.findViewById(R.id.textview_remove_unit)).getText().toString();
    }
}
