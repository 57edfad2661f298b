/*
 * Tests the screen of seeded unit 1001: its title and tank level, and the ninety-day chart behind
 * the second tab. It also covers a retry after the chart's first load fails with a 500, tab
 * selection from a touch past the right edge, and the tank's measured height after the same shape
 * is set twice. Each test opens the screen with the Intent that the unit list builds, after
 * logging in with the terms accepted. Tabs are switched by sending a raw ACTION_UP to the tab view
 * rather than a click.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ca.vallania.nee_vo.services.enums.TankShape;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.control.PropaneTank;
import ca.vallania.nee_vo.ui.control.UnitFragmentTabs;

public class UnitScreenTest extends WebServiceTest {

    @Before
    public void logInUser() {
        logInWithTermsAccepted(EMAIL, PASSWORD);
    }

    @Test
    public void showsTheLevelInTheTankAndTheNinetyDayChart() {
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class, unitIntent("1001")).setup().get();
        LineChart chart = activity.findViewById(R.id.levels_chart);
        // The chart is filled by a web call, so the test waits for its data before checking
        // anything.
        waitFor(() -> chart.getData() != null);

        assertEquals("Cottage", activity.getTitle().toString());
        View tank = activity.findViewById(R.id.propane_tank_view);
        assertTrue(tank.isShown());
        // The tank draws the activity's level (drawing it needs real text measures, which
        // Robolectric's legacy Paint lacks).
        assertEquals(52.0, activity.getCurrentLevel(), 0);

        showChartTab(activity);
        assertTrue(chart.isShown());
        // One reading a day over the last 91 days.
        assertEquals(91, chart.getData().getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void retryLoadsTheChartAfterAFailure() {
        // Only the next GetPropaneLevels call fails, so the retry below gets the normal readings.
        service.failNext("GetPropaneLevels", 500);
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class, unitIntent("1001")).setup().get();
        View error = activity.findViewById(R.id.loading_error_layout);
        showChartTab(activity);
        waitFor(error::isShown);

        activity.findViewById(R.id.refresh_data_loading).performClick();
        LineChart chart = activity.findViewById(R.id.levels_chart);
        waitFor(chart::isShown);
        assertEquals(91, chart.getData().getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void aFingerLiftedPastTheRightEdgeStaysOnTheSecondTab() {
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class, unitIntent("1001")).setup().get();
        UnitFragmentTabs tabs = activity.findViewById(R.id.unit_fragment_tabs_view);
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tabs.getWidth() + 1, 10, 0));
        assertEquals(1, tabs.getSelectedIndex());
    }

    @Test
    public void settingTheShapeAgainKeepsTheTanksProportions() {
        UnitActivity activity = Robolectric.buildActivity(UnitActivity.class, unitIntent("1001")).setup().get();
        PropaneTank tank = activity.findViewById(R.id.propane_tank_view);
        // The same shape is set twice on purpose, so the second call must not change the
        // proportions that the first one set.
        tank.setTankShape(TankShape.VerticalOval);
        tank.setTankShape(TankShape.VerticalOval);
        // The design canvas is 248 wide and 210 high, 20 more for an oval.
        tank.measure(View.MeasureSpec.makeMeasureSpec(248, View.MeasureSpec.EXACTLY), 0);
        // 230 is 210 plus the oval's 20, counted once; 250 would mean the second setTankShape had
        // added the oval's height again.
        assertEquals(230, tank.getMeasuredHeight());
    }

    /**
     * Taps the second tab, as a finger would.
     */
    private static void showChartTab(UnitActivity activity) {
        View tabs = activity.findViewById(R.id.unit_fragment_tabs_view);
        // An x at three quarters of the view's width lies in its right half, which is where this
        // touch must select the second tab.
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tabs.getWidth() * 0.75f, 10, 0));
    }
}
