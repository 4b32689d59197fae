/*
 * Draws a ring swept through a fixed list of colors around a filled center circle that shows the
 * current pick, and turns touches into color choices for an OnColorChangedListener. A touch that
 * starts on the ring sets the center color from the touch angle and reports it with isRelease
 * false on the down and on every move. A touch that starts in the center is tracked with a halo
 * and reports the center color with isRelease true only if it is released inside the center. The
 * ratio field scales every radius, stroke and the measured size. setRatio updates the paints,
 * layout and drawing together.
 */
package Extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private Paint mPaint;
    private Paint mCenterPaint;
    /**
     * These are the sweep gradient's stops, and interpColor reads the same array, so the color
     * picked at an angle matches the ring drawn there.
     */
    private final int[] mColors;
    private OnColorChangedListener mCListener;
    private static final float PI = 3.1415925f;
    private int ratio;
    private static final int CENTER_X = 100;
    private static final int CENTER_Y = 100;
    private static final int CENTER_RADIUS = 32;
    private int MARGIN_HORZ = 32;
    private int MARGIN_VERT = 20;
	private RectF rectF = new RectF(0,0,0,0);

    public interface OnColorChangedListener {
        void colorChanged(int color, boolean isRelease);
    }

    public ColorPickerView(Context c, OnColorChangedListener l, int color, int ratio) {
        super(c);
        mCListener = l;
        mColors = new int[]{
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFFFFFF, 0xFF000000
        };
        // Centered at the origin because onDraw first translates the canvas to the wheel center.
        SweepGradient s = new SweepGradient(0, 0, mColors, null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ratio*CENTER_RADIUS);

        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(color);
        mCenterPaint.setStrokeWidth(ratio*2);
    }
    public void setRatio(int ratio)
    {
        mPaint.setStrokeWidth(ratio*CENTER_RADIUS);
        mCenterPaint.setStrokeWidth(ratio*2);
        this.ratio = ratio;
        this.requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is inset by half the stroke so the ring's outer edge sits at ratio*CENTER_X.
        // With ratio 2 the stroke is 64 and r is 168, so the ring covers 136 to 200 from the
        // center.
        float r = this.ratio*CENTER_X - mPaint.getStrokeWidth()*0.5f;

        // Both axes use CENTER_X. onTouchEvent subtracts the same offsets, so drawing and touch
        // share one center.
        canvas.translate(this.ratio*CENTER_X+MARGIN_HORZ, this.ratio*CENTER_X+MARGIN_VERT);
		rectF.set(-r, -r, r, r);
        canvas.drawOval(rectF, mPaint);
        canvas.drawCircle(0, 0, this.ratio*CENTER_RADIUS, mCenterPaint);

        // While a center press is tracked, a halo ring is drawn just outside the center circle. It
        // is fully opaque while the finger is inside and half transparent once the finger slides
        // out.
        if (mTrackingCenter) {
            int color = mCenterPaint.getColor();
            mCenterPaint.setStyle(Paint.Style.STROKE);

            if (mHighlightCenter) {
                mCenterPaint.setAlpha(0xFF);
            } else {
                mCenterPaint.setAlpha(0x80);
            }
            canvas.drawCircle(0, 0,
                    this.ratio*CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
                    mCenterPaint);

            // setAlpha changed the paint's color, so the fill style and the saved color are
            // restored for the next draw.
            mCenterPaint.setStyle(Paint.Style.FILL);
            mCenterPaint.setColor(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The size is the wheel diameter plus both margins, so
        // ratio 2 gives 464 by 440.
        int sizeX = (this.ratio*CENTER_X+MARGIN_HORZ) * 2;
        int sizeY = (this.ratio*CENTER_X+MARGIN_VERT) * 2;
        setMeasuredDimension(sizeX,sizeY);
    }

    private int floatToByte(float x) {
        return java.lang.Math.round(x);
    }
    private int pinToByte(int n) {
        if (n < 0) {
            n = 0;
        } else if (n > 255) {
            n = 255;
        }
        return n;
    }

    private int ave(int s, int d, float p) {
        // Steps linearly from s toward d and rounds: s 0, d 255 and p 0.5 give 128.
        return s + java.lang.Math.round(p * (d - s));
    }

    private int interpColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // Spreads unit over the gaps between stops: eight colors give seven segments, so unit 0.5
        // gives p 3.5, which blends colors[3] and colors[4] half and half.
        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    private int rotateColor(int color, float rad) {
        float deg = rad * 180 / 3.1415927f;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        ColorMatrix cm = new ColorMatrix();
        ColorMatrix tmp = new ColorMatrix();

        cm.setRGB2YUV();
        tmp.setRotate(0, deg);
        cm.postConcat(tmp);
        tmp.setYUV2RGB();
        cm.postConcat(tmp);

        final float[] a = cm.getArray();

        int ir = floatToByte(a[0] * r +  a[1] * g +  a[2] * b);
        int ig = floatToByte(a[5] * r +  a[6] * g +  a[7] * b);
        int ib = floatToByte(a[10] * r + a[11] * g + a[12] * b);

        return Color.argb(Color.alpha(color), pinToByte(ir),
                pinToByte(ig), pinToByte(ib));
    }

    /**
     * Set on ACTION_DOWN to whether the current gesture began inside the center circle.
     */
    private boolean mTrackingCenter;
    /**
     * Whether the finger is now inside the center during a tracked center press; it sets the
     * halo's opacity.
     */
    private boolean mHighlightCenter;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - (this.ratio*CENTER_X+MARGIN_HORZ);
        float y = event.getY() - (this.ratio*CENTER_X+MARGIN_VERT);
        // Only the distance from the wheel center decides the hit, so any point outside the center
        // circle, including points past the ring, counts as the ring.
        boolean inCenter = java.lang.Math.sqrt(x*x + y*y) <= this.ratio*CENTER_RADIUS;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTrackingCenter = inCenter;
                if (inCenter) {
                    mHighlightCenter = true;
                    invalidate();
                    break;
                }
                // a touch outside the center picks a color like a move does
            case MotionEvent.ACTION_MOVE:
                if (mTrackingCenter) {
                    if (mHighlightCenter != inCenter) {
                        mHighlightCenter = inCenter;
                        invalidate();
                    }
                } else {
                    // Screen y grows downward, so the angle increases clockwise from the 3 o'clock
                    // direction, the same way SweepGradient lays out mColors. Pointing straight up
                    // gives -PI/2, so unit is -0.25 and then 0.75.
                    float angle = (float)java.lang.Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle/(2*PI);
                    if (unit < 0) {
                        unit += 1;
                    }
                    mCenterPaint.setColor(interpColor(mColors, unit));
                    mCListener.colorChanged(mCenterPaint.getColor(), false);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a gesture that began in the center reports a release, and only if it is
                // lifted inside the center; sliding out and lifting cancels it.
                if (mTrackingCenter) {
                    if (inCenter) {
                        mCListener.colorChanged(mCenterPaint.getColor(), true);
                    }
                    mTrackingCenter = false;    // so we draw w/o halo
                    invalidate();
                }
                break;
        }
        // Returning true claims the gesture, so move and up events keep arriving after the down.
        return true;
    }
}
