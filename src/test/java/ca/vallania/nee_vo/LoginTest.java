package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

public class LoginTest extends WebServiceTest {

    @Before
    public void skipOnboarding() {
        RuntimeEnvironment.getApplication().getSharedPreferences(LoggedOutActivity.APP_INFO, Context.MODE_PRIVATE)
                .edit().putBoolean("didDisplayOnboarding", true).commit();
    }

    @Test
    public void typedCredentialsOpenTheUnitList() {
        LoggedOutActivity activity = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_text)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.password_text)).setText(PASSWORD);
        activity.findViewById(R.id.button_login).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitListActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(service.requests());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoggedOutActivity activity = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_text)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.password_text)).setText("wrong");
        activity.findViewById(R.id.button_login).performClick();

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }
}
