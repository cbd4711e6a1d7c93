// Stand-in for CameraX's ImageAnalysis: hands each frame the camera delivers to the analyzer, on
// the analyzer's executor.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        executor = null;
        analyzer = null;
    }

    /** Returns false when no analyzer takes the frame. */
    public synchronized boolean deliver(ImageProxy image) {
        if (analyzer == null) {
            image.close();
            return false;
        }
        Analyzer target = analyzer;
        executor.execute(() -> target.analyze(image));
        return true;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    /**
     * The builder's setters ignore their arguments in this stub, unlike CameraX, whose built use
     * case is configured with them.
     */
    public static final class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setOutputImageRotationEnabled(boolean enabled) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
