/*
 * Draws a square hue ring that the user turns by dragging, and reports the hue under the fixed top
 * pointer as a full-saturation, full-brightness color. The ring is rendered once into a bitmap and
 * drawn through a matrix rotated by lastDegree + offsetDegree; setColor sets that rotation, and
 * drags routed through the GestureDetector change it. onScroll adds each step's angle to
 * offsetDegree and reports at once, while onFling folds the offset into lastDegree and reports
 * again 300 ms later. With power off the ring is dimmed and drags turn nothing.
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

public class ColorPicker extends View implements GestureDetector.OnGestureListener {

    private GestureDetector mDetector;

    private Paint colorWheelPaint;
    private Paint colorMaskPaint;

    private float wheelStrokeWidth;
    /**
     * lastDegree is the committed clockwise rotation in degrees and offsetDegree what drags have
     * added since; only their sum is drawn or turned into a hue, so a drag that ends without a
     * fling loses nothing.
     */
    private float offsetDegree;
    private float lastDegree;

    private MotionEvent lastEvent;
    private RectF wheelRect;
    private PointF centerPoint;

    private Matrix matrix;

    private OnChangedListener listener;

    private float[] colorHsv = new float[]{0, 1, 1};
    boolean power = true;

    Handler handler = new Handler();
    /**
     * Last color sent to the listener; only handleChange updates it, so it ignores setColor and
     * stays put while no listener is set.
     */
    int displayColor = 0xff00ff00;
    PaintFlagsDrawFilter paintFlagsDrawFilter;
    private Bitmap bitmap;

    public ColorPicker(Context context) {
        super(context);
        matrix = new Matrix();
        init(context);
    }

    public ColorPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        init(context);
    }

    public ColorPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        matrix = new Matrix();
        init(context);
    }

    void init(Context context) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mDetector = new GestureDetector(context, this);
        centerPoint = new PointF();
        colorWheelPaint = new Paint();
        colorWheelPaint.setAntiAlias(true);
        colorWheelPaint.setDither(true);

        colorMaskPaint = new Paint();
        colorMaskPaint.setAntiAlias(true);
        colorMaskPaint.setDither(true);
        colorMaskPaint.setColor(0xFF000000);

        wheelRect = new RectF();
        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Only the hue matters here, and no report is made. Example: red, hue 0, gives (450 - 0) % 360
     * = 90, a quarter turn clockwise that brings the red at the left edge to the top.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, colorHsv);
        // hue 90 sits under the pointer at rotation 0
        lastDegree = (450 - colorHsv[0]) % 360;
        offsetDegree = 0;
        rotate(lastDegree + offsetDegree);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The center comes from the view size; touchDegree and isRotatingRange measure against it.
        centerPoint.set(w * 0.5f, h * 0.5f);

        // The bitmap's stroke is twice this width and centered on wheelRect's edge, so the ring
        // spans radii 0.28W to 0.5W, the band isRotatingRange accepts; with W = 400 that is radii
        // 112 to 200.
        wheelStrokeWidth = (float) (getWidth() * 0.11);
        wheelRect = new RectF(wheelStrokeWidth,
                wheelStrokeWidth,
                getWidth() - wheelStrokeWidth,
                getWidth() - wheelStrokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Yields a square of 90% of the smaller offered size, capped at 40% of screen height; 1080
        // by 1500 offered on a 2000-pixel-high screen gives 972, capped to 800.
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

        if (!power) {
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

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true lets the detector go on to deliver scroll and fling for this gesture; the
        // event is copied because the framework may reuse the instance.
        lastEvent = MotionEvent.obtain(e);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!power) return false;
        // Only the down event is tested, so a drag begun on the ring keeps turning it after the
        // finger leaves the band.
        if (isRotatingRange(e1)) {
            // No seam correction is made here: crossing the left horizontal, where touchDegree wraps
            // from 360 to 0, adds a jump of about 360, which changes neither the hue nor the
            // visible rotation.
            offsetDegree += touchDegree(e2) - touchDegree(lastEvent);
            lastEvent = MotionEvent.obtain(e2);
            // This inverts the mapping in setColor: rotation r gives hue 360 - ((r + 270) mod
            // 360) = 90 - r mod 360. Example: r = 0 gives degree 270 and hue 90. The second
            // remainder keeps degree in 0..360 when r + 270 is negative.
            float degree = ((lastDegree + offsetDegree + 270) % 360 + 360) % 360;
            colorHsv[0] = 360f - degree;
            handleChange();
            rotate(lastDegree + offsetDegree);
        }
        return false;
    }

    /**
     * Cancels a report still pending from onFling; without a listener it returns before touching
     * colorHsv or displayColor.
     */
    void handleChange() {
        handler.removeCallbacksAndMessages(null);
        if (listener == null) return;
        colorHsv[1] = 1;
        colorHsv[2] = 1;
        displayColor = Color.HSVToColor(colorHsv);
        listener.onColor(displayColor);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Java's % keeps the dividend's sign, so lastDegree stays within -360..360; the double
     * remainder in onScroll copes with negatives. A scroll step within the 300 ms cancels the
     * delayed report through handleChange.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!power) return false;
        if (isRotatingRange(e1)) {
            lastDegree += offsetDegree;
            offsetDegree = 0;
            lastDegree = lastDegree % 360;
        }
        if (isRotatingRange(e1)) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(this::handleChange, 300);
        }
        return true;
    }

    private void drawRotatingWheel(Canvas canvas) {
        // Built at the first draw from the width at that moment, and not rebuilt on later size
        // changes.
        if (bitmap == null) bitmap = createRotatingWheelBitmap(getWidth());
        canvas.drawColor(Color.parseColor("#00000000"));
        canvas.drawBitmap(bitmap, matrix, colorWheelPaint);
        float padding = getWidth() * 0.0025f;

        RectF rectF = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
        colorWheelPaint.setStyle(Paint.Style.STROKE);
        colorWheelPaint.setColor(Color.WHITE);
        colorWheelPaint.setStrokeWidth(padding * 2);

        // pointer at the top of the wheel
        double radians = Math.toRadians(80);
        // For W = 400: sidePadding is about 34.7 and arrowStart about 6.1, so the outline runs
        // from a tip at y = 40 up to the rim, along the oval from -100 to -80 degrees, and back, a
        // wedge pointing into the ring.
        float sidePadding = (float) Math.abs(getWidth() * 0.5f * Math.cos(radians));
        float arrowStart = getHeight() - (float) Math.abs(getWidth() * 1d * Math.sin(radians));

        Path path = new Path();
        path.moveTo(getWidth() * 0.5f, (float) (getWidth() * 0.1));
        path.lineTo(getWidth() * 0.5f - sidePadding, arrowStart);
        path.arcTo(rectF, -100, 20);
        path.lineTo(getWidth() * 0.5f + sidePadding, arrowStart);
        path.close();

        canvas.drawPath(path, colorWheelPaint);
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
        SweepGradient sweepGradient = getColorSweepGradient(r * 2f);
        // SRC_ATOP keeps the sweep's alpha and lays this white over it, full within 55% of the
        // radius and fading to none at the edge; as the ring starts at 56%, it runs from nearly
        // white inside to pure hue outside.
        RadialGradient radialGradient = new RadialGradient(
                r, 1f * r, r,
                new int[]{0xffffffff, Color.parseColor("#00000000")},
                new float[]{0.55f, 1f}, Shader.TileMode.MIRROR);

        paint.setShader(new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_ATOP));
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawArc(wheelRect, 0, 360, false, paint);
        return bitmap;
    }

    /**
     * Hues from 180 in 30-degree steps spread evenly clockwise from the 3 o'clock direction, the
     * last entry repeating the first; so hue 270 sits at 6 o'clock, 0 at 9 and 90 at 12.
     */
    private SweepGradient getColorSweepGradient(float sideLength) {
        int[] colors = new int[13];
        float[] hsv = new float[]{0, 1, 1};
        for (int i = 0; i < colors.length; i++) {
            hsv[0] = (i) * 30 + 180;
            hsv[0] = hsv[0] % 360;
            colors[i] = Color.HSVToColor(hsv);
        }
        colors[colors.length - 1] = colors[0];
        return new SweepGradient(sideLength / 2, sideLength / 2, colors, null);
    }

    /**
     * atan2 with y growing downward, plus 180, gives 0..360 increasing clockwise with its seam on
     * the left horizontal; a point straight below center gives 90 + 180 = 270.
     */
    private float touchDegree(MotionEvent event) {
        float currentX = event.getX() - centerPoint.x;
        float currentY = event.getY() - centerPoint.y;
        return (float) (Math.toDegrees(Math.atan2(currentY, currentX)) + 180);
    }

    /**
     * setScale resets the matrix, so the rotation is absolute rather than added to the previous
     * one.
     */
    private void rotate(float degree) {
        matrix.setScale(1, 1);
        matrix.postRotate(degree, getWidth() * 0.5f, getHeight() * 0.5f);
        invalidate();
    }

    private boolean isRotatingRange(MotionEvent event) {
        float r = getWidth() * 0.5f;
        double diameter = getWidth() * 1d;
        float currentX = event.getX() - centerPoint.x;
        float currentY = event.getY() - centerPoint.y;
        double hypot = Math.sqrt(currentX * currentX + currentY * currentY);
        return hypot <= r && hypot >= (float) (diameter * 0.28);
    }

    /**
     * Per-channel linear RGB blend with rounding, alpha forced opaque; red from 0 to 255 at ratio
     * 0.5 gives 128.
     */
    private int getColor(int startColor, int endColor, float ratio) {
        int redStart = Color.red(startColor);
        int blueStart = Color.blue(startColor);
        int greenStart = Color.green(startColor);
        int redEnd = Color.red(endColor);
        int blueEnd = Color.blue(endColor);
        int greenEnd = Color.green(endColor);
        int red = (int) (redStart + ((redEnd - redStart) * ratio + 0.5));
        int green = (int) (greenStart + ((greenEnd - greenStart) * ratio + 0.5));
        int blue = (int) (blueStart + ((blueEnd - blueStart) * ratio + 0.5));
        return Color.argb(255, red, green, blue);
    }

    public void setListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public interface OnChangedListener {
        void onColor(int color);
    }

    public int getDisplayColor() {
        return displayColor;
    }
}
