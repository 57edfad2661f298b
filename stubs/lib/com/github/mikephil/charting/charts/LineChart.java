// A small replacement of MPAndroidChart's LineChart, written for this app's calls; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Draws the lines of its LineData against the X axis and the left axis, with grid lines, axis
 * lines, evenly spaced axis labels, the Y axes' limit lines and the description. An axis without a
 * set minimum or maximum takes the data's. It has no touch gestures, legend, highlight or
 * animation.
 */
public class LineChart extends View {
    private static final float SPACE_DP = 4f;
    private static final float LABEL_TEXT_SIZE_DP = 10f;
    private static final float DESCRIPTION_TEXT_SIZE_DP = 8f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ValueFormatter valueFormatter = new ValueFormatter();
    private Description description = new Description();
    private LineData data;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();
    private float density;
    private float space;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    /**
     * The legend is handed out so callers can configure it, but this stub never draws it, unlike
     * MPAndroidChart, which draws a legend by default.
     */
    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    // This chart takes no touches, so there is no drag, scale, zoom or highlight to switch.

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        density = getResources().getDisplayMetrics().density;
        space = SPACE_DP * density;

        // Data bounds: {xMin, xMax, yMin, yMax}, for the axes whose range was not set.
        float[] bounds = {0f, 1f, 0f, 1f};
        boolean first = true;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (first) {
                    bounds = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                    first = false;
                }
                bounds[0] = Math.min(bounds[0], e.getX());
                bounds[1] = Math.max(bounds[1], e.getX());
                bounds[2] = Math.min(bounds[2], e.getY());
                bounds[3] = Math.max(bounds[3], e.getY());
            }
        }
        float[] xRange = range(xAxis, bounds[0], bounds[1]);
        float[] leftRange = range(axisLeft, bounds[2], bounds[3]);
        float[] rightRange = range(axisRight, bounds[2], bounds[3]);
        float[] xValues = labelValues(xAxis, xRange);
        float[] leftValues = labelValues(axisLeft, leftRange);
        float[] rightValues = labelValues(axisRight, rightRange);
        String[] xLabels = labelTexts(xAxis, xValues);
        String[] leftLabels = labelTexts(axisLeft, leftValues);
        String[] rightLabels = labelTexts(axisRight, rightValues);

        String descriptionText = description != null ? description.getText() : null;
        boolean hasDescription = descriptionText != null && !descriptionText.isEmpty();
        textPaint.setTypeface(null);
        textPaint.setTextSize(DESCRIPTION_TEXT_SIZE_DP * density);
        float descriptionHeight = hasDescription ? textPaint.getFontSpacing() : 0f;

        textPaint.setTextSize(LABEL_TEXT_SIZE_DP * density);
        float left = space + labelsWidth(axisLeft, leftLabels);
        float right = getWidth() - space - labelsWidth(axisRight, rightLabels);
        textPaint.setTypeface(xAxis.getTypeface());
        float xLabelsHeight = xLabels.length > 0 ? textPaint.getFontSpacing() + space : 0f;
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = space + (xAtBottom ? 0f : xLabelsHeight);
        float bottom = getHeight() - space - descriptionHeight - (xAtBottom ? xLabelsHeight : 0f);
        content.set(left, top, right, bottom);
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        float[] xPixels = new float[xValues.length];
        for (int i = 0; i < xValues.length; i++) {
            xPixels[i] = toPixelX(xValues[i], xRange);
        }
        float[] leftPixels = toPixelsY(leftValues, leftRange);
        float[] rightPixels = toPixelsY(rightValues, rightRange);

        drawGrid(canvas, xAxis, xPixels, true);
        drawGrid(canvas, axisLeft, leftPixels, false);
        drawGrid(canvas, axisRight, rightPixels, false);
        drawAxisLine(canvas, xAxis, content.left, xAtBottom ? content.bottom : content.top,
                content.right, xAtBottom ? content.bottom : content.top);
        drawAxisLine(canvas, axisLeft, content.left, content.top, content.left, content.bottom);
        drawAxisLine(canvas, axisRight, content.right, content.top, content.right, content.bottom);
        // Only the Y axes' limit lines are drawn here, and they are drawn before the data, so the
        // data lines cover them. MPAndroidChart also draws X-axis limit lines and, by default,
        // draws limit lines after the data.
        drawLimitLines(canvas, axisLeft, leftRange);
        drawLimitLines(canvas, axisRight, rightRange);

        for (int i = 0; i < data.getDataSetCount(); i++) {
            // Every set is plotted against the left axis range, whereas MPAndroidChart plots a set
            // against the right axis when its axis dependency says so.
            drawDataSet(canvas, data.getDataSetByIndex(i), xRange, leftRange);
        }

        textPaint.setTextSize(LABEL_TEXT_SIZE_DP * density);
        drawYLabels(canvas, axisLeft, leftLabels, leftPixels, Paint.Align.RIGHT, content.left - space);
        drawYLabels(canvas, axisRight, rightLabels, rightPixels, Paint.Align.LEFT, content.right + space);
        textPaint.setTypeface(xAxis.getTypeface());
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = xAtBottom ? content.bottom + space - metrics.ascent : content.top - space - metrics.descent;
        for (int i = 0; i < xLabels.length; i++) {
            float x = xPixels[i];
            // Every label is clamped inside the view here; with this option the library moves only
            // the first and last labels.
            if (xAxis.isAvoidFirstLastClippingEnabled()) {
                float half = textPaint.measureText(xLabels[i]) / 2;
                x = Math.max(half, Math.min(getWidth() - half, x));
            }
            canvas.drawText(xLabels[i], x, baseline, textPaint);
        }

        if (hasDescription) {
            textPaint.setTypeface(null);
            textPaint.setTextSize(DESCRIPTION_TEXT_SIZE_DP * density);
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(descriptionText, getWidth() - space,
                    getHeight() - space - textPaint.getFontMetrics().descent, textPaint);
        }
    }

    /**
     * The axis range {min, max}: the set bounds, else the data's, never empty.
     */
    private static float[] range(AxisBase axis, float dataMin, float dataMax) {
        float min = axis.getAxisMinimum(dataMin);
        float max = axis.getAxisMaximum(dataMax);
        // An axis without set bounds takes the data's exact extremes, while MPAndroidChart adds
        // its spaceTop and spaceBottom margins on the Y axes. When both bounds are equal, for
        // example 5 and 5, this stub gives 5 to 6, while the library gives 4 to 6.
        if (max <= min) {
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    private static float[] labelValues(AxisBase axis, float[] range) {
        // Labels are spaced evenly from min to max with both ends included and at least two
        // labels. For example, 0 to 100 with a count of 5 gives 0, 25, 50, 75 and 100.
        // MPAndroidChart instead rounds the interval to a readable step unless label forcing is
        // on.
        int count = Math.max(2, axis.getLabelCount());
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = range[0] + (range[1] - range[0]) * i / (count - 1);
        }
        return values;
    }

    /**
     * The labels in increasing order, one formatter call each; none when the axis shows no labels.
     */
    private static String[] labelTexts(AxisBase axis, float[] values) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return new String[0];
        }
        String[] texts = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            texts[i] = axis.getValueFormatter().getAxisLabel(values[i], axis);
        }
        return texts;
    }

    private float labelsWidth(AxisBase axis, String[] labels) {
        if (labels.length == 0) {
            return 0f;
        }
        textPaint.setTypeface(axis.getTypeface());
        float width = 0f;
        for (String label : labels) {
            width = Math.max(width, textPaint.measureText(label));
        }
        return width + space;
    }

    private float toPixelX(float x, float[] range) {
        return content.left + (x - range[0]) / (range[1] - range[0]) * content.width();
    }

    private float toPixelY(float y, float[] range) {
        return content.bottom - (y - range[0]) / (range[1] - range[0]) * content.height();
    }

    private float[] toPixelsY(float[] values, float[] range) {
        float[] pixels = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            pixels[i] = toPixelY(values[i], range);
        }
        return pixels;
    }

    private void drawGrid(Canvas canvas, AxisBase axis, float[] pixels, boolean vertical) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        linePaint.setColor(axis.getGridColor());
        linePaint.setStrokeWidth(density);
        linePaint.setPathEffect(axis.getGridDashPathEffect());
        for (float p : pixels) {
            path.reset();
            if (vertical) {
                path.moveTo(p, content.top);
                path.lineTo(p, content.bottom);
            } else {
                path.moveTo(content.left, p);
                path.lineTo(content.right, p);
            }
            canvas.drawPath(path, linePaint);
        }
        linePaint.setPathEffect(null);
    }

    private void drawAxisLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2) {
        if (!axis.isEnabled() || !axis.isDrawAxisLineEnabled()) {
            return;
        }
        linePaint.setColor(axis.getAxisLineColor());
        linePaint.setStrokeWidth(density);
        canvas.drawLine(x1, y1, x2, y2, linePaint);
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, float[] range) {
        if (!axis.isEnabled()) {
            return;
        }
        for (LimitLine limitLine : axis.getLimitLines()) {
            float y = toPixelY(limitLine.getLimit(), range);
            if (y < content.top || y > content.bottom) {
                continue;
            }
            linePaint.setColor(limitLine.getLineColor());
            linePaint.setStrokeWidth(limitLine.getLineWidth() * density);
            canvas.drawLine(content.left, y, content.right, y, linePaint);

            String label = limitLine.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            textPaint.setTypeface(limitLine.getTypeface());
            textPaint.setTextSize(limitLine.getTextSize() * density);
            textPaint.setColor(limitLine.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = limitLine.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                    ? y - space / 2 - metrics.descent
                    : y + space / 2 - metrics.ascent;
            canvas.drawText(label, content.right - space, baseline, textPaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float[] xRange, float[] yRange) {
        int count = set.getEntryCount();
        path.reset();
        float previousX = 0f;
        float previousY = 0f;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toPixelX(e.getX(), xRange);
            float y = toPixelY(e.getY(), yRange);
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float middleX = (previousX + x) / 2;
                path.cubicTo(middleX, previousY, middleX, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            previousX = x;
            previousY = y;
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getLineWidth() * density);
        canvas.save();
        canvas.clipRect(content);
        canvas.drawPath(path, linePaint);
        canvas.restore();

        textPaint.setTypeface(null);
        textPaint.setTextSize(LABEL_TEXT_SIZE_DP * density);
        textPaint.setColor(set.getColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() < xRange[0] || e.getX() > xRange[1]) {
                continue;
            }
            float x = toPixelX(e.getX(), xRange);
            float y = toPixelY(e.getY(), yRange);
            float radius = 0f;
            if (set.isDrawCirclesEnabled()) {
                radius = set.getCircleRadius() * density;
                fillPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, fillPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    fillPaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, set.getCircleHoleRadius() * density, fillPaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                // Point values always go through this chart's own default formatter with the left
                // axis, whereas MPAndroidChart formats them with the data set's value formatter.
                canvas.drawText(valueFormatter.getAxisLabel(e.getY(), axisLeft), x,
                        y - radius - space, textPaint);
            }
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, String[] labels, float[] pixels,
                             Paint.Align align, float x) {
        textPaint.setTypeface(axis.getTypeface());
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(align);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float centerOffset = -(metrics.ascent + metrics.descent) / 2;
        for (int i = 0; i < labels.length; i++) {
            canvas.drawText(labels[i], x, pixels[i] + centerOffset, textPaint);
        }
    }
}
