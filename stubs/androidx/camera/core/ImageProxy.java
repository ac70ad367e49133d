package androidx.camera.core;

import java.nio.ByteBuffer;

/** Stand-in for CameraX's ImageProxy (androidx.camera:camera-core, not served here): one captured image. */
public interface ImageProxy extends AutoCloseable {

    @Override
    void close();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {

        /** For a JPEG capture, plane 0 holds the whole encoded file. */
        ByteBuffer getBuffer();
    }
}
