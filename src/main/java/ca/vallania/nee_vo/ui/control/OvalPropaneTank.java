/*
 * Draws a capsule-shaped tank gauge in a fixed 248 by 210 design space: an edge color clipped to a
 * capsule, a body, a fill band whose height follows tankLevel, and a large and a small circle that
 * hold the level number and a percent sign. The colors and shaders are picked once in the
 * constructor from the host activity's skin, with built-in defaults when the skin is null.
 * onMeasure derives the height from the width to keep the design ratio, and onDraw scales the
 * canvas so design units fill the view. setTankLevel only stores the value, so the caller must
 * trigger a redraw.
 */
package ca.vallania.nee_vo.ui.control;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.services.utils.SVGParser;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class OvalPropaneTank extends View {

    private Paint mTankPaint, mFillPaint, mCircles1Paint, mCircles2Paint, mLevelPaint, mPercentSymbolPaint, mTankEdgePaint;

    private int tankLevel;

    private Skin skin;
    /**
     * All drawing coordinates are in these design units, and the canvas is scaled to them in
     * onDraw.
     */
    private static float CANVAS_HEIGHT = 210;
    private static float CANVAS_WIDTH = 248;

    private float mScaleX;
    private float mScaleY;
    /**
     * The smaller of the two factors is used so the whole design fits the view at one scale on
     * both axes.
     */
    private float mScaleToUse;

    /**
     * The value is read as a percentage, and zero or below draws no fill band.
     */
    public void setTankLevel(int tankLevel) {
        this.tankLevel = tankLevel;
    }

    public OvalPropaneTank(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be inflated with a NeeVoActivity context, or this cast throws
        // ClassCastException.
        NeeVoActivity neeVoActivity = (NeeVoActivity)context;
        this.skin = neeVoActivity.getUnitSkin();
        init();
    }

    private void init() {
        mTankPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircles1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircles2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPercentSymbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTankEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Initialize paint colors
        mTankPaint.setARGB(255, 63, 70, 96);
        mFillPaint.setARGB(255, 158, 195, 224);
        mCircles1Paint.setARGB(255, 249, 139, 35);
        mCircles2Paint.setARGB(255, 249, 139, 35);
        mLevelPaint.setColor(Color.WHITE);
        mPercentSymbolPaint.setColor(Color.WHITE);

        Shader tankShader = new RadialGradient(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2, CANVAS_HEIGHT * 3 / 5, Color.argb(255, 84, 93, 126), Color.argb(255, 51, 55, 72), Shader.TileMode.CLAMP);
        Shader fillShader = new RadialGradient(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2, CANVAS_HEIGHT * 4 / 5, Color.argb(255, 158, 195, 224), Color.argb(100, 158, 195, 224), Shader.TileMode.CLAMP);
        Shader tankEdgeShader = new RadialGradient(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2, CANVAS_HEIGHT * 3 / 5, Color.argb(255, 84, 93, 126), Color.argb(255, 51, 55, 72), Shader.TileMode.CLAMP);

        // With a skin, the dark radial gradients are replaced by grey linear ones, and the
        // circles, fill and text take the skin's colors.
        if (skin != null) {
            // Apply custom paint colors
            mCircles1Paint.setColor(skin.getMainColor());
            mCircles2Paint.setColor(skin.getMainColor());
            mFillPaint.setColor(skin.getSecondaryColor());
            mLevelPaint.setColor(skin.getTextColor());
            mPercentSymbolPaint.setColor(skin.getTextColor());

            // Set gradient effects for paints
            float[] pos = new float[3];
            pos[0] = 0.0f;
            pos[1] = 0.5f;
            pos[2] = 1.0f;
            int[] color = new int[3];
            color[0] = Color.argb(255, 190, 190, 190);
            color[1] = Color.argb(255, 215, 215, 215);
            color[2] = Color.argb(255, 190, 190, 190);
            tankShader = new LinearGradient(0, 0, 0, CANVAS_HEIGHT, color, pos, Shader.TileMode.CLAMP);

            // The same start and end color makes this gradient a flat fill in the skin's secondary
            // color.
            fillShader = new RadialGradient(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2, CANVAS_HEIGHT * 3 / 5, skin.getSecondaryColor(), skin.getSecondaryColor(), Shader.TileMode.CLAMP);
            tankEdgeShader = new LinearGradient(0, 0, 0, CANVAS_HEIGHT, Color.argb(255, 165, 165, 165), Color.argb(255, 165, 165, 165), Shader.TileMode.CLAMP);
        }

        // A 10-unit blur softens the edges of the tank body rectangle.
        mTankPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        mTankPaint.setShader(tankShader);
        mFillPaint.setShader(fillShader);
        mTankEdgePaint.setShader(tankEdgeShader);

        mLevelPaint.setTextAlign(Paint.Align.CENTER);
        mLevelPaint.setTextSize(26.0f);
        mLevelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mPercentSymbolPaint.setTextAlign(Paint.Align.CENTER);
        mPercentSymbolPaint.setTextSize(14.0f);
        mPercentSymbolPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mCircles1Paint.setShadowLayer(0, 0, 0, Color.argb(150, 0, 0, 0));
        // Software rendering is forced for the whole view, which the blur mask filter on the tank
        // paint relies on.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mCircles1Paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored, and height follows width at the design ratio, e.g. width 496
        // gives 496 * 210 / 248 = 420.
        int viewHeight = Math.round(MeasureSpec.getSize(widthMeasureSpec) * CANVAS_HEIGHT / CANVAS_WIDTH);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For a 496 by 420 view both factors are 2, so design units are doubled.
        mScaleX = getWidth() / CANVAS_WIDTH;
        mScaleY = getHeight() / CANVAS_HEIGHT;
        mScaleToUse = (mScaleX < mScaleY ? mScaleX : mScaleY);
        canvas.scale(mScaleToUse, mScaleToUse);

        // The path is a capsule from x 53.075 to 195.128 with curved top and bottom ends, parsed
        // again on every draw.
        Path clipPath = SVGParser.parsePath("M53.075,27.893\n" +
                "L53.075,27.893\n" +
                "C53.075,0.893, 195.128,0.893, 195.128,27.893\n" +
                "L195.128,182.955\n" +
                "C195.128,209.955, 53.075,209.955, 53.075,182.955 Z\n");
        // Everything drawn after this is trimmed to the capsule.
        canvas.clipPath(clipPath);
        // The full-canvas rectangle shows only inside the clip, and the body inset 60 and 15 units
        // covers it except for a thin band of edge color at the rims.
        canvas.drawRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, mTankEdgePaint);
        canvas.drawRect(60, 15, CANVAS_WIDTH - 60, CANVAS_HEIGHT - 15, mTankPaint);

        // The fill top is 205 - level * 2 with integer math, e.g. level 50 gives y 105 and level
        // 100 gives y 5, and it runs down to the canvas bottom.
        if (tankLevel > 0)
            canvas.drawRect(0, 205 - (tankLevel * (200) / 100), CANVAS_WIDTH, CANVAS_HEIGHT, mFillPaint);

        canvas.drawCircle(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2, 37, mCircles1Paint);

        // The small circle sits 31 units right of and 24 units above the center.
        float circles2CenterX = CANVAS_WIDTH / 2 + 31;
        float circles2CenterY = CANVAS_HEIGHT / 2 - 24;

        canvas.drawCircle(circles2CenterX, circles2CenterY, 14, mCircles2Paint);

        // Moving the baseline by half of ascent plus descent centers the glyphs vertically on the
        // circle center.
        float baseline = CANVAS_HEIGHT / 2 - (mLevelPaint.descent() + mLevelPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(tankLevel), CANVAS_WIDTH / 2, baseline, mLevelPaint);

        baseline = circles2CenterY - (mPercentSymbolPaint.descent() + mPercentSymbolPaint.ascent()) / 2;
        canvas.drawText("%", circles2CenterX, baseline, mPercentSymbolPaint);
    }
}
