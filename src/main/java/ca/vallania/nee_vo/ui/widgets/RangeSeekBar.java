/*
 * Draws a horizontal track with two circular thumbs and a highlighted span between them, each
 * thumb labelled above with its value and unit. Selected values are kept as doubles in the bar's
 * own units, snapped to the step by the setters and drags, and converted back to the bounds'
 * Number class when read. A touch picks the nearer thumb and moves it with the finger without
 * passing the other. The new pair is reported to the listener on release and, if enabled, at each
 * change during the drag. Programmatic setters only redraw and never call the listener.
 */
package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs selecting a range between an absolute minimum and maximum. Until
 * setRangeValues is called the range is the alert percentage range, 5 to 95 in steps of 1.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    /**
     * Which thumb the current touch moves; NO_THUMB outside a touch.
     */
    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    // Same colours as the chart's limit lines: the upper thumb sets NotifyAt1, the lower NotifyAt2.
    private static final int MIN_THUMB_COLOR = Color.rgb(206, 90, 65);
    private static final int MAX_THUMB_COLOR = Color.rgb(221, 154, 102);
    private static final int TRACK_COLOR = Color.LTGRAY;
    private static final int RANGE_COLOR = Color.rgb(66, 133, 180);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, read once in init; the sizes below are dp values times this.
     */
    private float density;

    /**
     * Bounds of the bar. The class of absoluteMinValue decides the class of the values the getters
     * return.
     */
    private T absoluteMinValue;
    private T absoluteMaxValue;
    /**
     * Snapping grid, counted from absoluteMinValue; setRangeValues keeps it above zero.
     */
    private double step = 1;
    /**
     * Current selection in the bar's units. The selected-value setters and drags keep selectedMin
     * no greater than selectedMax.
     */
    private double selectedMin;
    private double selectedMax;
    private String displayUnit = "%";

    /**
     * When true, listeners hear each change during a drag as well as on release.
     */
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    private int pressedThumb = NO_THUMB;

    public RangeSeekBar(Context context) {
        super(context);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        density = getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Default range until the owner calls setRangeValues; the unchecked casts make T Integer
        // here.
        setRangeValues((T) Integer.valueOf(5), (T) Integer.valueOf(95), 1);
    }

    /**
     * Sets the bounds and the step that selected values snap to; the selection becomes the whole
     * range. Selected values are returned in the class of absoluteMin.
     */
    public void setRangeValues(T absoluteMin, T absoluteMax, double step) {
        this.absoluteMinValue = absoluteMin;
        this.absoluteMaxValue = absoluteMax;
        // A zero or negative step falls back to 1, since snap divides by it.
        this.step = step > 0 ? step : 1;
        // Resetting to the whole range discards any earlier selection, so owners set the selection
        // after this call.
        selectedMin = absoluteMin.doubleValue();
        selectedMax = absoluteMax.doubleValue();
        invalidate();
    }

    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    /**
     * A minimum above the selected maximum moves the maximum up with it.
     */
    public void setSelectedMinValue(double value) {
        selectedMin = snap(value);
        if (selectedMax < selectedMin) {
            selectedMax = selectedMin;
        }
        invalidate();
    }

    /**
     * A maximum below the selected minimum moves the minimum down with it.
     */
    public void setSelectedMaxValue(double value) {
        selectedMax = snap(value);
        if (selectedMin > selectedMax) {
            selectedMin = selectedMax;
        }
        invalidate();
    }

    /**
     * Rounds to the nearest multiple of step from the minimum, then clamps to the bounds. With min
     * 100 and step 2, 261 gives 100 + round(80.5) * 2 = 262. On a 5 to 95 bar with step 1, 120
     * gives 120 and clamps to 95.
     */
    private double snap(double value) {
        double min = absoluteMinValue.doubleValue();
        double max = absoluteMaxValue.doubleValue();
        double snapped = min + Math.round((value - min) / step) * step;
        return Math.max(min, Math.min(max, snapped));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        Number result;
        // Integer and Long round half up, Float narrows, and any other class gets a Double. For
        // example, 79.6 reads back as 80 on an Integer bar.
        if (absoluteMinValue instanceof Integer) {
            result = (int) Math.round(value);
        } else if (absoluteMinValue instanceof Long) {
            result = Math.round(value);
        } else if (absoluteMinValue instanceof Float) {
            result = (float) value;
        } else {
            result = value;
        }
        return (T) result;
    }

    private float thumbRadius() {
        return 10 * density;
    }

    private float trackLeft() {
        // The track is inset by one and a half thumb radii on each side, so a thumb at either end
        // stays inside the view even when enlarged to 1.3 radii while pressed.
        return getPaddingLeft() + thumbRadius() * 1.5f;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius() * 1.5f;
    }

    private float valueToX(double value) {
        double min = absoluteMinValue.doubleValue();
        double max = absoluteMaxValue.doubleValue();
        // Linear map from value to pixel; equal bounds put both thumbs at the left end.
        double fraction = max > min ? (value - min) / (max - min) : 0;
        return (float) (trackLeft() + fraction * (trackRight() - trackLeft()));
    }

    private double xToValue(float x) {
        double min = absoluteMinValue.doubleValue();
        double max = absoluteMaxValue.doubleValue();
        float width = trackRight() - trackLeft();
        double fraction = width > 0 ? (x - trackLeft()) / width : 0;
        // Inverse of valueToX, clamped to the bounds, so a finger past either end pins the thumb
        // there.
        return min + Math.max(0, Math.min(1, fraction)) * (max - min);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the bar asks for 200 dp; otherwise it takes the full size
        // offered, even under AT_MOST. The height fits the thumbs plus one line of text, unless it
        // is fixed exactly.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(200 * density) : MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(thumbRadius() * 3 + textPaint.getTextSize() * 1.5f)
                + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float radius = thumbRadius();
        // The track's centre sits one and a half radii above the bottom padding, leaving the space
        // above it for the labels.
        float centerY = getHeight() - getPaddingBottom() - radius * 1.5f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TRACK_COLOR);
        // The full track is 4 dp tall, and the selected span is drawn over it 6 dp tall.
        canvas.drawRect(trackLeft(), centerY - 2 * density, trackRight(), centerY + 2 * density, paint);

        paint.setColor(RANGE_COLOR);
        canvas.drawRect(minX, centerY - 3 * density, maxX, centerY + 3 * density, paint);

        paint.setColor(MIN_THUMB_COLOR);
        // The pressed thumb is drawn 30 percent larger.
        canvas.drawCircle(minX, centerY, pressedThumb == MIN_THUMB ? radius * 1.3f : radius, paint);
        paint.setColor(MAX_THUMB_COLOR);
        canvas.drawCircle(maxX, centerY, pressedThumb == MAX_THUMB ? radius * 1.3f : radius, paint);

        // Labels sit centred above each thumb and use the getters, so they show rounded values
        // such as "80%" or "260 kPa".
        float textY = centerY - radius * 1.5f - textPaint.descent();
        canvas.drawText(getSelectedMinValue() + displayUnit, minX, textY, textPaint);
        // When both thumbs share a position only one label is drawn, so the two do not overprint.
        if (maxX != minX) {
            canvas.drawText(getSelectedMaxValue() + displayUnit, maxX, textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar ignores touches and leaves them to its parents.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearestThumb(event.getX());
                // Stops a scrolling parent from taking over the gesture while a thumb is dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                // A tap moves the nearer thumb to the touch point at once.
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB) {
                    moveThumb(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release applies the final position and then always notifies once. With
                // notifyWhileDragging on, the listener can therefore hear the same values twice.
                if (pressedThumb != NO_THUMB) {
                    moveThumb(event.getX());
                    pressedThumb = NO_THUMB;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * When both thumbs sit on the same spot, the one that still has room to move is taken: the
     * minimum in the right half of the bar, the maximum in the left half.
     */
    private int nearestThumb(float x) {
        float minDistance = Math.abs(x - valueToX(selectedMin));
        float maxDistance = Math.abs(x - valueToX(selectedMax));
        // Otherwise the thumb closer in pixels is taken.
        if (minDistance < maxDistance) {
            return MIN_THUMB;
        }
        if (maxDistance < minDistance) {
            return MAX_THUMB;
        }
        return valueToX(selectedMin) > (trackLeft() + trackRight()) / 2 ? MIN_THUMB : MAX_THUMB;
    }

    /**
     * A dragged thumb stops at the other one.
     */
    private void moveThumb(float x) {
        // The value is snapped and then held at the other thumb. changed compares against the old
        // value, so a move that lands on the same step sends no drag notification; any thumb other
        // than MIN_THUMB moves the maximum.
        double value = snap(xToValue(x));
        boolean changed;
        if (pressedThumb == MIN_THUMB) {
            value = Math.min(value, selectedMax);
            changed = value != selectedMin;
            selectedMin = value;
        } else {
            value = Math.max(value, selectedMin);
            changed = value != selectedMax;
            selectedMax = value;
        }
        invalidate();
        if (changed && notifyWhileDragging) {
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
