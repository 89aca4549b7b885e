/*
 * Works a DO button's dialog in MainActivity as a user would: click a mode, type seconds and drag
 * the SlideView. It then checks the dialog, the SEC preference and the exact bytes the module
 * logs; assertNothingSent proves that no command went out by letting later poll traffic pass.
 */
package com.example.soyal007.a727cm_io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A DO button's dialog, worked as a user does, and what the module then receives. */
public class OutputDialogTest extends ModuleTestBase {
    MainActivity activity;

    Dialog open(int button, int mode, String seconds) {
        activity.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(mode).performClick();
        ((EditText) dialog.findViewById(R.id.edtsec)).setText(seconds);
        // Runs whatever the clicks and the text change posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static void slide(SlideView slider, float fraction) {
        // The drag runs from x 0 to the given fraction of the width; 1 reaches the maximum and
        // counts as a slide, while 0.5 does not.
        float x = slider.getWidth() * fraction, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    void assertNothingSent() throws Exception {
        int seen = module.requests.size();
        // Two requests must arrive after the count, so polls have passed any command the dialog
        // could have sent; then no "30 01" may appear anywhere in the log.
        waitFor(() -> module.requests.size() > seen + 1);
        assertFalse(String.join(",", module.requests).contains("30 01"));
    }

    void send(int button, int mode, String seconds, String expected) throws Exception {
        slide(open(button, mode, seconds).findViewById(R.id.slideview), 1);
        waitFor(() -> module.requests.contains(expected));
    }

    @Test
    public void timedCommandIsSentAndSaved() throws Exception {
        prefs.edit().putString("DO_2", "Valve").putInt("SEC", 9).commit();
        activity = startMain();
        activity.findViewById(R.id.btnDO2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Valve", ((TextView) dialog.findViewById(R.id.txtID)).getText().toString());
        // The title shows DO_2's name, and the seconds field is prefilled from SEC.
        assertEquals("9", ((EditText) dialog.findViewById(R.id.edtsec)).getText().toString());
        dialog.dismiss();

        Dialog timed = open(R.id.btnDO2, R.id.rb1, "5");
        slide(timed.findViewById(R.id.slideview), 1);
        assertFalse(timed.isShowing());
        assertEquals(5, prefs.getInt("SEC", 1));
        // In timed mode (rb1), 5 s becomes 01 F4 = 500 in the module's 10 ms units, following DO
        // 02 and mode 01.
        waitFor(() -> module.requests.contains("30 01 02 01 01 F4 00 00"));
    }

    @Test
    public void onAndOffCommands() throws Exception {
        activity = startMain();
        // rb2 sends mode 01 with zero time, and rb3 sends mode 00.
        send(R.id.btnDO3, R.id.rb2, "5", "30 01 03 01 00 00 00 00");
        send(R.id.btnDO0, R.id.rb3, "5", "30 01 00 00 00 00 00 00");
    }

    @Test
    public void secondsInAllThreeTimeRanges() throws Exception {
        activity = startMain();
        // 2 s gives 00 C8 = 200, and 600 s gives EA 60 = 60000.
        send(R.id.btnDO1, R.id.rb1, "2", "30 01 01 01 00 C8 00 00");
        send(R.id.btnDO1, R.id.rb1, "600", "30 01 01 01 EA 60 00 00");
        // 605 s, just past 600, is expected as 00 32 rather than 60500.
        send(R.id.btnDO1, R.id.rb1, "605", "30 01 01 01 00 32 00 00");
    }

    @Test
    public void wrongSecondsKeepDialogOpen() throws Exception {
        activity = startMain();
        for (String seconds : new String[]{"0", ""}) {
            Dialog dialog = open(R.id.btnDO1, R.id.rb1, seconds);
            SlideView slider = dialog.findViewById(R.id.slideview);
            slide(slider, 1);
            // The slider reached the end, yet it is back at 0 and the dialog stays open.
            assertEquals("秒數錯誤", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertEquals(0, slider.getProgress());
            dialog.dismiss();
        }
        // SEC still reads as the default 1, so neither rejected value was saved.
        assertEquals(1, prefs.getInt("SEC", 1));
        assertNothingSent();
    }

    @Test
    public void shortDragSendsNothing() throws Exception {
        activity = startMain();
        Dialog dialog = open(R.id.btnDO1, R.id.rb2, "5");
        SlideView slider = dialog.findViewById(R.id.slideview);
        boolean[] called = {false};
        slider.addSlideListener(() -> called[0] = true);
        slide(slider, 0.5f);
        assertFalse(called[0]);
        assertEquals(0, slider.getProgress());
        assertTrue(dialog.isShowing());
        assertNothingSent();

        // The send button, clicked without sliding, also closes the dialog.
        dialog.findViewById(R.id.btnsend).performClick();
        assertFalse(dialog.isShowing());
    }
}
