/*
 * Base listener that calls onChange once scrolling settles, or when the value changes while the
 * picker is idle.
 */
package ca.vallania.nee_vo.util;

import android.widget.NumberPicker;

public abstract class NumberPickerListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {
    /**
     * 0 equals SCROLL_STATE_IDLE, so value changes before any scroll event are reported.
     */
    private int scrollState = 0;
    public abstract void onChange(NumberPicker numberPicker);

    @Override
    public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
        this.scrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE) {
            onChange(numberPicker);
        }
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // Changes during a touch scroll or fling are skipped here and reported once, by
        // onScrollStateChange, when the picker stops.
        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
            onChange(numberPicker);
        }
    }
}
