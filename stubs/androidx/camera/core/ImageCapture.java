package androidx.camera.core;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageCapture (androidx.camera:camera-core, not served here): a capture is
 * the bound camera's frame as JPEG, turned by its EXIF orientation. A file neither turns with the
 * device nor has a flash, so target rotation, flash and capture mode change nothing here.
 */
public final class ImageCapture extends UseCase {

    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_AUTO = 0;

    public void setTargetRotation(int rotation) {
    }

    /** Captures on the executor's thread and answers the callback there, as CameraX does. */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        FileCamera bound = camera;
        executor.execute(() -> {
            if (bound == null) {
                callback.onError(new ImageCaptureException("Not bound to a camera", null));
                return;
            }
            try {
                byte[] jpeg = bound.frame();
                int rotation = new ExifInterface(new ByteArrayInputStream(jpeg)).getRotationDegrees();
                callback.onCaptureSuccess(new JpegImage(jpeg, rotation));
            } catch (IOException e) {
                callback.onError(new ImageCaptureException("Could not read the camera's image", e));
            }
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    private static final class JpegImage implements ImageProxy, ImageProxy.PlaneProxy, ImageInfo {
        private final ByteBuffer buffer;
        private final int rotationDegrees;

        JpegImage(byte[] jpeg, int rotationDegrees) {
            this.buffer = ByteBuffer.wrap(jpeg);
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public void close() {
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] {this};
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }

        @Override
        public int getRotationDegrees() {
            return rotationDegrees;
        }
    }
}
