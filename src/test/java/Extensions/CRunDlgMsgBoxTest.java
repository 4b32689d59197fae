/*
 * Drives the message-box extension on a live activity under Robolectric, checking the dialog it
 * builds and how it holds and then frees the frame. Each test creates one extension object on the
 * running frame, calls the show action through show, and reads the newest dialog from
 * Robolectric's record. Button clicks are delivered by idling the main looper. The tests then
 * check the box's conditions, its last-button expression and the app's options. frameRuns tells
 * whether the frame still processes events by advancing the looper three frame periods.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import Objects.CExtension;

import RunLoop.CRun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.quadeno.app.Main;
import com.quadeno.app.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CRunDlgMsgBoxTest {
    private Main main;
    private CRun frame;
    private CExtension box;

    @Before
    public void start() {
        main = Robolectric.setupActivity(Main.class);
        frame = main.app.run;
        // Both bits are set so the tests can tell that showing a box clears 0x400 alone and that
        // answering it puts the same value back.
        main.app.hdr2Options = 0x400 | 0x1;
        // The empty byte array gives the extension no creation data.
        box = frame.createObject(new CRunDlgMsgBox(), 0, 0, 0, new byte[0]);
    }

    /**
     * Buttons come as one slash-separated string, mapped in order to the positive, negative and
     * neutral buttons. Icon and id pass through unchanged; the id is what on-button conditions
     * compare against.
     */
    private AlertDialog show(String buttons, int icon, int id) {
        box.action(CRunDlgMsgBox.ACTDOMSGBOX, "Title", "Message", buttons, icon, id);
        // Robolectric forgets dialogs between tests, so this is null when the action shows nothing
        // during the current test.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private boolean frameRuns() {
        int count = frame.rh4EventCount;
        // Three frame periods give the run loop several chances to tick; a paused frame leaves
        // rh4EventCount where it was.
        ShadowLooper.idleMainLooper(CRun.FRAME_MS * 3, java.util.concurrent.TimeUnit.MILLISECONDS);
        return frame.rh4EventCount > count;
    }

    @Test
    public void showsTheBoxAsGivenAndPausesTheFrame() {
        AlertDialog dialog = show("Yes/No/Cancel", 1, 7);

        assertEquals(true, dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        ImageView icon = dialog.findViewById(android.R.id.icon);
        // Icon 1 selects the error drawable; the check compares the resource the drawable was
        // created from.
        assertEquals(R.drawable.ic_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // While the box is up, 0x400 is cleared, 0x1 is kept and the frame stops counting events.
        assertEquals(0x1, main.app.hdr2Options);
        assertEquals(false, frameRuns());
    }

    @Test
    public void iconsTwoToFourAreTheAppsAndOthersNone() {
        int[] icons = {R.drawable.ic_question, R.drawable.ic_exclamation, R.drawable.ic_information};
        // Icons 2, 3 and 4 map in that order to question, exclamation and information; 5 is
        // outside the set and leaves the icon view empty.
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = show("Ok", i + 2, 1).findViewById(android.R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        ImageView none = show("Ok", 5, 1).findViewById(android.R.id.icon);
        assertNull(none.getDrawable());
    }

    @Test
    public void numericLabelsAreAndroidStrings() {
        // Preset entry 4 of AndButtons holds numeric labels, which the box resolves to the
        // platform's Yes and No strings.
        AlertDialog dialog = show(((CRunDlgMsgBox) box.ext).AndButtons[4], 0, 1);

        assertEquals(main.getString(android.R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(main.getString(android.R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Other numbers, such as these two, stay as literal text on the buttons.
        dialog = show("1.5/25", 0, 1);
        assertEquals("1.5", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("25", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void answeringRaisesOnButtonAlertAndResumesTheFrame() {
        // Each slot counts one condition's firings. Clicking No (index 1) on box 7 fires the
        // conditions keyed by the label No, by the index 1 and by the empty label, which matches
        // any button. Index 0, label Yes and box id 6 don't match, which gives 1, 1, 1, 0, 0, 0.
        int[] fired = new int[6];
        frame.addEvent(box, CRunDlgMsgBox.CNDONBUTTONALERT, () -> fired[0]++, "No", 7);
        frame.addEvent(box, CRunDlgMsgBox.CNDONBUTTONALERT, () -> fired[1]++, "1", 7);
        frame.addEvent(box, CRunDlgMsgBox.CNDONBUTTONALERT, () -> fired[2]++, "", 7);
        frame.addEvent(box, CRunDlgMsgBox.CNDONBUTTONALERT, () -> fired[3]++, "0", 7);
        frame.addEvent(box, CRunDlgMsgBox.CNDONBUTTONALERT, () -> fired[4]++, "Yes", 7);
        frame.addEvent(box, CRunDlgMsgBox.CNDONBUTTONALERT, () -> fired[5]++, "No", 6);
        AlertDialog dialog = show("Yes/No/Cancel", 0, 7);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's handler is posted to the main looper, so it only runs here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(false, dialog.isShowing());
        assertEquals("[1, 1, 1, 0, 0, 0]", java.util.Arrays.toString(fired));
        assertEquals(1, box.expression(CRunDlgMsgBox.EXPLASTBTN).getInt());
        assertEquals("No", ((CRunDlgMsgBox) box.ext).lastBtnLabel);
        // Answering restores the bit that was cleared while showing.
        assertEquals(0x401, main.app.hdr2Options);
        assertEquals(true, frameRuns());
    }

    @Test
    public void eachButtonGivesItsIndex() {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // Positive, negative and neutral give indexes 0, 1 and 2 whatever the labels are.
        for (int i = 0; i < 3; i++) {
            show("Abort/Retry/Ignore", 0, 1).getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, box.expression(CRunDlgMsgBox.EXPLASTBTN).getInt());
        }
    }

    @Test
    public void themeActionPicksTheNextBoxsThemeAndIgnoresOtherValues() {
        // 5 is ignored, so theme 4 stays in force for the next box.
        box.action(CRunDlgMsgBox.ACTANDTHEME, 4);
        box.action(CRunDlgMsgBox.ACTANDTHEME, 5);
        assertEquals(R.style.Theme_Fusion_Action, themeOf(show("Ok", 0, 1)));

        // -1 is ignored the same way, and theme 2 is used.
        box.action(CRunDlgMsgBox.ACTANDTHEME, 2);
        box.action(CRunDlgMsgBox.ACTANDTHEME, -1);
        assertEquals(android.R.style.Theme_DeviceDefault_Light_Dialog, themeOf(show("Ok", 0, 1)));
    }

    @Test
    public void defaultThemeIsMaterialAlert() {
        assertEquals(android.R.style.Theme_Material_Dialog_Alert, themeOf(show("Ok", 0, 1)));
    }

    private static int themeOf(AlertDialog dialog) {
        // The dialog is built on a themed context wrapper, whose theme id shows which style was
        // chosen.
        return ((ContextThemeWrapper) dialog.getContext()).getThemeResId();
    }

    @Test
    public void buttonsExpressionGivesTheAndroidCodesAndErrorIsZero() {
        // A preset index gives its labels' resource numbers joined by slashes; 7 and -1 are
        // outside the presets and give empty text.
        assertEquals("17039379/17039369/17039360", box.expression(CRunDlgMsgBox.EXPBUTTONS, 3).getString());
        assertEquals("17039370", box.expression(CRunDlgMsgBox.EXPBUTTONS, 0).getString());
        assertEquals("", box.expression(CRunDlgMsgBox.EXPBUTTONS, 7).getString());
        assertEquals("", box.expression(CRunDlgMsgBox.EXPBUTTONS, -1).getString());
        assertEquals(0, box.expression(CRunDlgMsgBox.EXPERROR).getInt());
    }

    @Test
    public void emptyButtonsShowNoBoxAndLeaveTheFrameRunning() {
        // With no buttons nothing is shown, both bits stay set and the frame keeps running.
        assertSame(null, show("", 1, 1));
        assertEquals(0x401, main.app.hdr2Options);
        assertEquals(true, frameRuns());
    }
}
