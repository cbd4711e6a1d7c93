// Stand-in for CameraX's UseCase (CameraX's AARs do not resolve here and no camera makes frames):
// the base of the use cases that CameraProvider binds to a camera.
package androidx.camera.core;

import camerax.BoundCamera;

public abstract class UseCase {
    private volatile int targetRotation;
    protected volatile BoundCamera camera;

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    /** Called by CameraProvider when the use case is bound to a camera, or unbound with null. */
    public void onBind(BoundCamera camera) {
        this.camera = camera;
    }
}
