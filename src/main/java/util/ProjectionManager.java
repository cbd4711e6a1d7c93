package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import callback.ProjectionCallback;

/**
 * Holds the one screen-capture projection of the app. A request is answered at once while a
 * projection is held; otherwise the system's consent screen is started and the answer comes
 * when the activity hands its result to onActivityResult.
 */
public class ProjectionManager {
    public static final int REQUEST_CODE = 0x5043;

    private static final ProjectionManager INSTANCE = new ProjectionManager();

    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private ProjectionCallback pending;

    public static ProjectionManager getInstance() {
        return INSTANCE;
    }

    public void requestProjection(Activity activity, ProjectionCallback callback) {
        MediaProjection granted;
        synchronized (this) {
            granted = projection;
            if (granted == null) {
                pending = callback;
                projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
        }
        if (granted != null) {
            callback.onProjectionAvailable(granted);
        } else {
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE);
        }
    }

    /**
     * Returns false for a result that is not the consent's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        ProjectionCallback callback;
        MediaProjection granted = null;
        synchronized (this) {
            callback = pending;
            if (resultCode == Activity.RESULT_OK && data != null && projectionManager != null) {
                projection = projectionManager.getMediaProjection(resultCode, data);
                granted = projection;
            }
        }
        if (callback != null) {
            callback.onProjectionAvailable(granted);
        }
        return true;
    }

    /**
     * Ends the pending request, so a later result reaches nobody.
     */
    public synchronized void reset() {
        pending = null;
    }

    public synchronized void release() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    public synchronized MediaProjection getProjection() {
        return projection;
    }
}
