/*
 * A SurfaceView that draws a draggable, resizable rectangle over itself and returns a copy of it
 * through getCropFrame. A touch-down picks a mode: a corner index from 0 to 3, MOVE inside the
 * frame, or NONE. Each move then changes the frame by the finger's delta since the last event, and
 * lifting the finger resets the mode. A size requested before layout is kept and applied when the
 * view first gets a size.
 */
package com.welvobex.watermark.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface the edit screens play or draw into. After setCropFrameShow(true) it draws a crop
 * frame over the picture: dragging inside the frame moves it, dragging near a corner resizes it,
 * and it always stays inside the view. The frame is in view pixels.
 */
public class CropFrameView extends SurfaceView {

    /**
     * Corner modes are indices into findMode's xs and ys arrays, so their order must stay
     * left-top, right-top, left-bottom, right-bottom to match the checks in resizeFrame.
     */
    private static final int NONE = -1, MOVE = 4;//0..3: 左上 右上 左下 右下 角

    private final RectF mFrame = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private boolean isShow;
    private int mMode = NONE;
    private float mLastX, mLastY;
    // A size asked for before layout; applied in onSizeChanged.
    private float mPendingWidth, mPendingHeight;

    public CropFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.WHITE);
        // The frame is drawn in the window above the surface, so the video stays visible.
        setWillNotDraw(false);
    }

    public void setCropFrameShow(boolean show) {
        isShow = show;
        invalidate();
    }

    public RectF getCropFrame() {
        // Returns a copy, so callers cannot move the frame without going through the view.
        return new RectF(mFrame);
    }

    /**
     * Sets the frame to width x height pixels, centred in the view.
     */
    public void setAspectRatio(int width, int height) {
        // Before layout getWidth() is 0, and placeFrame would clamp the frame to nothing, so the
        // size is kept until onSizeChanged.
        if (getWidth() == 0 || getHeight() == 0) {
            mPendingWidth = width;
            mPendingHeight = height;
            return;
        }
        centreFrame(width, height);
    }

    private void centreFrame(float width, float height) {
        placeFrame((getWidth() - width) / 2f, (getHeight() - height) / 2f, width, height);
    }

    // Sets the frame, shrunk to the view's size if needed and moved inside it.
    private void placeFrame(float left, float top, float width, float height) {
        float w = Math.min(width, getWidth());
        float h = Math.min(height, getHeight());
        // Clamping left into [0, width - w] also keeps the right edge inside the view. For
        // example, left 900 with w 200 in a view 1000 wide becomes 800.
        left = Math.max(0, Math.min(left, getWidth() - w));
        top = Math.max(0, Math.min(top, getHeight() - h));
        mFrame.set(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) return;
        if (mPendingWidth > 0) {
            centreFrame(mPendingWidth, mPendingHeight);
            mPendingWidth = mPendingHeight = 0;
        } else if (mFrame.isEmpty()) {
            centreFrame(w / 2f, h / 2f);//默认：居中，视图的一半
        } else {
            // On a later size change the existing frame is kept but clamped again, and it shrinks
            // if the view got smaller.
            placeFrame(mFrame.left, mFrame.top, mFrame.width(), mFrame.height());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isShow || mFrame.isEmpty()) return;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity * 1.5f);
        canvas.drawRect(mFrame, mPaint);
        // 四个角的把手
        float r = mDensity * 5;
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(mFrame.left, mFrame.top, r, mPaint);
        canvas.drawCircle(mFrame.right, mFrame.top, r, mPaint);
        canvas.drawCircle(mFrame.left, mFrame.bottom, r, mPaint);
        canvas.drawCircle(mFrame.right, mFrame.bottom, r, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the frame is hidden, touches get SurfaceView's default handling, so the frame
        // cannot change.
        if (!isShow) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMode = findMode(x, y);
                mLastX = x;
                mLastY = y;
                // Returning false for a touch outside the frame and its corners lets the event go
                // to the parent or to views below.
                if (mMode == NONE) return false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MOVE) {
                    moveFrame(x - mLastX, y - mLastY);
                } else if (mMode != NONE) {
                    resizeFrame(x - mLastX, y - mLastY);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = NONE;
                return true;
        }
        return true;
    }

    private int findMode(float x, float y) {
        // Corners are checked before the body, and each corner counts as hit within 24 dp on both
        // axes. They are checked in index order, so on a small frame the top-left corner wins.
        float touch = mDensity * 24;
        float[] xs = {mFrame.left, mFrame.right, mFrame.left, mFrame.right};
        float[] ys = {mFrame.top, mFrame.top, mFrame.bottom, mFrame.bottom};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - xs[i]) <= touch && Math.abs(y - ys[i]) <= touch) return i;
        }
        return mFrame.contains(x, y) ? MOVE : NONE;
    }

    private void moveFrame(float dx, float dy) {
        // dx is clamped to [-left, width - right], so the frame slides up to the edge and stops
        // there without changing size. For example, with right at 950 in a view 1000 wide, dx can
        // be at most 50.
        dx = Math.max(-mFrame.left, Math.min(dx, getWidth() - mFrame.right));
        dy = Math.max(-mFrame.top, Math.min(dy, getHeight() - mFrame.bottom));
        mFrame.offset(dx, dy);
    }

    private void resizeFrame(float dx, float dy) {
        // The frame never gets narrower or shorter than 30 dp, or than the view's smaller side if
        // that is less.
        float min = Math.min(mDensity * 30, Math.min(getWidth(), getHeight()));
        // Modes 0 and 2 drag the left edge and 1 and 3 the right; modes 0 and 1 drag the top and 2
        // and 3 the bottom.
        if (mMode == 0 || mMode == 2) {
            mFrame.left = Math.max(0, Math.min(mFrame.left + dx, mFrame.right - min));
        } else {
            mFrame.right = Math.min(getWidth(), Math.max(mFrame.right + dx, mFrame.left + min));
        }
        if (mMode == 0 || mMode == 1) {
            mFrame.top = Math.max(0, Math.min(mFrame.top + dy, mFrame.bottom - min));
        } else {
            mFrame.bottom = Math.min(getHeight(), Math.max(mFrame.bottom + dy, mFrame.top + min));
        }
    }
}
