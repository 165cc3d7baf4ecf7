/*
 * Draws a two-color gradient ring that the user turns by dragging, at most half a turn each way,
 * and reports the fraction of the gradient under the fixed top pointer as ywScale. The ring is
 * rendered once into a bitmap and drawn through a matrix rotated by lastDegree + offsetDegree.
 * onScroll adds each step's seam-corrected angle to offsetDegree, pins the sum at the limits or
 * else recomputes ywScale and reports it; onFling folds the offset into lastDegree and reports
 * again 300 ms later. Single-light mode picks black to white when the bitmap is built, keeps drags
 * working with power off and suppresses the dimming disc.
 */
package com.gartalin.eiq.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.gartalin.eiq.utils.UITools;

public class HueRotatingPicker extends View implements GestureDetector.OnGestureListener {

    private GestureDetector mDetector;

    private Paint hueWheelPaint;
    private Paint colorMaskPaint;

    private float wheelStrokeWidth;
    private float offsetDegree;
    /**
     * Their sum is the clockwise rotation; onScroll keeps it within -180..180, which maps to
     * ywScale from 1 down to 0.
     */
    private float lastDegree;

    private MotionEvent lastEvent;
    private RectF wheelRect;
    private PointF centerPoint;

    private Matrix matrix;

    private OnChangedListener listener;

    boolean power = true;
    /**
     * Read by onDraw and onScroll each time but by getColorSweepGradient only when the bitmap is
     * built, so changing it after the first draw leaves the ring colors as they were.
     */
    boolean isSingleLight = false;

    Handler handler = new Handler();
    PaintFlagsDrawFilter paintFlagsDrawFilter;
    private Bitmap bitmap;

    /**
     * Set only by scroll steps inside the limits; it stays 0 until the first one.
     */
    private float ywScale = 0;

    public HueRotatingPicker(Context context) {
        super(context);
        matrix = new Matrix();
        init(context);
    }

