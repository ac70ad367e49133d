/*
 * Places a camera image through a system property and checks what the page gets from the QR
 * screen. scan draws the code, or plain white, into a 240 by 240 bitmap, saves it as PNG in the
 * cache folder, names it in camera.image and grants the camera permission. It then opens the QR
 * screen from a WebViewActivity and runs the main looper until the screen finishes or the wait
 * ends. The property is cleared after each test so no later one sees the image.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.Page.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** J12 QR: the camera's image holds a code, and the page gets its text; going back answers null. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRActivityTest {

    @After
    public void noCamera() {
        System.clearProperty("camera.image");
    }

    private QRActivity scan(String code) throws Exception {
        AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // The white fill alone is the frame when code is null.
        image.eraseColor(Color.WHITE);
        if (code != null) {
            // Encoding at exactly 240 by 240 maps each matrix cell to one pixel of the bitmap.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 240; y++) {
                    image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        File file = new File(app.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the black and white modules survive exactly.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.image", file.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        WebViewActivity main = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        main.openQR("qrRead");
        // openQR with callback qrRead starts the QR screen, and its intent is used to build that
        // activity.
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // a frame without a code is scanned again, so that case waits less
        for (int i = 0; i < (code != null ? 300 : 30) && !qr.isFinishing(); i++) {
            // Up to 300 rounds of 10 ms, about 3 s, when a code is drawn, and 30 rounds, about 0.3
            // s, for a blank frame.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return qr;
    }

    @Test
    public void codeInTheImageAnswersItsText() throws Exception {
        assertTrue(scan("room 4.12").isFinishing());
        assertEquals("qrRead(JSON.stringify({\"value\":\"room 4.12\"}))", lastScript());
    }

    @Test
    public void goingBackWithoutCodeAnswersNull() throws Exception {
        QRActivity qr = scan(null);
        // A frame with no code leaves the screen open; only going back ends it, and the callback
        // gets a null value.
        assertFalse(qr.isFinishing());
        qr.onBackPressed();
        assertTrue(qr.isFinishing());
        assertEquals("qrRead(JSON.stringify({\"value\":null}))", lastScript());
    }
}
