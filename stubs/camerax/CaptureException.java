// Stand-in for CameraX's ImageCaptureException: why a picture was not saved.
package camerax;

public class CaptureException extends Exception {
    public CaptureException(String message) {
        super(message);
    }
}
