/*
 * Draws up to two horizontal threshold lines with labels over a tank outline from TankShapeHelper.
 * A limit given as a percentage is mapped onto the outline's bounds, with 100 at the top and 0 at
 * the bottom. The design space is 248 units wide and 210 plus the shape's offset tall, and
 * onMeasure and onDraw keep that ratio and scale to it. Setters only store values, so the caller
 * must relayout or redraw afterward.
 */
package ca.vallania.nee_vo.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import ca.vallania.nee_vo.services.enums.TankShape;

public class PropaneScale extends View {
	
	/**
	 * This is not static because setTankShape sets it per view.
	 */
	private float CANVAS_HEIGHT = 210;
    private static float CANVAS_WIDTH = 248;
    
    private float mScaleX;
    private float mScaleY;
    private float mScaleToUse;
    
    private Paint mLinePaint, mLineLimit1Paint, mLineLimit2Paint, mTextPaint, mTextLimit1Paint, mTextLimit2Paint ;
    
    /**
     * Limits are percentages, and a limit of zero or below is not drawn.
     */
    private float limit1, limit2;
    /**
     * A label must be non-null whenever its limit is above zero, since onDraw reads its length.
     */
    private String limit1Label, limit2Label;
    
    private Boolean isBrandedView = false;
    
    private TankShape tankShape = TankShape.DEFAULT;
    private TankShapeHelper mShapeHelper;
    
    public PropaneScale(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init();
        mShapeHelper = new TankShapeHelper();
    }
    
    public void setLimit1(float value) {
    	limit1 = value;
    }
    
    public void setLimit2(float value) {
    	limit2 = value;
    }
    
    public void setLimit1Label(String value) {
    	limit1Label = value;
    }
    
    public void setLimit2Label(String value) {
    	limit2Label = value;
    }
    
    public void setIsBrandedView(Boolean isBranded) {
    	isBrandedView = isBranded;
    }
    
    /**
     * onMeasure reads the new height, so this must run before layout to change the view's size.
     */
    public void setTankShape(TankShape shape) {
    	tankShape = shape;
    	// The offset is added to the base height, so calling this again does not add it twice.
    	this.CANVAS_HEIGHT = 210 + this.mShapeHelper.getTankShapeOffset(shape);
    }
    
    private void init() {
    	
    	mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mLineLimit1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mLineLimit2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mTextLimit1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mTextLimit2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    	// Initialize paint colors
    	mLinePaint.setARGB(255, 71, 78, 101);
    	mLineLimit1Paint.setARGB(255, 221, 154, 102);
    	mLineLimit2Paint.setARGB(255, 206, 90, 65);
    	mTextPaint.setARGB(255, 116, 132, 157);
    	mTextLimit1Paint.setARGB(255, 221, 154, 102);
    	mTextLimit2Paint.setARGB(255, 206, 90, 65);
    	
    	mLinePaint.setStrokeWidth(0.5f);
    	mLineLimit1Paint.setStrokeWidth(0.5f);
    	mLineLimit2Paint.setStrokeWidth(0.5f);
    	mTextPaint.setTextSize(6f);
    	
    	mTextLimit1Paint.setTextSize(7f);
    	mTextLimit1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
    	mTextLimit1Paint.setTypeface(Typeface.DEFAULT_BOLD);
    	
    	mTextLimit2Paint.setTextSize(7f);
    	mTextLimit2Paint.setTypeface(Typeface.DEFAULT_BOLD);
    	mTextLimit2Paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    	// The height follows the width times the shape-dependent height over 248, e.g. width 248
    	// with no offset gives 210.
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
    	
    	// The outline is used only for its bounds, which map percentages to y and are computed
    	// again on every draw.
    	Path defaultPath = mShapeHelper.getProductTankShape(tankShape);
        final RectF bounds = new RectF();
        defaultPath.computeBounds(bounds, true);
    	
		float paddingRight = 4;
		
		// Nothing is drawn when neither limit is above zero.
		if (limit1 > 0 || limit2 > 0) {
			
			// Draw limit #1 on the scale
			if (limit1 > 0) {
		    	// With bounds top 10 and height 200, a limit1 of 25 gives y = 10 + 75 * 200 / 100
		    	// = 160.
		    	float limitY = bounds.top + (100 - limit1) * bounds.height() / 100;
		    	
		    	// About 5 units per character lets the label's right end sit near the right
		    	// padding.
		    	float textSpace = limit1Label.length() * 5;
		    	
		    	// The line runs from x 13 to 4 units short of the right edge.
		    	canvas.drawLine(13, limitY, CANVAS_WIDTH - paddingRight, limitY, mLineLimit1Paint);
		    	
		    	// The lower of the two lines puts its label 7 units below the line and the other
		    	// puts it 2 units above, so the labels stay apart. Below 2% a label goes above,
		    	// and above 97% it goes below, so each label stays within the tank.
		    	if (limit1 < limit2 && limit1 > 2)
		    		canvas.drawText(limit1Label, CANVAS_WIDTH - paddingRight - textSpace, limitY + 7, mTextLimit1Paint);
		    	else {
		    	
		    		if (limit1 > 97) {
		    			canvas.drawText(limit1Label, CANVAS_WIDTH - paddingRight - textSpace, limitY + 7, mTextLimit1Paint);
		    		} else {
		    			canvas.drawText(limit1Label, CANVAS_WIDTH - paddingRight - textSpace, limitY - 2, mTextLimit1Paint);
		    		}
		    			
		    	}
			}
			
			// Draw limit #2 on the scale
			if (limit2 > 0) {
		    	
		    	float limitY = bounds.top + (100 - limit2) * bounds.height() / 100;
		    	
		    	float textSpace = limit2Label.length() * 5;
		    	
		    	canvas.drawLine(13, limitY, CANVAS_WIDTH - paddingRight, limitY, mLineLimit2Paint);
		    	
		    	// This mirrors limit1's placement, and equal limits put both labels above their
		    	// lines.
		    	if (limit2 < limit1 && limit2 > 2)
		    		canvas.drawText(limit2Label, CANVAS_WIDTH - paddingRight - textSpace, limitY + 7, mTextLimit2Paint);
		    	else {
		    	
		    		if (limit2 > 97)
		    			canvas.drawText(limit2Label, CANVAS_WIDTH - paddingRight - textSpace, limitY + 7, mTextLimit2Paint);
		    		else
		    			canvas.drawText(limit2Label, CANVAS_WIDTH - paddingRight - textSpace, limitY - 2, mTextLimit2Paint);
		    	}
			}
		}
    	
    	
    }
}
