/*
 * Maps a capture kind to a CaptureBase. The camera comes from CameraXCapture's instance for the
 * activity, while mic, playout and screen get a new object on each call.
 */
package app.capturefactory;

import android.app.Activity;

import app.capture.CameraXCapture;
import app.capture.MicCapture;
import app.capture.PlayoutCapture;
import app.capture.ScreenCapture;
import app.capturecore.CaptureKind;
import core.CaptureBase;

public class CaptureFactory {

    public static CaptureBase create(CaptureKind kind, Activity activity) {
        switch (kind) {
            case CAMERA:
                return CameraXCapture.getInstance(activity);
            case MIC:
                return new MicCapture();
            case PLAYOUT:
                return new PlayoutCapture(activity);
            case SCREEN:
                return new ScreenCapture(activity);
            default:
                // Reached only by an enum value that has no case here; a null kind fails at the
                // switch instead.
                throw new IllegalArgumentException("Unknown capture kind: " + kind);
        }
    }
}
