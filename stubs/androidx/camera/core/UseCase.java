// Stand-in for CameraX's UseCase (CameraX's AARs do not resolve here and no camera makes frames):
// the base of the use cases that ProcessCameraProvider binds to a camera.
package androidx.camera.core;

public abstract class UseCase {
    protected volatile Camera camera;

    /** Accepted and not applied: frames and stills come as the camera delivers them. */
    public void setTargetRotation(int rotation) {
    }

    /** Called by ProcessCameraProvider when the use case is bound to a camera, or unbound with null. */
    public void onBind(Camera camera) {
        this.camera = camera;
    }
}
