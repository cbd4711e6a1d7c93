// Stand-in for CameraX's CameraSelector: picks a camera by lens facing (0 front, 1 back, the
// values of CameraCharacteristics.LENS_FACING).
package androidx.camera.core;

public final class CameraSelector {
    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    public static final class Builder {
        private int lensFacing;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
