/*
 * Grants the app's permissions, takes ConnectionListActivity through its whole start-up and makes
 * it visible, lets the main looper run for app.seconds seconds (default 3), then draws the
 * window's decor view into a bitmap and writes it as a PNG to the printed path.
 */
package com.galdevo.dvrviewer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galdevo.dvrviewer.activities.ConnectionListActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the launcher activity, in Robolectric, against whatever stand-ins the
 * system properties point at; then writes a PNG of its window (-Dapp.png, default target/app.png).
 * Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // visible() attaches the window, so the decor view gets a size to draw at.
        ConnectionListActivity activity = Robolectric.buildActivity(ConnectionListActivity.class).setup().visible().get();
        // Robolectric runs posted main-thread work only when idled, so the loop idles every 50 ms
        // until the time is up; -Dapp.seconds=10 gives ten seconds.
        for (long end = System.currentTimeMillis() + Long.getLong("app.seconds", 3) * 1000; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // A window not yet laid out has width or height 0, which createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap picture = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The folder in the path must exist; FileOutputStream does not create it and throws
        // FileNotFoundException.
        try (OutputStream out = new FileOutputStream(System.getProperty("app.png", "target/app.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App window: " + System.getProperty("app.png", "target/app.png"));
    }
}
