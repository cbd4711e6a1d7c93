// Stand-in for CameraX's Preview: asks its surface provider for a surface of the camera's preview
// size once it is bound and has a provider.
package androidx.camera.core;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        requestSurface();
    }

    @Override
    public void onBind(Camera camera) {
        super.onBind(camera);
        requestSurface();
    }

    private void requestSurface() {
        Camera bound = camera;
        if (bound != null && surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(new SurfaceRequest(bound.getPreviewSize()));
        }
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
