/*
 * Each test opens a branded unit screen, shows its details through the menu and presses one of
 * their buttons via openDetails. It then works the authorization list, the code generator or the
 * removal view, and checks the list, the toast and the service's stored codes. Unit 1003 belongs
 * to the seed account and its list starts with the owner alone. Unit 1004 is shared with the seed
 * account through GIVE1004, while OWNR1004 is another code on it.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;

/**
 * The branded twins of the authorization and removal screens, reached from the branded unit
 * screen's details.
 */
public class BrandedAuthorizationTest extends WebServiceTest {

    @Test
    public void ownerSharesThenRevokesAnAccessCode() {
        UnitBrandedActivity unit = openDetails("1003", R.id.view_authorized_users_button);
        ListView list = unit.findViewById(android.R.id.list);
        // Waits until the owner's name heads the list, the sign that the first answer has arrived.
        waitFor(() -> "Jane Doe".equals(firstLine(list, 0)));

        unit.findViewById(R.id.imgbtn_add_user).performClick();
        // Idling lets the add-user view replace the list before the code field is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView code = unit.findViewById(R.id.activation_code_edittext);
        unit.findViewById(R.id.button_generate_authorization).performClick();
        waitFor(() -> code.length() > 0);
        assertNotNull(service.authorization(code.getText().toString()));
        // With a code already shown, the second click shares it rather than generating another.
        unit.findViewById(R.id.button_generate_authorization).performClick();
        Intent share = shadowOf(unit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(code.getText().toString(), share.getStringExtra(Intent.EXTRA_TEXT));

        // Back on the list, the new code is a pending access the owner may revoke.
        unit.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView codes = unit.findViewById(android.R.id.list);
        // Going back reloads the list from the service, which now has two entries: the owner and
        // the new pending code.
        waitFor(() -> codes.getAdapter().getCount() == 2);
        assertEquals(code.getText().toString(), firstLine(codes, 1));
        View revoke = codes.getAdapter().getView(1, null, codes).findViewById(R.id.button_authorization_revoke);
        // Unlike the owner's row, the pending code's revoke button is visible, so the owner can
        // withdraw it.
        assertEquals(View.VISIBLE, revoke.getVisibility());
        revoke.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row count drops only after the service confirms the revoke.
        waitFor(() -> codes.getAdapter().getCount() == 1);
        assertNull(service.authorization(code.getText().toString()));
        assertEquals(unit.getString(R.string.authorization_revoked_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removalTextFollowsOwnershipAndRemovesTheUnit() {
        // For a unit the user owns, the removal text is anything but the not-owner string.
        UnitBrandedActivity owned = openDetails("1003", R.id.remove_unit_button);
        String notOwner = owned.getString(R.string.delete_unit_text_not_owner);
        assertNotEquals(notOwner, ((TextView) owned.findViewById(R.id.textview_remove_unit)).getText().toString());

        UnitBrandedActivity shared = openDetails("1004", R.id.remove_unit_button);
        assertEquals(notOwner, ((TextView) shared.findViewById(R.id.textview_remove_unit)).getText().toString());
        // Removing a shared unit deletes only this user's authorization. GIVE1004 goes, OWNR1004
        // stays, and the screen finishes with the removal toast.
        shared.findViewById(R.id.button_remove_unit).performClick();
        waitFor(shared::isFinishing);
        assertEquals(shared.getString(R.string.toast_delete_unit), ShadowToast.getTextOfLatestToast());
        assertNull(service.authorization("GIVE1004"));
        assertNotNull(service.authorization("OWNR1004"));
    }

    @Test
    public void answersThatComeAfterTheUserWentBackAreDropped() {
        UnitBrandedActivity owned = openDetails("1003", R.id.view_authorized_users_button);
        owned.findViewById(R.id.imgbtn_add_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Generating a code and going back both happen inside answerAfter. Finding the add-user
        // button afterwards shows the screen stayed on the list despite the late answer.
        answerAfter(() -> {
            owned.findViewById(R.id.button_generate_authorization).performClick();
            owned.onBackPressed();
        });
        assertNotNull(owned.findViewById(R.id.imgbtn_add_user));

        UnitBrandedActivity shared = openDetails("1004", R.id.remove_unit_button);
        // The removal still reaches the service even though the screen was left before its answer
        // was handled.
        answerAfter(() -> {
            shared.findViewById(R.id.button_remove_unit).performClick();
            shared.onBackPressed();
        });
        assertNull(service.authorization("GIVE1004"));
    }

    /**
     * Opens the unit's details from its branded screen, then one of the details' buttons.
     */
    private static UnitBrandedActivity openDetails(String unitId, int button) {
        UnitBrandedActivity unit = openUnit(UnitBrandedActivity.class, unitId);
        shadowOf(unit).clickMenuItem(R.id.action_details);
        shadowOf(Looper.getMainLooper()).idle();
        unit.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return unit;
    }

    private static String firstLine(ListView list, int position) {
        // Builds a fresh row for the position each time and returns its first text line.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }
}
