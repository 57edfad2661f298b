// A small replacement of MPAndroidChart's XAxis, written for this app's calls; not the library.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis of LineChart: entries' X values. Its labels sit above the chart unless the
 * position is BOTTOM.
 */
public class XAxis extends AxisBase {

    /**
     * Two of MPAndroidChart's five positions.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /**
     * When on, the first and last labels are moved inwards so they are not cut at the chart's
     * edges.
     */
    public void setAvoidFirstLastClipping(boolean avoidFirstLastClipping) {
        this.avoidFirstLastClipping = avoidFirstLastClipping;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
