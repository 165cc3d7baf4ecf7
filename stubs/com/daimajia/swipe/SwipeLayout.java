// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout): a row whose last child (the
// surface) slides left to reveal the other children (the bottom/action views) at its right edge.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Only a leftward drag that reveals views at the right edge is handled here. The library supports
 * dragging from all four edges.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Only PullOut exists here, while the library also offers LayDown.
     */
    public enum ShowMode { PullOut }

    public interface StateListener {
        void onStateChanged(SwipeLayout layout, boolean open);
    }

    /**
     * This starts as null, so until setShowMode is called the action views do not move with the
     * surface. The library's default mode is PullOut.
     */
    private ShowMode showMode;
    private boolean open;
    private float downX, startShift;
    private boolean dragging;
    private final int touchSlop;
    private StateListener stateListener;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        apply(open ? -bottomWidth() : 0);
    }

    public void setStateListener(StateListener l) {
        stateListener = l;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * This jumps open at once, while the library's open() animates by default.
     */
    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    private void setOpen(boolean o) {
        boolean changed = open != o;
        open = o;
        apply(o ? -bottomWidth() : 0);
        if (changed && stateListener != null) stateListener.onStateChanged(this, o);
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int bottomWidth() {
        int w = 0;
        for (int i = 0; i < getChildCount() - 1; i++) w = Math.max(w, getChildAt(i).getWidth());
        return w;
    }

    // shift <= 0: how far the surface is moved left
    private void apply(float shift) {
        View s = surface();
        if (s == null) return;
        s.setTranslationX(shift);
        int bw = bottomWidth();
        for (int i = 0; i < getChildCount() - 1; i++) {
            View b = getChildAt(i);
            b.setVisibility(shift < 0 || (open && bw == 0) ? VISIBLE : INVISIBLE);
            b.setTranslationX(showMode == ShowMode.PullOut ? bw + shift : 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount() - 1; i++) {
            View v = getChildAt(i);
            v.layout(getWidth() - v.getMeasuredWidth(), v.getTop(), getWidth(), v.getBottom());
        }
        if (!dragging) apply(open ? -bottomWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            startShift = open ? -bottomWidth() : 0;
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int bw = bottomWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startShift = open ? -bw : 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                apply(Math.max(-bw, Math.min(0, startShift + ev.getX() - downX)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                View s = surface();
                setOpen(s != null && s.getTranslationX() < -bw / 2f);
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
