package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J12 camera: a capture of the camera's image reaches the page, resized, in the upload folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    @After
    public void noCamera() {
        System.clearProperty("camera.image");
    }

    @Test
    public void captureReachesThePageResized() throws Exception {
        AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        File image = new File(app.getCacheDir(), "scene.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty("camera.image", image.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        WebViewActivity main = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        main.openCamera("photoTaken", 100);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        camera.findViewById(R.id.image_capture_button).performClick();
        for (int i = 0; i < 500 && !camera.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(camera.isFinishing());

        String script = null;
        for (JSONObject message : WebExtension.Port.connected.posted) {
            script = message.getString("script");
        }
        Matcher answer = Pattern.compile("photoTaken\\('\\{\"filePath\":\"(\\d{8}_\\d{6}\\.jpg)\", \"fileType\":\"image/jpeg\"\\}'\\);").matcher(script);
        assertTrue(script, answer.matches());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getOperationFileHelper().getUploadFolder(), answer.group(1)).getPath(), size);
        assertEquals(100, size.outWidth);
        assertEquals(75, size.outHeight);
    }
}
