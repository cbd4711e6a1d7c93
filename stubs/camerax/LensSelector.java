// Stand-in for CameraX's CameraSelector: picks a camera by lens facing (0 front, 1 back, the
// values of CameraCharacteristics.LENS_FACING).
package camerax;

public final class LensSelector {
    private final int lensFacing;

    private LensSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    public static final class Builder {
        private int lensFacing;

        public Builder setLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public LensSelector build() {
            return new LensSelector(lensFacing);
        }
    }
}
