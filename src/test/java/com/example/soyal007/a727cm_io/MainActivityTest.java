/*
 * Runs MainActivity against ModuleTestBase's module and checks the button labels and state images.
 * It also checks that polling stops while paused and that the poll thread ends on destroy, that
 * settings change a label and the target port, and that the link menu opens the module's page.
 */
package com.example.soyal007.a727cm_io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import stubs.IoModule;

public class MainActivityTest extends ModuleTestBase {
    /**
     * Button ids in the order of the expected image arrays: DI0-DI7, then DO0-DO3.
     */
    static final int[] BUTTONS = {R.id.btnDI0, R.id.btnDI1, R.id.btnDI2, R.id.btnDI3, R.id.btnDI4, R.id.btnDI5,
            R.id.btnDI6, R.id.btnDI7, R.id.btnDO0, R.id.btnDO1, R.id.btnDO2, R.id.btnDO3};

    static int image(MainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsLabelsAndPollShowsStates() throws Exception {
        prefs.edit().putString("DI_3", "Door").commit();
        // Before the activity starts, a raw "30 01 01 01 00 00 00 00" (DO1, mode on, time 0)
        // switches DO1 on with no end; reading one reply byte makes sure the module has handled
        // it.
        try (Socket socket = new Socket("127.0.0.1", module.port())) {
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{0x30, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00});
            socket.getInputStream().read();
        }
        MainActivity activity = startMain();
        assertEquals("Door", ((Button) activity.findViewById(R.id.btnDI3)).getText().toString());
        // An unset DO_3 name leaves the key itself as the label.
        assertEquals("DO_3", ((Button) activity.findViewById(R.id.btnDO3)).getText().toString());
        assertEquals(R.mipmap.icon_di_off, image(activity, R.id.btnDI0));

        waitFor(() -> image(activity, R.id.btnDI0) == R.mipmap.icon_di_on);
        // DI0 and DI7 are on from the module's "10000001", and DO1 is on from the command sent
        // above.
        int[] expected = {R.mipmap.icon_di_on, R.mipmap.icon_di_off, R.mipmap.icon_di_off, R.mipmap.icon_di_off,
                R.mipmap.icon_di_off, R.mipmap.icon_di_off, R.mipmap.icon_di_off, R.mipmap.icon_di_on,
                R.mipmap.icon_do_off, R.mipmap.icon_do_on2, R.mipmap.icon_do_off, R.mipmap.icon_do_off};
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals("button " + i, expected[i], image(activity, BUTTONS[i]));
        }

        // The 700 ms sleep lets a request in flight at pause land before counting; then a full
        // second must pass with no new request.
        main.pause();
        Thread.sleep(700);
        int seen = module.requests.size();
        Thread.sleep(1000);
        assertEquals(seen, module.requests.size());
        main.resume();
        waitFor(() -> module.requests.size() > seen);

        // Reflection fetches the private poll thread to check that destroy makes it end.
        Field field = MainActivity.class.getDeclaredField("getThread");
        field.setAccessible(true);
        Thread poll = (Thread) field.get(activity);
        main.pause().stop().destroy();
        // Cleared so the @After method does not destroy the activity a second time.
        main = null;
        poll.join(2000);
        assertFalse(poll.isAlive());
    }

    @Test
    public void settingsChangeLabelsAndAddress() throws Exception {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());

        // A second module on its own free port; requests reaching it prove that the activity
        // switched to the new Port once the result came back.
        IoModule other = new IoModule(0, "00000000");
        new Thread(other).start();
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        ((EditTextPreference) settings.findPreference("DI_5")).setText("Pump");
        ((EditTextPreference) settings.findPreference("Port")).setText("" + other.port());
        shadowOf(activity).receiveResult(intent, 0, null);

        assertEquals("Pump", ((Button) activity.findViewById(R.id.btnDI5)).getText().toString());
        waitFor(() -> !other.requests.isEmpty());
        other.close();
    }

    @Test
    public void linkOpensModulePage() {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1", intent.getDataString());
    }
}
