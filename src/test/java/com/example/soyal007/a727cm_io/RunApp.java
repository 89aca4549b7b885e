package com.example.soyal007.a727cm_io;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the host's part. Launches MainActivity against the module at 127.0.0.1:-Dport, lets
 * it poll for a few seconds and writes a picture of its window. Not run by plain `mvn test`:
 * `mvn test -Dtest=RunApp -Dport=1601`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("IP", "127.0.0.1").putString("Port", System.getProperty("port", "1601")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 300 rounds of 10 ms looper time plus 10 ms real sleep give roughly 3 s for the poll
        // thread and the UI updates it posts.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        View window = activity.getWindow().getDecorView();
        // With native graphics mode, the decor view draws real pixels into this bitmap, which is
        // sized from the laid-out window.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/app.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the app: " + file.getAbsolutePath());
    }
}
