/*
 * A custom View that maps a range of milliseconds onto its width, shades the parts outside the
 * selection and draws a thumb just outside each end. A touch-down near a thumb grabs it, and each
 * move sets that bound from the finger's position. The listener hears the down, the up (ACTION_UP
 * and ACTION_CANCEL both count as up) and, if notifyWhileDragging is on, every move. Callers can
 * also set either bound directly; both setters keep min no greater than max and both bounds inside
 * the absolute range.
 */
package com.welvobex.watermark.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.welvobex.watermark.utils.ThreadPoolUtil;

/**
 * Two thumbs over the thumbnail strip selecting a range of [absoluteMin, absoluteMax] ms. The
 * range is laid out between RECYCLER_VIEW_PADDING and width - RECYCLER_VIEW_PADDING, where the
 * strip's thumbnails start and end.
 */
public class RangeSeekBarView extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBarView bar, long minValue, long maxValue, int action, boolean isMin,
                                         Thumb pressedThumb);
    }

    private final long absoluteMinMs, absoluteMaxMs;
    private long mSelectedMin, mSelectedMax;
    private long mMinShootTime;
    private boolean notifyWhileDragging;
    private boolean isTouchDown;//true：不响应触摸
    private Thumb mPressedThumb;
    private OnRangeSeekBarChangeListener mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDensity;
    private final float mThumbWidth;

    public RangeSeekBarView(Context context, long absoluteMinMs, long absoluteMaxMs) {
        super(context);
        this.absoluteMinMs = absoluteMinMs;
        this.absoluteMaxMs = absoluteMaxMs;
        mSelectedMin = absoluteMinMs;
        mSelectedMax = absoluteMaxMs;
        mDensity = getResources().getDisplayMetrics().density;
        mThumbWidth = mDensity * 12;
    }

    public long getSelectedMinValue() {
        return mSelectedMin;
    }

    public long getSelectedMaxValue() {
        return mSelectedMax;
    }

    public void setSelectedMinValue(long value) {
        mSelectedMin = Math.max(absoluteMinMs, Math.min(value, mSelectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        mSelectedMax = Math.min(absoluteMaxMs, Math.max(value, mSelectedMin));
        invalidate();
    }

    public void setMinShootTime(long minShootTime) {
        mMinShootTime = minShootTime;
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setTouchDown(boolean touchDown) {
        isTouchDown = touchDown;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (mDensity * 48));
    }

    private float padding() {
        // Keeps the inset below half the width, so the usable track stays at least 2 px wide on
        // very narrow views and xToValue never divides by zero.
        return Math.min(ThreadPoolUtil.RECYCLER_VIEW_PADDING, getWidth() / 2f - 1);
    }

    private float valueToX(long value) {
        long range = absoluteMaxMs - absoluteMinMs;
        if (range <= 0) return padding();
        // Example: for a range of 0 to 10000 ms, width 1000 and padding 50, the value 5000 maps to
        // 50 + 5000 * 900 / 10000 = 500.
        return padding() + (value - absoluteMinMs) * (getWidth() - 2 * padding()) / range;
    }

    private long xToValue(float x) {
        float usable = getWidth() - 2 * padding();
        // The ratio is clamped to [0, 1], so touches in the padding or past the view give the
        // absolute bounds.
        float ratio = Math.max(0f, Math.min(1f, (x - padding()) / usable));
        return absoluteMinMs + (long) (ratio * (absoluteMaxMs - absoluteMinMs));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = valueToX(mSelectedMin), maxX = valueToX(mSelectedMax);
        int h = getHeight();
        // 未选中部分加阴影
        mPaint.setColor(0x99000000);
        canvas.drawRect(0, 0, minX, h, mPaint);
        canvas.drawRect(maxX, 0, getWidth(), h, mPaint);
        // 选中区域上下边线与两个滑块
        mPaint.setColor(Color.WHITE);
        float line = mDensity * 2;
        canvas.drawRect(minX, 0, maxX, line, mPaint);
        canvas.drawRect(minX, h - line, maxX, h, mPaint);
        float radius = mDensity * 3;
        // Each thumb sits outside the selection: the min thumb ends at minX and the max thumb
        // starts at maxX, so no thumb covers the selected span.
        mRect.set(minX - mThumbWidth, 0, minX, h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        mRect.set(maxX, 0, maxX + mThumbWidth, h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isTouchDown) return false;
        int action = event.getActionMasked();
        float x = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = findThumb(x);
                // A down away from both thumbs is refused, so the rest of the gesture is not sent
                // to this view and can go to the parent.
                if (mPressedThumb == null) return false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                notifyChange(action);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb == null) return false;
                moveThumb(x);
                if (notifyWhileDragging) notifyChange(action);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb == null) return false;
                moveThumb(x);
                // A cancel is reported as ACTION_UP, so listeners see only one kind of end event.
                notifyChange(MotionEvent.ACTION_UP);
                mPressedThumb = null;
                return true;
        }
        return false;
    }

    // The nearer thumb within a thumb's width of its outer edge, or null.
    private Thumb findThumb(float x) {
        // Distances are measured to each thumb's centre, half a thumb width outside the ends of
        // the selection. A press must land within 1.5 thumb widths of a centre, and a tie goes to
        // MIN.
        float minDist = Math.abs(x - (valueToX(mSelectedMin) - mThumbWidth / 2));
        float maxDist = Math.abs(x - (valueToX(mSelectedMax) + mThumbWidth / 2));
        float reach = mThumbWidth * 1.5f;
        if (minDist > reach && maxDist > reach) return null;
        return minDist <= maxDist ? Thumb.MIN : Thumb.MAX;
    }

    // Thumbs stay at least mMinShootTime apart (or as far apart as the range allows).
    private void moveThumb(float x) {
        if (mPressedThumb == Thumb.MIN) {
            // The finger is taken as the thumb's centre, so half a thumb width is added to reach
            // the selection edge where the min thumb ends; the max thumb subtracts it instead.
            long value = xToValue(x + mThumbWidth / 2);
            // Example: with max at 8000 ms and a minimum gap of 3000 ms, min is capped at 5000
            // however far right it is dragged.
            mSelectedMin = Math.max(absoluteMinMs, Math.min(value, mSelectedMax - mMinShootTime));
        } else {
            long value = xToValue(x - mThumbWidth / 2);
            mSelectedMax = Math.min(absoluteMaxMs, Math.max(value, mSelectedMin + mMinShootTime));
        }
        invalidate();
    }

    /**
     * On ACTION_UP this runs before mPressedThumb is cleared, so listeners still learn which bound
     * moved.
     */
    private void notifyChange(int action) {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, mSelectedMin, mSelectedMax, action,
                    mPressedThumb == Thumb.MIN, mPressedThumb);
        }
    }
}
