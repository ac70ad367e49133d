/*
 * Starts ImageViewActivity with either a "file" extra or a "url" extra, then checks the bitmap
 * width shown in its image view. The local case also checks that the close button finishes the
 * activity. The download case serves a PNG from a local HttpServer on a free port. Its handler
 * blocks on a latch, so the progress bar can be seen visible before any bytes are sent. The test
 * then opens the latch and pumps the main looper until the bar hides. Tests run under a plain
 * Application, not the app's own application class.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** J12 image view: a local file, and an image downloaded from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewActivityTest {

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG at quality 100 is lossless, so the decoded width equals the width created here.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static ImageViewActivity start(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
    }

    private static int shownWidth(ImageViewActivity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        // Returns -1 when no drawable is set yet, so a failed load fails the width assertion
        // instead of throwing.
        return drawable == null ? -1 : drawable.getBitmap().getWidth();
    }

    @Test
    public void showsLocalFileAndCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(30, 20));
        }
        ImageViewActivity activity = start("file", file.getAbsolutePath());
        assertEquals(30, shownWidth(activity));

        activity.findViewById(R.id.btnClose).performClick();
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void downloadsImageWithProgressShowing() throws Exception {
        byte[] image = png(40, 10);
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch checked = new CountDownLatch(1);
        server.createContext("/app.php", exchange -> {
            // The handler waits until the test has checked the progress bar, keeping the download
            // pending meanwhile.
            try {
                checked.await();
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped in an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
            // The declared length is the exact image size, so the client reads a complete body.
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            ImageViewActivity activity = start("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.php?action=file&id=x.png");
            View progress = activity.findViewById(R.id.imageProgressBar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            checked.countDown();
            // Polls at most 500 times, 10 ms apart (about 5 seconds), idling the main looper each
            // time so the download's result can reach the views.
            for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(40, shownWidth(activity));
        } finally {
            // stop(0) runs in finally, so the server shuts down at once even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
