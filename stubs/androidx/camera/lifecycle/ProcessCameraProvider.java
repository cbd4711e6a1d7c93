// Stand-in for the camera device with CameraX's ProcessCameraProvider on it. Cameras are the ones
// CameraManager lists (Robolectric's, in tests); no camera makes frames here, so a test or the
// example delivers each YUV_420_888 frame and the bytes of each still, as the camera would.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class ProcessCameraProvider {
    private static final Size PREVIEW_SIZE = new Size(1920, 1080);
    private static ProcessCameraProvider instance;

    private final CameraManager cameraManager;
    private final List<UseCase> bound = new ArrayList<>();
    private Camera camera;

    private ProcessCameraProvider(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public static synchronized Future<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider(context.getApplicationContext());
        }
        return CompletableFuture.completedFuture(instance);
    }

    /**
     * Binds the use cases to the first camera whose lens faces the selector's way.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        requireCamera(selector.getLensFacing());
        camera = new Camera(selector.getLensFacing(), owner, PREVIEW_SIZE);
        for (UseCase useCase : useCases) {
            bound.add(useCase);
            useCase.onBind(camera);
        }
        return camera;
    }

    public synchronized void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.onBind(null);
        }
        bound.clear();
        camera = null;
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    /**
     * Delivers one YUV_420_888 frame to the bound analysis. Returns false when the camera is not
     * streaming or nothing analyzes.
     */
    public synchronized boolean deliverFrame(int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                             int yRowStride, int uvRowStride, int uvPixelStride) {
        if (camera == null || !camera.isStarted()) {
            return false;
        }
        ImageProxy image = new ImageProxy(width, height, new ImageProxy.PlaneProxy[]{
                new ImageProxy.PlaneProxy(y, yRowStride, 1),
                new ImageProxy.PlaneProxy(u, uvRowStride, uvPixelStride),
                new ImageProxy.PlaneProxy(v, uvRowStride, uvPixelStride)});
        for (UseCase useCase : bound) {
            if (useCase instanceof ImageAnalysis) {
                return ((ImageAnalysis) useCase).deliver(image);
            }
        }
        return false;
    }

    /**
     * Delivers the bytes of a still to the pictures the bound capture waits for.
     */
    public synchronized void deliverStill(byte[] still) {
        for (UseCase useCase : bound) {
            if (useCase instanceof ImageCapture) {
                ((ImageCapture) useCase).deliver(still);
            }
        }
    }

    private void requireCamera(int lensFacing) {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) {
                    return;
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalArgumentException("Cameras cannot be listed", e);
        }
        throw new IllegalArgumentException("No available camera can be found for lens facing " + lensFacing);
    }
}
