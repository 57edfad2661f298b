// A small replacement of BlurKit's BlurLayout, written for this app's calls; not the library.
// It does not blur: while started it lays a translucent white veil under its children.
package io.alterac.blurkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that, between startBlur() and pauseBlur(), frosts what lies behind it with a plain
 * veil instead of a blurred copy.
 */
public class BlurLayout extends FrameLayout {
    private static final int VEIL_COLOR = Color.argb(170, 255, 255, 255);

    private boolean blurring = false;

    public BlurLayout(Context context) {
        super(context);
    }

    /**
     * Attributes only reach FrameLayout; BlurKit reads its blur settings from them.
     */
    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startBlur() {
        blurring = true;
        invalidate();
    }

    public void pauseBlur() {
        blurring = false;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (blurring) {
            canvas.drawColor(VEIL_COLOR);
        }
        super.dispatchDraw(canvas);
    }
}
