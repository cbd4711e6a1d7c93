package callback;

import android.media.projection.MediaProjection;

public interface ProjectionCallback {
    /**
     * Gets the granted projection, or null when the user refused.
     */
    void onProjectionAvailable(MediaProjection mediaProjection);
}
