// A small replacement of MPAndroidChart's Legend, written for this app's calls; not the library.
package com.github.mikephil.charting.components;

/**
 * Only records whether the chart's legend is on. This replacement's LineChart draws no legend (the
 * app turns it off and names its data sets "").
 */
public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
