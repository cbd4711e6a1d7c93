// Stand-in for CameraX's UseCase (CameraX's AARs do not resolve here and no camera makes frames):
// the base of the use cases that CameraProvider binds to a camera.
package androidx.camera.core;

import camerax.BoundCamera;

public abstract class UseCase {
    protected volatile BoundCamera camera;

    /** Accepted and not applied: frames and stills come as the camera delivers them. */
    public void setTargetRotation(int rotation) {
    }

    /** Called by CameraProvider when the use case is bound to a camera, or unbound with null. */
    public void onBind(BoundCamera camera) {
        this.camera = camera;
    }
}
