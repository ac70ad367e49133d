package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for CameraX's Preview (androidx.camera:camera-core, not served here): shows the bound
 * camera's frame through its surface provider.
 */
public final class Preview extends UseCase {

    /** Takes the preview's frames; the stand-in hands each one over as a Bitmap, not as a SurfaceRequest. */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        show();
    }

    @Override
    public void setCamera(FileCamera camera) {
        super.setCamera(camera);
        show();
    }

    private void show() {
        if (camera == null || surfaceProvider == null) {
            return;
        }
        try {
            byte[] frame = camera.frame();
            surfaceProvider.onFrame(BitmapFactory.decodeByteArray(frame, 0, frame.length));
        } catch (IOException e) {
            Log.w("Preview", "No preview frame", e);
        }
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
