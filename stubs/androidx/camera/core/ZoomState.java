package androidx.camera.core;

/** Stand-in for CameraX's ZoomState (androidx.camera:camera-core, not served here). */
public interface ZoomState {

    float getZoomRatio();

    float getMinZoomRatio();

    float getMaxZoomRatio();
}
