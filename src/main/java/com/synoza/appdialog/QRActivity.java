/*
 * Activity that asks for the camera permission when needed and binds a back-camera preview and an
 * image capture to its lifecycle. It then loops: each frame is captured and decoded on the single
 * camera executor. Found text is answered on the UI thread, and otherwise the next capture is
 * posted after a pause. The answered flag makes answer act once, whether a result, a refused
 * permission or the back button triggers it. It calls WebViewActivity only when the application
 * still holds one, then finishes.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a QR code from the camera's frames and answers WebViewActivity.openQRCallback with its
 * text, or with null when the user goes back without one.
 */
public class QRActivity extends AppCompatActivity {

    private final String LOG_TAG = getClass().getName();

    private static final int MY_CAMERA_PERMISSIONS = 1;
    // Pause between frames that hold no code
    private static final long SCAN_INTERVAL_MS = 300;

    private ExecutorService cameraExecutor;
    private PreviewView previewView;
    private ImageCapture imageCapture;
    /**
     * Guards answer so the page gets at most one callback; it is read and written only on the main
     * thread.
     */
    private boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        previewView = findViewById(R.id.previewView);
        cameraExecutor = Executors.newSingleThreadExecutor();

        if (AppdialogApplication.hasPermissions(this, Manifest.permission.CAMERA)) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, MY_CAMERA_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                answer(null);
            }
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding and the first scan happen on the UI
        // thread once the provider is ready.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                imageCapture = new ImageCapture.Builder().build();
                // Earlier bindings are dropped before the preview and capture are bound to this
                // activity's lifecycle.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture);
                scan();
            } catch (ExecutionException | InterruptedException e) {
                Log.w(LOG_TAG, "Could not start camera: " + e.getLocalizedMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Decodes one frame; a frame without a code is followed by the next one.
     */
    private void scan() {
        // Ends the loop once the activity is finishing, so a delayed scan posted before finish
        // captures nothing more.
        if (isFinishing()) {
            return;
        }
        imageCapture.takePicture(cameraExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                // Runs on the camera executor; the image is closed after decoding, whether or not
                // a code was found.
                String text = decode(image);
                image.close();
                if (text != null) {
                    runOnUiThread(() -> answer(text));
                } else {
                    // The next capture is posted to the main thread after 300 ms, so at most about
                    // three captures a second, fewer counting capture time.
                    previewView.postDelayed(() -> scan(), SCAN_INTERVAL_MS);
                }
            }

            @Override
            public void onError(ImageCaptureException exception) {
                // A capture error is only logged, and no further scan is scheduled, so scanning
                // stops until the user goes back.
                Log.w(LOG_TAG, "Could not capture frame: " + exception.getMessage());
            }
        });
    }

    private String decode(ImageProxy image) {
        // Plane 0 of an ImageCapture image holds its JPEG bytes, which BitmapFactory decodes; null
        // means they could not be decoded and the frame counts as empty.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        // One ARGB int per pixel for the luminance source, e.g. 12 million ints for a 4000 by 3000
        // frame.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void answer(String value) {
        if (answered) {
            return;
        }
        answered = true;
        WebViewActivity webViewActivity = ((AppdialogApplication) getApplication()).getWebViewActivity();
        // With no WebViewActivity held by the application the value is dropped, but the activity
        // still finishes.
        if (webViewActivity != null) {
            webViewActivity.openQRCallback(value);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
    }
}
