/*
 * Runs a CameraX back-camera session for a CameraActivity. startCamera binds a preview and a
 * capture use case once the camera provider is ready, keeps the capture rotation in step with the
 * device and adds pinch-to-zoom. takePhoto captures one frame on the supplied executor and rotates
 * it upright. It then stores a copy in the media store, optionally shrinks the frame and writes it
 * as a JPEG with fresh EXIF tags into the upload folder. Finally it hands the file name to the web
 * view activity, unbinds the camera and finishes the activity. The camera, previewView,
 * imageCapture and orientation listener fields are set only inside startCamera's asynchronous
 * listener, so takePhoto and stopCamera rely on that listener having run.
 */
package com.synoza.appdialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class CameraHelper {

    private final String LOG_TAG = this.getClass().getName();

    private final Context context;
    private final ExecutorService cameraExecutor;

    /**
     * Set once the use cases are bound. The zoom gesture reads its zoom state and drives its zoom
     * control.
     */
    private Camera camera;
    private PreviewView previewView;
    /**
     * Stays null until startCamera's listener runs; while it is null, takePhoto returns without
     * capturing. The orientation listener keeps updating its target rotation.
     */
    private ImageCapture imageCapture;
    private OrientationEventListener orientationEventListener;

    /**
     * Target length in pixels for resized captures; null keeps the full size. The worked example
     * in takePhoto shows how it is applied.
     */
    private final Integer resizeTo;
    private final AppdialogApplication appdialogApplication;

    /**
     * The context is cast to CameraActivity here and to LifecycleOwner when binding, so any other
     * Context throws ClassCastException. The application object is looked up once and reused by
     * takePhoto.
     */
    public CameraHelper(Context context, ExecutorService cameraExecutor, Integer resizeTo) {
        this.context = context;
        this.cameraExecutor = cameraExecutor;
        this.resizeTo = resizeTo;
        this.appdialogApplication = (AppdialogApplication) ((CameraActivity) this.context).getApplication();
    }

    /**
     * Start camera
     */
    public void startCamera() {
        // getInstance returns a future, and all setup below runs in its listener on the main
        // thread once the provider is available. This method therefore returns before the camera
        // is bound.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);

        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // Preview
                Preview preview = new Preview.Builder().build();
                previewView = ((CameraActivity) this.context).findViewById(R.id.previewView);
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Also implements setting the image orientation manually in case it should be needed
                int rotation = ((CameraActivity) this.context).getRotation();
                // Uses minimize-latency capture with automatic flash. The starting rotation comes
                // from the activity and is replaced by the orientation listener as the device
                // turns.
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setTargetRotation(rotation)
                        .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                        .build();

                orientationEventListener = new OrientationEventListener(context) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        // Maps device tilt in degrees to the opposite surface rotation in
                        // 90-degree bands. For example, 100 falls in 45..134 and gives
                        // ROTATION_270, while 300 gives ROTATION_90. ORIENTATION_UNKNOWN (-1,
                        // reported when the device lies flat) lands in the else branch as
                        // ROTATION_0.
                        int rotation;

                        // Monitors orientation values to determine the target rotation value
                        if (orientation >= 45 && orientation < 135) {
                            rotation = Surface.ROTATION_270;
                        } else if (orientation >= 135 && orientation < 225) {
                            rotation = Surface.ROTATION_180;
                        } else if (orientation >= 225 && orientation < 315) {
                            rotation = Surface.ROTATION_90;
                        } else {
                            rotation = Surface.ROTATION_0;
                        }

                        // Only imageCapture is updated. Later captures carry the new rotation in
                        // their image info, and takePhoto applies it to the pixels.
                        imageCapture.setTargetRotation(rotation);
                    }
                };

                // The listener runs until stopCamera disables it.
                orientationEventListener.enable();

                // Select back camera as a default
                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                // Unbind use cases before rebinding
                cameraProvider.unbindAll();

                // Bind use cases to camera
                camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview, imageCapture);

                // Runs after camera and previewView are assigned, because the zoom listener uses
                // both.
                setupPinchToZoom();

            } catch (ExecutionException | InterruptedException e) {
                // get() is the first step that can throw, so on failure camera and imageCapture
                // stay unset and takePhoto remains a no-op.
                Log.w(LOG_TAG, "Could not init cameraProviderFuture due to error " + e.getLocalizedMessage());
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Take a photo
     */
    public void takePhoto() {

        // Guards against a tap that arrives before startCamera's listener has built the use case.
        if (imageCapture == null) {
            return;
        }

        // Without the application's file helper there is no upload folder, so the camera is
        // released and the activity closed instead of capturing.
        if (appdialogApplication == null || appdialogApplication.getOperationFileHelper() == null) {
            stopCamera();
            ((CameraActivity) this.context).finish();
            return;
        }

        // Folder to store the image in
        File uploadDir = appdialogApplication.getOperationFileHelper().getUploadFolder();

        // The name is fixed when the shot is requested, not when it completes. It is the value the
        // web view later receives as filePath.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(new Date()) + ".jpg";

        // The callback runs on cameraExecutor, so decoding, saving and file work below stay off
        // the main thread.
        imageCapture.takePicture(cameraExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy imageProxy) {
                shootSound();

                // Decoded at the full size stored in the JPEG, still in sensor orientation.
                Bitmap b = imageProxyToBitmap(imageProxy);
                int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

                // Applies the rotation CameraX reports so the pixels themselves are upright. For
                // example, 90 turns a 4000x3000 frame into 3000x4000, which is why the upload
                // file's EXIF orientation is later set to normal.
                if (rotationDegrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationDegrees);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }

                // Save picture to media store
                try {
                    // The media store copy is made before resizing, so it keeps the rotated
                    // full-size image.
                    String imageUriString = MediaStore.Images.Media.insertImage(context.getContentResolver(), b, "appdialog Image", "Taken on " + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));

                    Uri imageUri = Uri.parse(imageUriString);

                    // Adds make, model and date tags to the media store entry. An exception from
                    // insertImage, from parsing its result or from this call is only logged, and
                    // the upload copy is still written.
                    writeExifData(context, imageUri);

                } catch (Exception e) {
                    Log.w(LOG_TAG, "Could not save image from camera in media store");
                }

                int origWidth = b.getWidth();
                int origHeight = b.getHeight();

                ByteArrayOutputStream outStream;

                Integer destWidth = null;

                // Check if picture has to be resized
                if(resizeTo != null) {
                    // Worked example with resizeTo 1000: a 3000x4000 portrait gives destWidth
                    // 1000*3000/4000 = 750 and later height 1000, while a 4000x3000 landscape
                    // gives destWidth 1000 and height 750. Either way the longer side ends at
                    // resizeTo. The multiplication runs before the integer division.
                    int smallerSide = resizeTo;

                    if(origWidth < origHeight) {
                        // Width smaller than height, calculate width based on ratio
                        destWidth = (smallerSide * origWidth/origHeight);
                    } else {
                        destWidth = smallerSide;
                    }
                }

                // Only shrinks. If destWidth is null or not below the current width, the bitmap is
                // compressed unchanged.
                if (destWidth != null && origWidth > destWidth) {
                    // source is bigger than destination size, rescale
                    float ratio = (float) origWidth / (float) destWidth; // get ratio from source
                    // The height follows the same ratio to keep the aspect. The cast truncates, so
                    // fractional heights round down.
                    int destHeight = (int) ((float) origHeight / ratio); // get height from source
                        b = Bitmap.createScaledBitmap(b, destWidth , destHeight, false); // scale
                    // Returning here skips the file write, the web view callback, stopCamera and
                    // finish.
                    if (b == null) {
                        Log.w(LOG_TAG, "Could not create resized image from camera");
                        return;
                    }
                    // Both branches encode at JPEG quality 80 into memory before anything touches
                    // the upload folder.
                    outStream = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                } else {
                    outStream = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                }

                File f = new File(uploadDir, fileName);

                try {
                    // The boolean result is not checked; if a file of the same name exists, the
                    // stream below writes over it.
                    f.createNewFile();

                    try (FileOutputStream fo = new FileOutputStream(f)) {
                        fo.write(outStream.toByteArray());
                    }

                    // Tags are added only after the bytes are on disk, since this ExifInterface
                    // edits an existing file. Orientation is set to normal because the rotation is
                    // already in the pixels.
                    final ExifInterface newExif = new ExifInterface(f);

                    newExif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
                    newExif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);

                    // The colon-separated layout is the one the EXIF DateTime tag uses.
                    String dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date());
                    newExif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
                    newExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

                    newExif.saveAttributes();

                } catch (Exception e) {
                    Log.w(LOG_TAG, "Could not create resized image from camera in upload folder");
                    // The image is released for a further capture; returning here skips stopCamera()
                    // and finish(), so the activity stays open.
                    imageProxy.close();
                    return;
                }

                // The web view is told only when its activity is registered. It receives a
                // one-element list whose filePath is the bare name inside the upload folder, not a
                // full path.
                if(appdialogApplication.getWebViewActivity() != null) {
                    ArrayList<HashMap<String, String>> fileInfos = new ArrayList<HashMap<String, String>>();

                    fileInfos.add(new HashMap<String, String>() {{
                        put("fileType", "image/jpeg");
                        put("filePath", fileName);
                    }});

                    appdialogApplication.getWebViewActivity().openCameraCallback(fileInfos);
                }

                // Clean up
                imageProxy.close();

                // ... and close
                stopCamera();

                // Close camera activity
                ((CameraActivity) context).finish();
            }
        });
    }

    /**
     * Stop camera
     */
    private void stopCamera() {
        // Fetches the same provider future and, on the main thread, unbinds every use case and
        // stops orientation updates. By then orientationEventListener must have been created by
        // startCamera.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);

        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                cameraProvider.unbindAll();
                orientationEventListener.disable();
            } catch (ExecutionException | InterruptedException e) {
                Log.w(LOG_TAG, "Could not add listener due to error " + e.getLocalizedMessage());
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Play a shoot sound
     */
    public void shootSound() {
        ((CameraActivity) context).shootSound();
    }

    /**
     * Turns image proxy into bitmap object
     * @param image Image proxy
     * @return Bitmap
     */
    private Bitmap imageProxyToBitmap(ImageProxy image){
        // Capture results from OnImageCapturedCallback are JPEG, with the compressed bytes in the
        // first plane. The buffer is copied out and decoded; decodeByteArray returns null if the
        // bytes cannot be decoded.
        ImageProxy.PlaneProxy planeProxy = image.getPlanes()[0];
        ByteBuffer buffer = planeProxy.getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Zoom the preview by pinching or spreading
     */
    private void setupPinchToZoom() {
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                if (camera == null) {
                    return false;
                }

                // Reads the live zoom state three times. requireNonNull throws if the camera has
                // not yet published a zoom state.
                float currentZoomRatio = Objects.requireNonNull(camera.getCameraInfo().getZoomState().getValue()).getZoomRatio();
                float minZoomRatio = Objects.requireNonNull(camera.getCameraInfo().getZoomState().getValue()).getMinZoomRatio();
                float maxZoomRatio = Objects.requireNonNull(camera.getCameraInfo().getZoomState().getValue()).getMaxZoomRatio();

                float scaleFactor = detector.getScaleFactor();
                // Multiplies the current ratio by this gesture step and clamps it to the camera's
                // range. With current 2.0 and factor 1.1 the request is 2.2; with current 1.0,
                // factor 0.8 and minimum 1.0 it stays at 1.0.
                float newZoomRatio = currentZoomRatio * scaleFactor;
                newZoomRatio = Math.max(minZoomRatio, Math.min(newZoomRatio, maxZoomRatio));

                camera.getCameraControl().setZoomRatio(newZoomRatio);
                return true;
            }
        });

        // Returning true consumes every touch on the preview, so the detector sees whole gestures
        // and no other touch handling reaches the view.
        previewView.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });
    }

    /**
     * Works on a content URI through the ContentResolver, so no file path is needed. Each step
     * catches its own IOException and only prints it, so callers never see a failure and the EXIF
     * step runs even if the first open fails.
     */
    public static void writeExifData(Context context, Uri imageUri) {
        try {
            // Open and close an output stream on the image
            OutputStream output = context.getContentResolver().openOutputStream(imageUri, "rw");
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Open the image file and get its Exif information using ContentResolver
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(imageUri, "rw")) {
            // Saving in place works through this descriptor because it was opened read-write. Only
            // make, model and time are set; other tags in the entry are left as they are.
            androidx.exifinterface.media.ExifInterface exifInterface = new androidx.exifinterface.media.ExifInterface(
                    descriptor.getFileDescriptor()
            );

            // Set the desired Exif metadata fields
            exifInterface.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_MAKE, Build.MANUFACTURER);
            exifInterface.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_MODEL, Build.MODEL);

            exifInterface.setAttribute(
                    androidx.exifinterface.media.ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date())
            );

            // Save the updated Exif information to the image file
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
