package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraSelector (androidx.camera:camera-core, not served here). The stand-in
 * has one camera, the back one.
 */
public final class CameraSelector {

    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
