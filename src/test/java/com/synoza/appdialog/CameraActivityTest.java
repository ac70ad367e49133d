/*
 * Runs the camera screen end to end with native graphics. A 400 by 300 JPEG is written to the
 * cache and named in the camera.image system property as the image the camera captures; the page
 * then opens the camera and the capture button is clicked. The helper waits for the camera screen
 * to finish, checks that its sensor listeners are gone, parses the file name from the script sent
 * to the page, and decodes only the bounds of that upload file.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J12 camera: a capture of the camera's image reaches the page in the upload folder, resized when the page asks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    @After
    public void noCamera() {
        // Clearing the property keeps one test's image from carrying over into the next.
        System.clearProperty("camera.image");
    }

    /** The page asks for the camera with these params; returns the size of the photo the page is handed. The camera stops following the device's turns once done. */
    private static BitmapFactory.Options capture(String params) throws Exception {
        AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        File image = new File(app.getCacheDir(), "scene.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty("camera.image", image.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the camera has a sensor to listen to; the check below shows
        // that the listener is removed.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Page page = new Page();
        page.send("openCamera", params);
        // The activity the page started is taken from the shadow and built with its intent.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(page.activity).getNextStartedActivity()).setup().get();
        camera.findViewById(R.id.image_capture_button).performClick();
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper each
        // time so work posted by the capture can run.
        for (int i = 0; i < 500 && !camera.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(camera.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        String script = Page.lastScript();
        // The page gets a cb call with a JSON string whose file name is eight digits, an
        // underscore, six digits and .jpg.
        Matcher answer = Pattern.compile("cb\\('\\{\"filePath\":\"(\\d{8}_\\d{6}\\.jpg)\", \"fileType\":\"image/jpeg\"\\}'\\);").matcher(script);
        assertTrue(script, answer.matches());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size into outWidth and outHeight, without allocating
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getOperationFileHelper().getUploadFolder(), answer.group(1)).getPath(), size);
        return size;
    }

    @Test
    public void captureReachesThePageResized() throws Exception {
        BitmapFactory.Options size = capture("{\"resizeTo\":\"100\"}");
        assertEquals(100, size.outWidth);
        // resizeTo 100 sets the width to 100 and keeps the ratio, so the height is 300 * 100 / 400
        // = 75.
        assertEquals(75, size.outHeight);
    }

    @Test
    public void captureWithoutResizeKeepsItsSize() throws Exception {
        BitmapFactory.Options size = capture("{}");
        assertEquals(400, size.outWidth);
        assertEquals(300, size.outHeight);
    }
}
