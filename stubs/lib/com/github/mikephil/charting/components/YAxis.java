// A small replacement of MPAndroidChart's YAxis, written for this app's calls; not the library.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical axis of LineChart (left or right), with its limit lines.
 */
public class YAxis extends AxisBase {
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
