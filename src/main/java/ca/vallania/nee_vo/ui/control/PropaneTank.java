/*
 * Draws a tank gauge whose outline comes from TankShapeHelper for the chosen TankShape. It clips
 * to that outline and paints an edge, a body, a fill rising from the bottom to tankLevel percent
 * of the outline's height, and two circles holding the level (or a pressure string) and a unit.
 * The colors are picked once in the constructor from the host activity's skin. The design space is
 * 248 units wide and 210 plus the shape offset tall, and onMeasure keeps that ratio while onDraw
 * scales to it. Setters only store values, so the caller must relayout or redraw afterward.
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
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import ca.vallania.nee_vo.services.enums.TankShape;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class PropaneTank extends View {

    private Paint mTankPaint, mFillPaint, mCircles1Paint, mCircles2Paint, mLevelPaint, mPercentSymbolPaint, mTankEdgePaint;
    /**
     * This is per view because setTankShape changes it.
     */
    private float CANVAS_HEIGHT = 210;
    private static float CANVAS_WIDTH = 248;

    private int tankLevel;
    private TankShape tankShape = TankShape.DEFAULT;

    private Skin skin;
    
    private float mScaleX;
    private float mScaleY;
    private float mScaleToUse;
    
    /**
     * The unit defaults to a percent sign, and an empty pressure means the level number is shown.
     */
    private String displayUnit = "%";
    private String currentPressure = "";

    private TankShapeHelper mShapeHelper;
    
    public void setTankLevel(int tankLevel) {
        this.tankLevel = tankLevel;
    }
    
    /**
     * onMeasure reads the new height, so this must run before layout to change the view's size.
     */
    public void setTankShape(TankShape shape) {
    	tankShape = shape;
    	// The offset is added to the base height, so calling this again does not add it twice. The
    	// shaders made in init keep the base height.
    	this.CANVAS_HEIGHT = 210 + this.mShapeHelper.getTankShapeOffset(shape);
    }
    
    /**
     * A non-empty string replaces the level number, and it must not be null because onDraw calls
     * equals on it.
     */
    public void setCurrentPressure(String pressure) {
    	currentPressure = pressure;
    }

    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit;
    }
    
    /**
     * The size grows by one until the measured width reaches maxWidth, so the result is the first
     * size at least that wide, e.g. if text first reaches 14 units at size 20 the loop stops at
     * 20. Null or blank text returns 0.
     */
    private int determineMaxTextSize(String message, float maxWidth)
    {
        int size = 0;
        if(message==null || message.trim().length()==0)
            return 0;

        Paint paint = new Paint();
        do  {
            paint.setTextSize(++size);
        } while(paint.measureText(message)<maxWidth);

        // The cap keeps the unit text at most size 14, so the example above returns 14.
        size=Math.min(size,14);

        return size;
    }

    public PropaneTank(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The view must be inflated with a NeeVoActivity context, or this cast throws
        // ClassCastException.
        NeeVoActivity neeVoActivity = (NeeVoActivity)context;
        this.skin = neeVoActivity.getUnitSkin();
        init();
        // The helper is created in the constructor, so setTankShape and onDraw can use it.
        mShapeHelper = new TankShapeHelper();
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

            fillShader = new RadialGradient(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2, CANVAS_HEIGHT * 3 / 5, skin.getSecondaryColor(), skin.getSecondaryColor(), Shader.TileMode.CLAMP);
            tankEdgeShader = new LinearGradient(0, 0, 0, CANVAS_HEIGHT, Color.argb(255, 165, 165, 165), Color.argb(255, 165, 165, 165), Shader.TileMode.CLAMP);
        }

        mTankPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        mTankPaint.setShader(tankShader);
        mFillPaint.setShader(fillShader);
        mTankEdgePaint.setShader(tankEdgeShader);
        
        mLevelPaint.setTextAlign(Paint.Align.CENTER);
        mLevelPaint.setTextSize(26.0f);
        mLevelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mPercentSymbolPaint.setTextAlign(Paint.Align.CENTER);
        // No size is set here, because onDraw sets it from determineMaxTextSize on each draw.
        mPercentSymbolPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mCircles1Paint.setShadowLayer(0, 0, 0, Color.argb(150, 0, 0, 0));
        setLayerType(View.LAYER_TYPE_SOFTWARE, mCircles1Paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = Math.round(MeasureSpec.getSize(widthMeasureSpec) * CANVAS_HEIGHT / CANVAS_WIDTH);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mScaleX = getWidth() / CANVAS_WIDTH;
        mScaleY = getHeight() / CANVAS_HEIGHT;
        mScaleToUse = (mScaleX < mScaleY ? mScaleX : mScaleY);
        canvas.scale(mScaleToUse, mScaleToUse);
        
        Path defaultPath = mShapeHelper.getProductTankShape(tankShape);
        final RectF bounds = new RectF();
        defaultPath.computeBounds(bounds, true);   
        // Everything drawn after this is trimmed to the chosen tank outline.
        canvas.clipPath(defaultPath);
        
        
        // The fill maps to the outline's bounds rather than the whole canvas.
        float availableHeight = bounds.height();
    	float centerHeight = bounds.centerY();
        
        canvas.drawRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, mTankEdgePaint);
        canvas.drawRect(60, 15, CANVAS_WIDTH - 60, CANVAS_HEIGHT - 15, mTankPaint);
        if (tankLevel > 0) {
            // With bounds top 15 and height 180, level 40 gives fillY 108, so the fill starts at y
            // 123.
            float fillY = availableHeight * (100 - tankLevel) / 100;
        	canvas.drawRect(0, bounds.top + fillY, CANVAS_WIDTH, CANVAS_HEIGHT, mFillPaint);
        }
        
        // Both circles follow the outline's vertical center, so they stay centered for taller
        // shapes.
        canvas.drawCircle(CANVAS_WIDTH / 2, centerHeight, 37, mCircles1Paint);

        float circles2CenterX = CANVAS_WIDTH / 2 + 31;
        float circles2CenterY = centerHeight - 24;

        canvas.drawCircle(circles2CenterX, circles2CenterY, 14, mCircles2Paint);

        float baseline = centerHeight - (mLevelPaint.descent() + mLevelPaint.ascent()) / 2;
        String levelToDisplay = String.valueOf(tankLevel);

        // A pressure string, when set, is shown in place of the level number.
        if(!currentPressure.equals(""))
            levelToDisplay = currentPressure;

        canvas.drawText(levelToDisplay, CANVAS_WIDTH / 2, baseline, mLevelPaint);

        baseline = circles2CenterY - (mPercentSymbolPaint.descent() + mPercentSymbolPaint.ascent()) / 2;
        // The unit text is sized to fit 14 units of width, and an empty unit gets size 0.
        mPercentSymbolPaint.setTextSize(determineMaxTextSize(displayUnit, 14.0f));
        // The unit is drawn 2 units right of and 2 units above the small circle's center.
        canvas.drawText(displayUnit, circles2CenterX + 2.0f, baseline - 2.0f, mPercentSymbolPaint);
    }
}
