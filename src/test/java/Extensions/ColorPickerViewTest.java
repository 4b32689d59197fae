/*
 * Checks ColorPickerView under Robolectric with native graphics, so pixels drawn into a bitmap can
 * be compared with the colours the picker reports. Each test gets a picker at ratio 2 whose
 * listener records every report as the hex colour followed by the release flag, attached to Main's
 * control view. Touches are sent straight to the picker as MotionEvents. Presses on the ring
 * report colours as they move, while a press that starts in the swatch reports only when it is
 * lifted inside the swatch.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.quadeno.app.Main;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerViewTest {
    /**
     * Opaque colour with green AA; the centre pixel shows it until a touch picks another.
     */
    private static final int START = 0xFF00AA00;
    // Ratio 2: the centre is at (232, 220), the swatch has radius 64 and the ring spans 136 to 200.
    private static final int CX = 232;
    private static final int CY = 220;

    private ColorPickerView picker;
    /**
     * One entry per listener call, so a whole sequence is checked by one toString, e.g. "[ff4000ff
     * false]".
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void start() {
        Main main = Robolectric.setupActivity(Main.class);
        picker = new ColorPickerView(main, (color, isRelease) -> reports.add(Integer.toHexString(color) + " " + isRelease), START, 2);
        picker.setRatio(2);
        main.app.controlView.addView(picker);
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are 0; coordinates reach the picker unchanged, so
        // they are in its own space, as CX and CY are.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private Bitmap draw() {
        // UNSPECIFIED lets the picker choose its size, 464 by 440 at ratio 2; laying it out at the
        // origin makes bitmap coordinates equal view coordinates.
        picker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        picker.layout(0, 0, picker.getMeasuredWidth(), picker.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(picker.getMeasuredWidth(), picker.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        picker.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertNear(int expected, int actual) {
        // Allows each of red, green and blue to differ by up to 8; alpha is not compared.
        assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
    }

    @Test
    public void touchOnTheRingPicksTheColourDrawnUnderTheFinger() {
        Bitmap bitmap = draw();
        assertEquals(464, bitmap.getWidth());
        assertEquals(440, bitmap.getHeight());
        assertEquals(START, bitmap.getPixel(CX, CY));

        // Straight below the centre at radius 168, inside the ring's 136 to 200.
        touch(MotionEvent.ACTION_DOWN, CX, CY + 168);

        assertEquals("[ff4000ff false]", reports.toString());
        assertNear(0xFF4000FF, bitmap.getPixel(CX, CY + 168));
        // After the pick, a fresh drawing shows the reported colour in the swatch.
        assertEquals(0xFF4000FF, draw().getPixel(CX, CY));
    }

    @Test
    public void movesOnTheRingReportEachColourAndLiftingReportsNothing() {
        // Right of the centre reports ff0000; the move to above the centre reports ffff40; the
        // lift adds nothing.
        touch(MotionEvent.ACTION_DOWN, CX + 168, CY);
        touch(MotionEvent.ACTION_MOVE, CX, CY - 168);
        touch(MotionEvent.ACTION_UP, CX, CY - 168);

        assertEquals("[ffff0000 false, ffffff40 false]", reports.toString());
    }

    @Test
    public void liftingInsideTheSwatchReportsTheColourAsRelease() {
        // Radius 68 lies just outside the swatch's 64 and short of the ring, so nothing is drawn
        // there before a press.
        assertEquals(0, draw().getPixel(CX, CY + 68));

        touch(MotionEvent.ACTION_DOWN, CX, CY);
        // While the centre is pressed, the same point shows START.
        assertEquals(START, draw().getPixel(CX, CY + 68));
        // A press that began in the swatch reports nothing when it moves onto the ring.
        touch(MotionEvent.ACTION_MOVE, CX + 168, CY);
        touch(MotionEvent.ACTION_UP, CX + 10, CY);

        assertEquals("[" + Integer.toHexString(START) + " true]", reports.toString());
    }

    @Test
    public void liftingOutsideTheSwatchReportsNothing() {
        touch(MotionEvent.ACTION_DOWN, CX, CY);
        // Lifting at radius 168 after a swatch press ends without any report.
        touch(MotionEvent.ACTION_UP, CX + 168, CY);

        assertEquals("[]", reports.toString());
    }

    @Test
    public void theWholeVisibleSwatchCounts() {
        // Radius 50 is inside the swatch's 64, so this press and lift count.
        touch(MotionEvent.ACTION_DOWN, CX + 50, CY);
        touch(MotionEvent.ACTION_UP, CX + 50, CY);

        assertEquals("[" + Integer.toHexString(START) + " true]", reports.toString());
    }
}
