/*
 * Checks the branded unit screen for two seeded units. Unit 1003 has a full dealer theme, a logo
 * and a campaign; unit 1004's dealer shows only the phone and website buttons. Theme colors, the
 * cached logo, contact buttons, the campaign banner, outdoor weather and fill requests are each
 * read from the test web service. The first test routes all requests through a temporary default
 * ProxySelector and restores it in finally, so later tests keep the JVM's own selector. The last
 * test round-trips the default Skin through JSON.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;

public class BrandedUnitTest extends WebServiceTest {

    @Test
    public void brandedScreenShowsSkinLogoDealerAndCampaign() {
        // Records (and refuses) every request that would leave this machine, e.g. for the weather.
        List<URI> outside = new ArrayList<>();
        // The JVM-wide selector is saved so it can be put back after the test.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Requests to the local test service connect directly, with no proxy.
                if ("127.0.0.1".equals(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                outside.add(uri);
                // Any other request is recorded in outside and sent to an HTTP proxy on local port
                // 1, so it fails instead of leaving this machine.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            showsSkinLogoDealerAndCampaign();
        } finally {
            ProxySelector.setDefault(system);
        }
        // Checked only after the selector is restored, so a failed assertion cannot leave the JVM
        // on the recording selector.
        assertEquals(Collections.emptyList(), outside);
    }

    private void showsSkinLogoDealerAndCampaign() {
        UnitBrandedActivity unit = openUnit(UnitBrandedActivity.class, "1003");
        ImageView logo = unit.findViewById(R.id.company_logo_img);
        TextView banner = unit.findViewById(R.id.comm_text_view);
        // The logo is shown, then kept for the next visit.
        File cachedLogo = new File(unit.getFilesDir(), "img-logo");
        // The cached file, the banner and the payment button are waited for together, because the
        // checks below need all three.
        waitFor(() -> cachedLogo.exists() && banner.isShown()
                && unit.findViewById(R.id.img_btn_payment).getVisibility() == View.VISIBLE);

        // 1003's ThemeInfo: buttons #FFB300, their text #FFFFFF, banner text #212121.
        assertEquals(Color.parseColor("#FFB300"), ((TextView) unit.findViewById(R.id.request_fill_button)).getCurrentTextColor());
        // Color.WHITE is the #FFFFFF from the theme.
        assertEquals(Color.WHITE, ((TextView) unit.findViewById(R.id.call_service_button)).getCurrentTextColor());
        assertEquals(Color.parseColor("#212121"), banner.getCurrentTextColor());
        // The theme's image wins over the company's.
        assertTrue(service.requests().stream().anyMatch(path -> path.endsWith("GetImage/img-logo")));
        assertTrue(logo.isShown() && logo.getDrawable() instanceof BitmapDrawable);
        for (int id : new int[] {R.id.call_service_button, R.id.img_btn_email, R.id.img_btn_website,
                R.id.img_btn_facebook, R.id.img_btn_messenger}) {
            assertEquals(View.VISIBLE, unit.findViewById(id).getVisibility());
        }

        assertTrue(banner.getText().toString().startsWith("Spring tank inspection"));
        // Tapping the banner starts an activity with the campaign's URL as its data, and the click
        // is also reported to the service.
        banner.performClick();
        assertEquals("https://dealer.example.com/inspection", shadowOf(unit).getNextStartedActivity().getDataString());
        // The click report is asynchronous, so the test waits until the service has counted it
        // once.
        waitFor(() -> service.campaignClickCount("camp1") == 1);
    }

    @Test
    public void outdoorWeatherIsThatOfTheNearestLocationInTheAccountsUnits() {
        UnitBrandedActivity unit = openUnit(UnitBrandedActivity.class, "1003");
        waitFor(unit.findViewById(R.id.outdoor_temp_layout)::isShown);

        // 1003 stands near the seed's Quebec City (-3.6 °C, snow); the seed account is metric.
        assertEquals("metric", service.lastWeatherUnits());
        assertEquals("-4º", ((TextView) unit.findViewById(R.id.outdoor_temp_txtview)).getText().toString());
        ImageView icon = unit.findViewById(R.id.outdoor_temp_imgview);
        // getCreatedFromResId shows which drawable resource the icon was made from.
        assertEquals(R.drawable.ic_snow, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dealerWithoutContactsHidesTheirButtons() {
        UnitBrandedActivity unit = openUnit(UnitBrandedActivity.class, "1004");
        // The website button becomes visible once the dealer's details have arrived. The buttons
        // checked after it are then final.
        waitFor(() -> unit.findViewById(R.id.img_btn_website).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, unit.findViewById(R.id.call_service_button).getVisibility());
        for (int id : new int[] {R.id.img_btn_email, R.id.img_btn_facebook, R.id.img_btn_messenger,
                R.id.img_btn_payment, R.id.request_fill_layout, R.id.company_logo_img}) {
            assertEquals(View.GONE, unit.findViewById(id).getVisibility());
        }
    }

    @Test
    public void fillRequestIsSentThenRefusedAtTheLimit() {
        UnitBrandedActivity unit = openUnit(UnitBrandedActivity.class, "1003");
        unit.findViewById(R.id.btn_dealer_view).performClick();

        AlertDialog answer = requestFill(unit);
        // The service holds exactly one request. The message is the success string followed by the
        // dealer's note on a new line.
        assertEquals(1, service.fillRequestCount("1003"));
        assertEquals(unit.getString(R.string.fill_request_response_alert_success_message)
                + "\nYour dealer will deliver within 3 business days.", shadowOf(answer).getMessage().toString());

        answer = requestFill(unit);
        // The second request leaves the count at 1, and the limit warning replaces the success
        // text.
        assertEquals(1, service.fillRequestCount("1003"));
        assertEquals(unit.getString(R.string.fill_request_response_alert_limit_warning_message),
                shadowOf(answer).getMessage().toString());
    }

    @Test
    public void savedSkinLoadsBack() throws Exception {
        // The default skin has no image.
        Skin skin = new Skin().getDefaultSkin();
        Skin loaded = new Skin();
        // initFromJson on a fresh Skin reads back what toJson wrote. Only the main and banner
        // colors are compared.
        loaded.initFromJson(skin.toJson());
        assertEquals(skin.getMainColor(), loaded.getMainColor());
        assertEquals(skin.getBannerTextColor(), loaded.getBannerTextColor());
    }

    /**
     * Taps "request a fill", confirms, and returns the dialog that tells the web service's answer.
     */
    private static AlertDialog requestFill(UnitBrandedActivity unit) {
        // Clearing the dialogs makes the next latest dialog the confirmation question.
        ShadowAlertDialog.reset();
        unit.findViewById(R.id.request_fill_button).performClick();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The question is compared by identity, so the wait ends only when a different dialog, the
        // answer, has been shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
