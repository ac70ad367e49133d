package androidx.camera.core;

import androidx.lifecycle.LiveData;

/** Stand-in for CameraX's CameraInfo (androidx.camera:camera-core, not served here). */
public interface CameraInfo {

    LiveData<ZoomState> getZoomState();
}
