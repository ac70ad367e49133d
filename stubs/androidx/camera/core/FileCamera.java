package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The CameraX stand-in's one camera (no CameraX class): its frames come from the image file that the
 * Java system property camera.image names (e.g. -Dcamera.image=/path/to.jpg), read anew for each
 * frame. It has no zoom lens, so its zoom ratio stays 1.
 */
public final class FileCamera implements Camera, CameraInfo, CameraControl {

    public static final String IMAGE_PROPERTY = "camera.image";

    private final File image;
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(zoom(1f));

    public FileCamera(File image) {
        this.image = image;
    }

    /** One frame as JPEG: the file's bytes, or the file's image encoded as JPEG if it is in another format. */
    byte[] frame() throws IOException {
        byte[] bytes = Files.readAllBytes(image.toPath());
        if (bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) {
            return bytes;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("Not an image: " + image);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        ZoomState state = zoomState.getValue();
        if (ratio < state.getMinZoomRatio() || ratio > state.getMaxZoomRatio()) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("Zoom ratio out of range: " + ratio));
        }
        zoomState.postValue(zoom(ratio));
        return Futures.immediateFuture(null);
    }

    private static ZoomState zoom(float ratio) {
        return new ZoomState() {
            @Override
            public float getZoomRatio() {
                return ratio;
            }

            @Override
            public float getMinZoomRatio() {
                return 1f;
            }

            @Override
            public float getMaxZoomRatio() {
                return 1f;
            }
        };
    }
}
