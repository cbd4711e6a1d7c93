// Stand-in for CameraX's ImageCaptureException: why a picture was not saved.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message) {
        super(message);
    }
}
