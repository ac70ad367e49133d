package androidx.camera.core;

/** Stand-in for CameraX's UseCase (androidx.camera:camera-core, not served here): what a camera is bound to. */
public abstract class UseCase {

    FileCamera camera;

    /** Binds this use case to a camera, or unbinds it with null; called by the stand-in's provider. */
    public void setCamera(FileCamera camera) {
        this.camera = camera;
    }
}
