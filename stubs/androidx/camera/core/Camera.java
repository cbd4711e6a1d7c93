// Stand-in for CameraX's Camera: the camera a lifecycle owner's use cases are bound to, with its
// torch. It streams only while the owner is at least STARTED.
package androidx.camera.core;

import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public final class Camera {
    private final int lensFacing;
    private final LifecycleOwner owner;
    private final Size previewSize;
    private final CameraControl control = new CameraControl();
    private volatile boolean torchOn;

    public Camera(int lensFacing, LifecycleOwner owner, Size previewSize) {
        this.lensFacing = lensFacing;
        this.owner = owner;
        this.previewSize = previewSize;
    }

    public CameraControl getCameraControl() {
        return control;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public boolean isStarted() {
        return owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public final class CameraControl {
        public void enableTorch(boolean enabled) {
            torchOn = enabled;
        }
    }
}
