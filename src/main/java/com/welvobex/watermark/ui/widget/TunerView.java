/*
 * Draws six speed labels over a horizontal track, each centered in an equal-width cell, and marks
 * the selected one with color, bold text and a larger dot. onTouchEvent maps the touch x to a cell
 * index, stores it in mIndex, redraws, and passes the matching SPEEDS entry to the listener set
 * through setListener. LABELS and SPEEDS are parallel arrays indexed by mIndex.
 */
package com.welvobex.watermark.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The speed picker: a row of speeds, 1x picked at the start. Tapping or dragging picks the
 * nearest speed and reports it to the listener.
 */
public class TunerView extends View {

    public interface tunerViewListener {
        void listener(float p);
    }

    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
    private static final String[] LABELS = {"0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x"};

    /**
     * Index into SPEEDS and LABELS; 2 is 1f, so the view starts at 1x.
     */
    private int mIndex = 2;
    private tunerViewListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public TunerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListener(tunerViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the width the parent offers and asks for 48 dp of height, resolved against the
        // height spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mDensity * 48), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) SPEEDS.length;
        float lineY = getHeight() - mDensity * 10;
        // 刻度线
        mPaint.setColor(Color.parseColor("#E5EAF3"));
        canvas.drawRect(cell / 2, lineY - mDensity, getWidth() - cell / 2, lineY + mDensity, mPaint);
        for (int i = 0; i < SPEEDS.length; i++) {
            float cx = cell * i + cell / 2;
            boolean selected = i == mIndex;
            mPaint.setColor(Color.parseColor(selected ? "#30A0FF" : "#99ADBE"));
            mPaint.setFakeBoldText(selected);
            canvas.drawText(LABELS[i], cx, lineY - mDensity * 12, mPaint);
            canvas.drawCircle(cx, lineY, mDensity * (selected ? 6 : 3), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            // Other actions, such as cancel, are consumed without changing the selection.
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a scrolling parent from taking over a drag that started here.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Each speed owns an equal cell of the width, so the cell under x is the nearest speed.
        int index = (int) (event.getX() / (getWidth() / (float) SPEEDS.length));
        // Clamps touches past either edge: on a 600 px view each cell is 100 px, so x = 650 gives
        // 6 and is clamped to 5 (2x).
        index = Math.max(0, Math.min(SPEEDS.length - 1, index));
        // During a drag the listener fires only when the cell changes; down and up always report,
        // even for the same speed.
        if (index != mIndex || action != MotionEvent.ACTION_MOVE) {
            mIndex = index;
            invalidate();
            if (mListener != null) {
                mListener.listener(SPEEDS[mIndex]);
            }
        }
        return true;
    }
}
