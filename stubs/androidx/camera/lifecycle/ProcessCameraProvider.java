package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FileCamera;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served here).
 * Its one camera is a FileCamera on the image file named by the Java system property camera.image
 * (e.g. -Dcamera.image=/path/to.jpg). Without that setting there is no camera, and getInstance fails
 * as CameraX's does when it finds none.
 */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (System.getProperty(FileCamera.IMAGE_PROPERTY) == null) {
            return Futures.immediateFailedFuture(new IllegalStateException(
                    "No camera: the system property " + FileCamera.IMAGE_PROPERTY + " names no image file"));
        }
        return Futures.immediateFuture(INSTANCE);
    }

    /** Binds the use cases to the camera until unbindAll or until the owner is destroyed. */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        FileCamera camera = new FileCamera(new File(System.getProperty(FileCamera.IMAGE_PROPERTY)));
        for (UseCase useCase : useCases) {
            useCase.setCamera(camera);
            bound.add(useCase);
        }
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(Arrays.asList(useCases));
            }
        });
        return camera;
    }

    public void unbindAll() {
        unbind(new ArrayList<>(bound));
    }

    private void unbind(List<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            useCase.setCamera(null);
            bound.remove(useCase);
        }
    }
}
