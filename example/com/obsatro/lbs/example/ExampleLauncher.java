/*
 * Runs ExampleActivity as a Robolectric test with native graphics and a fixed 400 by 600 dp
 * screen. First it checks that something answers at the server URL, and if nothing does it starts
 * a ServiceStandIn on that URL's port. It then starts the activity and repeatedly advances the
 * main looper and redraws the window. It stops once places are listed, traffic incidents are set
 * and two drawings in a row match, or after 30 seconds. Finally it prints the places and saves the
 * last drawing as a PNG.
 */
package com.obsatro.lbs.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.ServiceStandIn;

/**
 * The example's host: Robolectric starts ExampleActivity with native graphics and the address of
 * -Dexample.address, waits for the answers and tiles, prints the listed places and writes the
 * window to target/example.png. Starts the stand-in when none answers at -Dexample.server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h600dp")
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("example.server", ExampleActivity.DEFAULT_SERVER);
        // Any HTTP answer, even an error code, counts as a running server; only an IOException,
        // such as a refused connection, starts ServiceStandIn.
        try {
            ((HttpURLConnection) new URL(server + "/").openConnection()).getResponseCode();
        } catch (IOException notRunning) {
            new ServiceStandIn(new File("stubs/standin"), new URL(server).getPort());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_SERVER, server)
                .putExtra(ExampleActivity.EXTRA_ADDRESS, System.getProperty("example.address"));
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // window has a size before the first draw.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

        // done when the places and incidents are in and two drawings in a row are the same
        View window = activity.getWindow().getDecorView();
        // last starts as null, so the loop runs at least once before two drawings can be compared.
        Bitmap last = null, now = draw(window);
        long end = System.currentTimeMillis() + 30000;
        // The loop stops after 30000 ms even if the wait conditions are still unmet, and the
        // picture is saved anyway.
        while (System.currentTimeMillis() < end && (activity.results.getText().length() == 0
                || activity.map.getTrafficIncidents() == null || last == null || !now.sameAs(last))) {
            // idleFor moves Robolectric's main looper clock ahead by 100 ms and runs the posted
            // invalidates and layouts. The real sleep gives background work wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            last = now;
            now = draw(window);
        }
        System.out.println(activity.results.getText());
        File picture = new File("target/example.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            now.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getPath());
    }

    /**
     * Renders the view at its current size into a new ARGB bitmap, so two results can be compared
     * with sameAs.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