    public HueRotatingPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        init(context);
    }

    public HueRotatingPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        matrix = new Matrix();
        init(context);
    }

    void init(Context context) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mDetector = new GestureDetector(context, this);
        centerPoint = new PointF();
        hueWheelPaint = new Paint();
        hueWheelPaint.setAntiAlias(true);
        hueWheelPaint.setDither(true);

        colorMaskPaint = new Paint();
        colorMaskPaint.setAntiAlias(true);
        colorMaskPaint.setDither(true);
        colorMaskPaint.setColor(0xFF000000);

        wheelRect = new RectF();
        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerPoint.set(w * 0.5f, h * 0.5f);

        // The bitmap's stroke is twice this width and centered on wheelRect's edge, so the ring
        // spans radii 0.28W to 0.5W, the band isRotatingRange accepts.
        wheelStrokeWidth = (float) (getWidth() * 0.11);
        wheelRect = new RectF(wheelStrokeWidth,
                wheelStrokeWidth,
                getWidth() - wheelStrokeWidth,
                getWidth() - wheelStrokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        size = (int) (size * 0.9);
        int maxSize = (int) (UITools.getScreenHeight(getContext()) * 0.4f);
        if (size > maxSize) {
            size = maxSize;
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(paintFlagsDrawFilter);
        drawRotatingWheel(canvas);

        // The alpha-180 disc dims the ring only when power is off outside single-light mode.
        if (!power && !isSingleLight) {
            colorMaskPaint.setAlpha(180);
            colorMaskPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(
                    getWidth() * 0.5f, getHeight() * 0.5f,
                    (float) (getWidth() * 0.5d),
                    colorMaskPaint);
        }
    }

    public void setPower(boolean power) {
        this.power = power;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    public void setSingleLight(boolean isSingleLight) {
        this.isSingleLight = isSingleLight;
        invalidate();
    }

    public boolean isSingleLight(){
        return isSingleLight;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true lets the detector deliver scroll and fling; the copy is the first
        // reference point for onScroll.
        lastEvent = MotionEvent.obtain(e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // In single-light mode drags keep working with power off; only the down event's position
        // is tested.
        if (!power && !isSingleLight) return false;
        if (isRotatingRange(e1)) {
            float currDegree = touchDegree(e2);
            float previousDegree = touchDegree(lastEvent);
            float diff = currDegree - previousDegree;
            lastEvent = MotionEvent.obtain(e2);
            // crossing the atan2 seam jumps by about 360 degrees
            if (diff > 300) {
                diff -= 360;
            } else if (diff < -300) {
                diff += 360;
            }
            offsetDegree += diff;
            // rotation is limited to half a turn each way
            if (this.lastDegree + offsetDegree > 180) {
                // At the limit lastDegree is pinned to 179 and the overshoot is dropped, so turning
                // back moves the wheel at once. No scale change is reported, so the last value
                // reported stays in effect.
                this.lastDegree = 179;
                offsetDegree = 0;
                rotate(this.lastDegree);
            } else if (this.lastDegree + offsetDegree < -180) {
                this.lastDegree = -179;
                offsetDegree = 0;
                rotate(this.lastDegree);
            } else {
                // For a sum s from -180 up to under 180 this is (180 - s) / 360: s = 0 gives 0.5,
                // s = 90 gives 0.25, s = -180 gives 1. That is the fraction along the sweep
                // gradient under the pointer, since the bitmap's gradient starts at the bottom.
                this.ywScale = 1f * (360f - (lastDegree + offsetDegree + 180) % 360) / 360;
                rotate(this.lastDegree + offsetDegree);
                handleChange();
            }
        }
        return false;
    }

    /**
     * Cancels a report pending from onFling; with no listener nothing is sent.
     */
    void handleChange() {
        handler.removeCallbacksAndMessages(null);
        if (listener == null) return;
        listener.onScaleChanged(ywScale);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Unlike onScroll this needs power on even in single-light mode; an unfolded offset
        // changes nothing, as only the sum is used.
        if (!power) return false;
        if (isRotatingRange(e1)) {
            lastDegree += offsetDegree;
            offsetDegree = 0;
            if (lastDegree > 180) {
                lastDegree = 180;
            } else if (lastDegree < -180) {
                lastDegree = -180;
            }
        }
        if (isRotatingRange(e1)) {
            handler.removeCallbacksAndMessages(null);
            // A scroll step within the 300 ms cancels this repeat through handleChange.
            handler.postDelayed(this::handleChange, 300);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private void drawRotatingWheel(Canvas canvas) {
        // Built at the first draw from the width and isSingleLight as they are at that moment.
        if (bitmap == null) {
            bitmap = createRotatingWheelBitmap(getWidth());
        }
        canvas.drawColor(Color.parseColor("#00000000"));
        canvas.drawBitmap(bitmap, matrix, hueWheelPaint);
        float padding = getWidth() * 0.0025f;

        RectF rectF = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
        hueWheelPaint.setStyle(Paint.Style.STROKE);
        hueWheelPaint.setColor(Color.WHITE);
        hueWheelPaint.setStrokeWidth(padding * 2);

        // pointer at the top of the wheel
        double radians = Math.toRadians(80);
        // Same pointer outline as the hue ring: a white wedge from a tip at 10% of the width up to
        // a 20-degree arc at the top rim.
        float sidePadding = (float) Math.abs(getWidth() * 0.5f * Math.cos(radians));
        float arrowStart = getHeight() - (float) Math.abs(getWidth() * 1d * Math.sin(radians));

        Path path = new Path();
        path.moveTo(getWidth() * 0.5f, (float) (getWidth() * 0.1));
        path.lineTo(getWidth() * 0.5f - sidePadding, arrowStart);
        path.arcTo(rectF, -100, 20);
        path.lineTo(getWidth() * 0.5f + sidePadding, arrowStart);
        path.close();

        canvas.drawPath(path, hueWheelPaint);
    }

    private Bitmap createRotatingWheelBitmap(int sideLength) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(wheelStrokeWidth * 2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFilterBitmap(true);
        float r = sideLength * 0.5f;
        Bitmap bitmap = Bitmap.createBitmap(sideLength, sideLength, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Turning the canvas 90 degrees clockwise about its center moves the sweep's start from 3
        // o'clock to 6 o'clock, so the ring runs clockwise from the first color at the bottom
        // through an even mix at the top to the second color just before the bottom.
        canvas.rotate(90, r, 1f * r);

        SweepGradient sweepGradient = getColorSweepGradient(r * 2f);
        // White is full within 30% of the radius and fades out at the edge; the ring begins at
        // 56%, so its inner edge is partly whitened and its outer edge shows the gradient colors
        // plainly.
        RadialGradient radialGradient = new RadialGradient(
                r, 1f * r, r,
                new int[]{0xffffffff, Color.parseColor("#00000000")},
                new float[]{0.3f, 1f}, Shader.TileMode.MIRROR);

        paint.setShader(new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_ATOP));
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawArc(wheelRect, 0, 360, false, paint);
        return bitmap;
    }

    private SweepGradient getColorSweepGradient(float sideLength) {
        // Two colors with null positions spread over the whole turn; single-light mode uses black
        // to white.
        int[] colors = isSingleLight ? new int[]{Color.parseColor("#000000"), Color.parseColor("#ffffff")} : new int[]{Color.parseColor("#fed67c"), Color.parseColor("#a0ddf5")};
        return new SweepGradient(sideLength / 2, sideLength / 2, colors, null);
    }

    private float touchDegree(MotionEvent event) {
        float currentX = event.getX() - centerPoint.x;
        float currentY = event.getY() - centerPoint.y;
        return (float) (Math.toDegrees(Math.atan2(currentY, currentX)) + 180);
    }

    /**
     * Sets an absolute rotation about the cached bitmap's center, so it needs the bitmap made by a
     * first draw.
     */
    private void rotate(float degree) {
        matrix.setScale(1, 1);
        matrix.postRotate(degree, bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);
        invalidate();
    }

    /**
     * True for points between 0.28 and 0.5 of the width from the center, the ring's band.
     */
    private boolean isRotatingRange(MotionEvent event) {
        float r = getWidth() * 0.5f;
        double diameter = getWidth() * 1d;
        float currentX = event.getX() - centerPoint.x;
        float currentY = event.getY() - centerPoint.y;
        double hypot = Math.sqrt(currentX * currentX + currentY * currentY);
        return hypot <= r && hypot >= (float) (diameter * 0.28);
    }

    public void setListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives ywScale on each scroll step inside the limits and again 300 ms after a fling.
     */
    public interface OnChangedListener {
        void onScaleChanged(float ywScale);
    }

    public float getYwScale() {
        return ywScale;
    }
}
