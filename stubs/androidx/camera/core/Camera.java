package androidx.camera.core;

/** Stand-in for CameraX's Camera (androidx.camera:camera-core, not served here): a camera with use cases bound. */
public interface Camera {

    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
