/*
 * Drives DoutActivity as a user would. With the second mode chosen, empty seconds only show the
 * seconds-error toast; valid seconds return the mode's index as the result code, are stored under
 * SEC and finish the activity.
 */
package com.example.soyal007.a727cm_io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** DoutActivity returns the checked mode's index and saves the seconds; empty seconds keep it open. */
public class DoutActivityTest extends ModuleTestBase {
    @Test
    public void sendReturnsModeAndSavesSeconds() {
        DoutActivity activity = Robolectric.buildActivity(DoutActivity.class).setup().get();
        activity.findViewById(R.id.rb2).performClick();
        activity.findViewById(R.id.btnsend).performClick();
        // Seconds are checked in this mode too, so the activity must still be open after the
        // toast.
        assertEquals("秒數錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.edtsec)).setText("7");
        activity.findViewById(R.id.btnsend).performClick();

        // rb2 gives result code 1, so the index counts from 0 at rb1.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(7, prefs.getInt("SEC", 1));
        assertTrue(activity.isFinishing());
        assertEquals("1", ((TextView) activity.findViewById(R.id.txtID)).getText().toString());
    }
}
