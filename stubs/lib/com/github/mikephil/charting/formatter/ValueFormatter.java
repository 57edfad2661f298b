// A small replacement of MPAndroidChart's ValueFormatter, written for this app's calls; not the library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/**
 * Turns an axis value into its label. Subclasses override getAxisLabel; this default writes the
 * number with at most two decimals.
 */
public class ValueFormatter {
    private final DecimalFormat format = new DecimalFormat("0.##");

    public String getAxisLabel(float value, AxisBase axis) {
        // MPAndroidChart's default gives String.valueOf(value).
        return format.format(value);
    }
}
