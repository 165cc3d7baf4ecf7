/*
 * Draws a scrolling list of strings in which the row between the centre lines is the selection,
 * driven by a single scroll offset that touch, fling animation and setters all move. Drags change
 * scrollPos directly. On release a Scroller either flings or snaps, and computeScroll copies its
 * position back each frame until the offset rests on a multiple of itemHeight. getPosition rounds
 * that offset to the nearest row and is used both for drawing and by callers.
 */
package com.gartalin.eiq.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: shows 5 rows of text, the centred row is the selection; drag or fling scrolls
 * and the wheel always comes to rest on a row.
 */
public class WheelView extends View {
    private static final int VISIBLE_ROWS = 5;

    private List<String> datas = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int itemHeight;
    private final int minFling;
    // scroll offset in px, row i is centred when scrollPos == i * itemHeight
    private int scrollPos;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * density);
        itemHeight = (int) (40 * density);
        scroller = new Scroller(context);
        minFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setDatas(List<String> datas) {
        this.datas = datas;
        // The list is assigned first, so the current row is clamped to the new list's bounds; an
        // empty list leaves scrollPos at 0.
        setCurrentItem(getPosition());
    }

    public List<String> getDatas() {
        return datas;
    }

    public void setCurrentItem(int index) {
        // Stops a running fling or snap so that computeScroll does not overwrite the new offset.
        scroller.forceFinished(true);
        scrollPos = Math.max(0, Math.min(index, datas.size() - 1)) * itemHeight;
        invalidate();
    }

    /** Index of the centred row. */
    public int getPosition() {
        // Rounds to the nearest row: with itemHeight 40, scrollPos 60 gives 1.5, which rounds to
        // 2. An empty list still returns 0.
        int p = Math.round(scrollPos / (float) itemHeight);
        return Math.max(0, Math.min(p, datas.size() - 1));
    }

    private int maxScroll() {
        return Math.max(0, datas.size() - 1) * itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize((int) (paint.getTextSize() * 4), widthMeasureSpec);
        setMeasuredDimension(w, resolveSize(itemHeight * VISIBLE_ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float cx = getWidth() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, cy - itemHeight / 2f, getWidth(), cy - itemHeight / 2f, paint);
        canvas.drawLine(0, cy + itemHeight / 2f, getWidth(), cy + itemHeight / 2f, paint);
        // Only rows within half the height of the centre, plus one on each side, are drawn: with
        // height 200, cy 100 and scrollPos 120, rows 0 to 6 are drawn (fewer in a shorter list)
        // and row 3 sits at y 100.
        int first = Math.max(0, (scrollPos - (int) cy) / itemHeight - 1);
        int last = Math.min(datas.size() - 1, (scrollPos + (int) cy) / itemHeight + 1);
        for (int i = first; i <= last; i++) {
            float y = cy + i * itemHeight - scrollPos;
            float dist = Math.min(1f, Math.abs(y - cy) / (itemHeight * (VISIBLE_ROWS / 2f)));
            paint.setColor(i == getPosition() ? Color.BLACK : Color.GRAY);
            // setColor also resets alpha, so the fade has to come after it: alpha falls from 255
            // at the centre to 76 at two and a half rows away or more.
            paint.setAlpha((int) (255 * (1f - 0.7f * dist)));
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on y.
            canvas.drawText(datas.get(i), cx, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up makes lastY minus y positive, so the offset grows and later
                // rows come into view; the clamp stops at the first and last rows.
                scrollPos = Math.max(0, Math.min(maxScroll(), scrollPos + (int) (lastY - event.getY())));
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int vy = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(vy) > minFling) {
                    // The velocity is negated because upward finger motion, which is reported as
                    // negative, has to increase scrollPos.
                    scroller.fling(0, scrollPos, 0, -vy, 0, 0, 0, maxScroll());
                    // end the fling on a row
                    int end = Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight;
                    scroller.setFinalY(Math.max(0, Math.min(maxScroll(), end)));
                } else {
                    snap();
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void snap() {
        int target = getPosition() * itemHeight;
        // The check for zero distance matters: computeScroll calls snap whenever the Scroller
        // finishes, so without it an aligned wheel would restart a 200 ms scroll forever.
        if (target != scrollPos) scroller.startScroll(0, scrollPos, 0, target - scrollPos, 200);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollPos = scroller.getCurrY();
            if (scroller.isFinished()) snap();
            invalidate();
        }
    }
}
