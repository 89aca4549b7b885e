/*
 * Gives each test an IoModule running on its own thread with DI0 and DI7 on, and points IP and
 * Port at it. Afterwards it destroys any activity started through startMain and then closes the
 * module.
 */
package com.example.soyal007.a727cm_io;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.IoModule;

/** Starts the module stand-in (DI0 and DI7 on) on a free local port and points "IP"/"Port" at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    IoModule module;
    SharedPreferences prefs;
    ActivityController<MainActivity> main;

    @Before
    public void startModule() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        module = new IoModule(0, "10000001");
        new Thread(module).start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes at once, so the values exist before any activity is created.
        prefs.edit().putString("IP", "127.0.0.1").putString("Port", "" + module.port()).commit();
    }

    @After
    public void stop() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        module.close();
    }

    MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Idles the main looper, where the poll thread posts its updates, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms looper time plus 10 ms real sleep, at least 5 s in all, give
        // the socket threads time between UI updates.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A condition that never held fails here instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
