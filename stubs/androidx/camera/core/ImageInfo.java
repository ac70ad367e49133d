package androidx.camera.core;

/** Stand-in for CameraX's ImageInfo (androidx.camera:camera-core, not served here). */
public interface ImageInfo {

    /** Degrees to turn the image clockwise to make it upright. */
    int getRotationDegrees();
}
