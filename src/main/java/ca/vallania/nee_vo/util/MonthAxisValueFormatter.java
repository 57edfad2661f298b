/*
 * Chart axis formatter that hands out labels in call order and restarts from the first label
 * whenever the axis value does not increase.
 */
package ca.vallania.nee_vo.util;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class MonthAxisValueFormatter extends ValueFormatter {
    private int labelIndex = 0;
    private String[] labels;
    private double lastValue = 0;

    public MonthAxisValueFormatter(List<String> labels) {
        this.labels = new String[labels.size()];
        labels.toArray(this.labels);
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // Values 0, 1, 2 yield the first three labels, and a following 0 restarts from the first;
        // the very first call with 0 also resets, because lastValue starts at 0.
        if (lastValue >= value) {
            labelIndex = 0;
        }

        // Calls beyond the number of labels return an empty string.
        String label = labels.length >= labelIndex + 1 ? labels[labelIndex] : "";

        lastValue = value;
        labelIndex++;

        return label;
    }
}
