// Stand-in for CameraX's SurfaceRequest: a preview's request for a surface of a given size.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class SurfaceRequest {
    private final Size resolution;

    public SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    /** No camera draws a preview here, so the surface is not used and the listener never hears back. */
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
    }

    public static final class Result {
    }
}
