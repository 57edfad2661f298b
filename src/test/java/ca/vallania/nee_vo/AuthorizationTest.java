/*
 * Covers the list of people and codes allowed on a unit, opened from the unit details after
 * logging in with the terms accepted. Each test reaches the list through openAuthorizations, waits
 * for the adapter to fill from the service, then revokes, generates or reuses a row, and checks
 * both the list and the service's stored authorizations. Unit 1001 starts with three entries: the
 * owner, a user holding USEDCODE and the unused code SHARE001. Unit 1002 takes two users. Some
 * steps run inside answerAfter, so their answers are handled after the screen was left.
 */
package ca.vallania.nee_vo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ca.vallania.nee_vo.ui.activity.UnitActivity;

public class AuthorizationTest extends WebServiceTest {

    @Before
    public void logInUser() {
        // Runs before each test, so every test starts logged in with the terms already accepted.
        logInWithTermsAccepted(EMAIL, PASSWORD);
    }

    @Test
    public void listShowsHoldersAndCodesAndRevokeDropsOne() {
        UnitActivity activity = openAuthorizations("1001");
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // The list fills asynchronously, so the test waits until all three seeded rows are there.
        waitFor(() -> adapter.getCount() == 3);
        View owner = adapter.getView(0, null, list);
        View friend = adapter.getView(1, null, list);
        assertEquals("Jane Doe", text(owner, android.R.id.text1));
        // The owner's revoke button is INVISIBLE rather than GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, owner.findViewById(R.id.button_authorization_revoke).getVisibility());
        assertEquals("John Smith", text(friend, android.R.id.text1));
        // An unused code has no holder, so its first line shows the code itself.
        assertEquals("SHARE001", text(adapter.getView(2, null, list), android.R.id.text1));

        friend.findViewById(R.id.button_authorization_revoke).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row count drops only after the service answers, hence the wait.
        waitFor(() -> adapter.getCount() == 2);
        assertNull(service.authorization("USEDCODE"));
        assertEquals(activity.getString(R.string.authorization_revoked_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void generatedCodeIsSharedUntilTheMaximumIsReached() {
        // The workshop takes two users; its owner is the first.
        UnitActivity activity = openAuthorizations("1002");
        // The generate button exists only once the add-user view has replaced the list, so the
        // test waits for it.
        activity.findViewById(R.id.imgbtn_add_user).performClick();
        waitFor(() -> activity.findViewById(R.id.button_generate_authorization) != null);
        TextView code = activity.findViewById(R.id.activation_code_edittext);
        // The first click asks the service for a new code, which fills the field, and the service
        // must then hold that code.
        activity.findViewById(R.id.button_generate_authorization).performClick();
        waitFor(() -> code.length() > 0);
        assertNotNull(service.authorization(code.getText().toString()));

        // With a code already shown, a second click shares it. The started intent wraps the
        // sharing intent in EXTRA_INTENT, and that intent carries the code as its text.
        activity.findViewById(R.id.button_generate_authorization).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(code.getText().toString(), share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.imgbtn_add_user) != null);
        activity.findViewById(R.id.imgbtn_add_user).performClick();
        waitFor(() -> activity.findViewById(R.id.button_generate_authorization) != null);
        // Clears earlier toasts, so only a new toast can satisfy the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.button_generate_authorization).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The owner plus the code just generated fill 1002's two places, so a third generation is
        // refused.
        assertEquals(activity.getString(R.string.maximum_authorizations), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowOfAnEntryMissingAFieldKeepsNothingOfTheRowItReuses() throws Exception {
        ListView list = openAuthorizations("1001").findViewById(android.R.id.list);
        ArrayAdapter<JSONObject> adapter = (ArrayAdapter<JSONObject>) list.getAdapter();
        waitFor(() -> adapter.getCount() == 3);
        View friend = adapter.getView(1, null, list);
        // This entry has only an Id and an ActivationCode. At position 3 it is drawn into the
        // friend's row, passed in as the view to reuse.
        adapter.add(new JSONObject().put("Id", "a9").put("ActivationCode", "PEND0001"));

        // Reusing the friend's row checks that getView resets every field. The first line comes
        // back empty and the revoke button hidden instead of keeping the friend's values.
        View row = adapter.getView(3, friend, list);
        assertEquals("", text(row, android.R.id.text1));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.button_authorization_revoke).getVisibility());
    }

    @Test
    public void answersThatComeAfterTheScreenWasLeftAreDropped() {
        UnitActivity activity = openAuthorizations("1001");
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The revoke, its confirmation and going back all happen inside answerAfter. USEDCODE is
        // gone afterwards, so the request was sent even though the screen had already been left.
        answerAfter(() -> {
            list.getAdapter().getView(1, null, list).findViewById(R.id.button_authorization_revoke).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            activity.onBackPressed();
            shadowOf(getMainLooper()).idle();
        });
        assertNull(service.authorization("USEDCODE"));

        // The list is reopened to show the screen still works after a dropped answer. The same
        // pattern is then repeated for code generation.
        activity.findViewById(R.id.view_authorized_users_button).performClick();
        waitFor(() -> activity.findViewById(R.id.imgbtn_add_user) != null);
        activity.findViewById(R.id.imgbtn_add_user).performClick();
        waitFor(() -> activity.findViewById(R.id.button_generate_authorization) != null);
        answerAfter(() -> {
            activity.findViewById(R.id.button_generate_authorization).performClick();
            activity.onBackPressed();
            shadowOf(getMainLooper()).idle();
        });
    }

    private static UnitActivity openAuthorizations(String unitId) {
        UnitActivity activity = openUnitDetails(unitId);
        activity.findViewById(R.id.view_authorized_users_button).performClick();
        // The list view exists only once the authorizations content is shown, so the test waits
        // for it.
        waitFor(() -> activity.findViewById(android.R.id.list) != null);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
