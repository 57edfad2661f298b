/*
 * Custom view that draws two equal tabs side by side, with a tank icon on the left and a chart
 * icon on the right, under a triangular pointer aimed at the selected tab. onMeasure turns the
 * measured width and height into every size that onDraw and onTouchEvent later read. A touch
 * released over a tab changes the selection, redraws the view and notifies the listener. Setting
 * the index in code only redraws.
 */
package ca.vallania.nee_vo.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.listener.UnitFragmentTabsListener;

public class UnitFragmentTabs extends View {


    private static float TAB_ICON_SIZE = 75;
    /**
     * The arrow band plus the tab band; the measured height is this value rounded.
     */
    private float mViewHeight;
    private Paint mSelectedRectPaint, mNormalRectPaint;
    private Paint mIconPaint;
    private Drawable tankIcon;
    /**
     * Only right and bottom are ever set, so the icons are positioned by translating the canvas
     * rather than by moving these bounds.
     */
    private Rect tabIconRect;
    private float mRectWidth, mRectHeight;
    private float mArrowHeight, mArrowWidth;
    private float mIconSize;
    /**
     * 0 for the left tab and 1 for the right tab. Any other value highlights neither tab, but the
     * arrow is still drawn over the right one.
     */
    private int mSelectedIndex;
    private UnitFragmentTabsListener mListener;

    public Drawable getTankIcon() {
        return tankIcon;
    }

    public void setTankIcon(Drawable tankIcon) {
        this.tankIcon = tankIcon;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Does not call the listener, so a selection set in code is not reported back.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.mSelectedIndex = selectedIndex;
        invalidate();
    }

    public void setUnitFragmentTabsListener(UnitFragmentTabsListener listener){
        this.mListener = listener;
    }

    public UnitFragmentTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs from the constructor before any measurement. The tank icon is loaded once here and can
     * be replaced through setTankIcon.
     */
    private void init(){
        tankIcon = ContextCompat.getDrawable(getContext(),R.drawable.tank_icon);
        mSelectedRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNormalRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The selected tab and the arrow share this fill, which is slightly lighter than the
        // unselected fill.
        mSelectedRectPaint.setARGB(255, 246, 139, 35);
        mNormalRectPaint.setARGB(255, 234, 128, 18);
        mIconPaint.setColor(Color.WHITE);

        tabIconRect = new Rect(0, 0, 0, 0);
        setSelectedIndex(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release picks a tab. Returning true for every event, including ACTION_DOWN, is
        // what makes Android deliver the later ACTION_UP to this view.
        if (event.getAction() == MotionEvent.ACTION_UP){
            int indexSelected = 0;

            // Example: with mRectWidth 540, a release at x 300 picks tab 0 and a release at x 700
            // picks tab 1.
            if (event.getX() <= mRectWidth){
                indexSelected = 0;
            }
            else if (event.getX() <= mRectWidth * 2){
                indexSelected = 1;
            }
            else {
                // Past the right edge (or on the pixel an odd width loses) is still the second tab.
                indexSelected = 1;
            }

            // Tapping the tab that is already selected changes nothing and fires no callback.
            if (mSelectedIndex != indexSelected){
                setSelectedIndex(indexSelected);
                if (mListener != null){
                    mListener.onSelectedIndexChanged(mSelectedIndex);
                }
            }

        }
        return true;
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // The spec sizes are taken as they are, whatever the measure mode. The full width is kept,
        // while the height shrinks to the tab strip.
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: height 2000 gives a tab height of 300, an arrow height of 60, a view height of
        // 360 and an icon size of 163. Width 1081 gives mRectWidth 540, because the division is
        // done on ints before conversion, and an arrow width of 91.8.
        mRectHeight = desiredHeight * 0.15f;
        mRectWidth = desiredWidth / 2;

        mArrowHeight = desiredHeight*0.03f;
        mArrowWidth = mRectWidth*0.17f;

        mViewHeight = mArrowHeight + mRectHeight;

        mIconSize = 0.5435f * mRectHeight;

        this.tabIconRect.right = (int)mIconSize;
        this.tabIconRect.bottom = (int)mIconSize;

        setMeasuredDimension(desiredWidth, Math.round(mViewHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both tabs start below the arrow band. The right edge of the second tab stops one pixel
        // short of twice mRectWidth.
        canvas.drawRect(0,mArrowHeight,mRectWidth,mViewHeight, (mSelectedIndex == 0) ? mSelectedRectPaint : mNormalRectPaint);
        canvas.drawRect(mRectWidth, mArrowHeight, (mRectWidth * 2) - 1, mViewHeight, (mSelectedIndex == 1) ? mSelectedRectPaint : mNormalRectPaint);


        // The apex sits at y 0 above the centre of the selected tab, and the base rests on the tab
        // tops. It uses the selected fill so it reads as part of that tab.
        float rectangleOffset = (mSelectedIndex == 0) ? 0 : mRectWidth;
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(rectangleOffset + mRectWidth/2,0);
        path.lineTo(rectangleOffset + mRectWidth/2 - ((mArrowWidth/2)), mArrowHeight);
        path.lineTo(rectangleOffset + mRectWidth/2 + ((mArrowWidth/2)), mArrowHeight);
        path.lineTo(rectangleOffset + mRectWidth/2, 0);
        path.close();
        canvas.drawPath(path, mSelectedRectPaint);

        canvas.save();

        // Moves the origin so the icon square is centred in the left tab, horizontally and within
        // the tab band below the arrow.
        canvas.translate((mRectWidth/2) - (mIconSize/2), mArrowHeight + (mRectHeight/2) - (mIconSize/2));
        final Drawable tankIconDrawable = getTankIcon();
        // mutate gives this drawable its own state, so the colour filter does not spread to other
        // drawables loaded from the same resource.
        tankIconDrawable.mutate();

        // SRC_ATOP paints white only where the icon has pixels, keeping its transparency.
        tankIconDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        tankIconDrawable.setBounds(tabIconRect);


        tankIconDrawable.draw(canvas);
        canvas.restore();


        canvas.save();
        // Same centring as the left icon, shifted one tab width to the right.
        canvas.translate((mRectWidth) + (mRectWidth/2) - mIconSize/2, mArrowHeight + (mRectHeight/2) - (mIconSize/2) );
        // Unlike the tank icon, the chart icon is fetched again on every draw.
        final Drawable chartIconDrawable = getResources().getDrawable(R.drawable.chart_icon);
        chartIconDrawable.mutate();

        chartIconDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        chartIconDrawable.setBounds(tabIconRect);


        chartIconDrawable.draw(canvas);
        canvas.restore();
    }
}
