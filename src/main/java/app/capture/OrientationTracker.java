/*
 * Reports the screen rotation in degrees (0, 90, 180 or 270) to a RotationListener. start seeds
 * lastRotation from a Display, reports it at once and enables the sensor-driven
 * OrientationEventListener, which then reports only when the quarter changes. stop disables the
 * listener. lastRotation holds a Surface rotation constant that both report paths share.
 */
package app.capture;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

class OrientationTracker {

    private final OrientationEventListener orientationListener;

    private int lastRotation = 0;

    /**
     * Maps the Surface rotation constants to degrees; both report paths look up lastRotation here.
     */
    private static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();

    private Display display;

    static {
        ROTATION_DEGREES.put(Surface.ROTATION_0, 0);
        ROTATION_DEGREES.put(Surface.ROTATION_90, 90);
        ROTATION_DEGREES.put(Surface.ROTATION_180, 180);
        ROTATION_DEGREES.put(Surface.ROTATION_270, 270);
    }

    OrientationTracker(Context context, RotationListener rotationListener) {

        listener = rotationListener;

        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientationDegrees) {
                // The listener sends ORIENTATION_UNKNOWN when the device lies near flat; skipping
                // it keeps the last quarter and reports nothing.
                if (orientationDegrees == ORIENTATION_UNKNOWN) {
                    return;
                }

                int rotation = toRotationQuarter(orientationDegrees);

                if (lastRotation != rotation) {
                    lastRotation = rotation;
                    listener.onRotation(ROTATION_DEGREES.get(lastRotation));
                }
            }
        };
    }

    /**
     * Buckets the device tilt into 90-degree sectors and maps them the opposite way round: 100
     * gives ROTATION_270, 300 gives ROTATION_90, and 315-359 or 0-44 fall through to ROTATION_0.
     */
    private int toRotationQuarter(int degrees) {
        if (degrees >= 45 && degrees < 135) {
            return Surface.ROTATION_270;
        } else if (degrees >= 135 && degrees < 225) {
            return Surface.ROTATION_180;
        } else if (degrees >= 225 && degrees < 315) {
            return Surface.ROTATION_90;
        }
        return Surface.ROTATION_0;
    }

    private RotationListener listener;

    public interface RotationListener {
        void onRotation(int rotationDegrees);
    }

    void stop() {
        orientationListener.disable();
        display = null;
    }

    void start(Display d) {
        display = d;

        orientationListener.enable();

        // Seeding from the display means the sensor callback reports only a later change.
        lastRotation = display.getRotation();

        listener.onRotation(ROTATION_DEGREES.get(lastRotation));
    }
}
