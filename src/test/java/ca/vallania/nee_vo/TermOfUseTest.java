/*
 * Checks the terms-of-use flow. After a real login through the login screen, the unit list first
 * sends the user to the acceptance screen, and units are requested from the service only after
 * Accept. A second test follows the account screen's button to the terms page and checks that it
 * loads bundled HTML. showTerms turns the list's next started Intent into a running acceptance
 * activity, because Robolectric records that Intent but does not launch it.
 */
package ca.vallania.nee_vo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import ca.vallania.nee_vo.ui.activity.AccountActivity;
import ca.vallania.nee_vo.ui.activity.TermOfUseAcceptanceActivity;
import ca.vallania.nee_vo.ui.activity.TermOfUseActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

/**
 * The terms of use.
 */
public class TermOfUseTest extends WebServiceTest {
    private static final String LOAD_UNITS = "/neevoapp/v1/DataService.svc/GetAllDisplayPropaneDevices";

    @Test
    public void unitsLoadOnlyOnceTheTermsAreAccepted() {
        ActivityController<UnitListActivity> list = Robolectric.buildActivity(UnitListActivity.class, logIn()).setup();
        TermOfUseAcceptanceActivity terms = showTerms(list);

        // Declining closes the terms screen, and they come back with the list.
        terms.findViewById(R.id.button_decline).performClick();
        assertTrue(terms.isFinishing());
        // Pausing and resuming stands in for coming back to the list; because the terms are still
        // not accepted, the list starts the terms screen again.
        list.pause().resume();
        terms = showTerms(list);
        // A full second of looper time lets any delayed unit load fire, so the request's absence
        // shows that the declined terms held it back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(service.requests().contains(LOAD_UNITS));

        terms.findViewById(R.id.button_accept).performClick();
        assertTrue(terms.isFinishing());
        list.pause().resume();
        // Once the terms are accepted, the resumed list starts no other screen.
        assertNull(shadowOf(list.get()).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> service.requests().contains(LOAD_UNITS));
    }

    @Test
    public void termsPageShowsTheBundledPage() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.button_term_of_use).performClick();
        Intent intent = nextStartedActivity(account, TermOfUseActivity.class);

        TermOfUseActivity page = Robolectric.buildActivity(TermOfUseActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) page.findViewById(R.id.web_view))
                .getLastLoadDataWithBaseURL();
        // The HTML is loaded as data with the assets folder as its base URL, so relative links
        // inside it resolve to bundled assets.
        assertEquals("file:///android_asset/", loaded.baseUrl);
        assertTrue(loaded.data.contains("<h1>Terms of use</h1>"));
    }

    private static TermOfUseAcceptanceActivity showTerms(ActivityController<UnitListActivity> list) {
        Intent intent = nextStartedActivity(list.get(), TermOfUseAcceptanceActivity.class);
        return Robolectric.buildActivity(TermOfUseAcceptanceActivity.class, intent).setup().get();
    }
}
