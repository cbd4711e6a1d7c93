// Stand-in for CameraX's SurfaceRequest: a preview's request for a surface of a given size.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class SurfaceRequest {
    private final Size resolution;
    private volatile Surface surface;

    public SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    /** The camera draws its preview into the surface; the listener hears when it lets it go. */
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        this.surface = surface;
    }

    public static final class Result {
    }
}
