package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Stand-in for CameraX's CameraControl (androidx.camera:camera-core, not served here). */
public interface CameraControl {

    /** Fails with IllegalArgumentException when the ratio lies outside the camera's zoom range. */
    ListenableFuture<Void> setZoomRatio(float ratio);
}
