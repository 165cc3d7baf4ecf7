/*
 * Paints a plain swatch. setColor fills the whole view, and the two-colour form splits it
 * horizontally with whiteTone in the lower half; each setter invalidates so that onDraw repaints
 * from the stored values.
 */
package com.gartalin.eiq.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Swatch of a saved colour: one colour fills the view; with a white tone the lower half shows it.
 */
public class CollectionView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, a fully transparent colour, so nothing shows until setColor is called.
     */
    private int color;
    private int whiteTone;
    private boolean hasWhiteTone;

    public CollectionView(Context context) {
        super(context);
    }

    public CollectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        // Clearing the flag lets a one-colour call after a two-colour one fill the whole view
        // again.
        hasWhiteTone = false;
        invalidate();
    }

    public void setColor(int color, int whiteTone) {
        this.color = color;
        this.whiteTone = whiteTone;
        hasWhiteTone = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setColor(color);
        // Float halves keep odd heights exact: with h 41, both rectangles meet at 20.5.
        canvas.drawRect(0, 0, w, hasWhiteTone ? h / 2f : h, paint);
        if (hasWhiteTone) {
            paint.setColor(whiteTone);
            canvas.drawRect(0, h / 2f, w, h, paint);
        }
    }
}
