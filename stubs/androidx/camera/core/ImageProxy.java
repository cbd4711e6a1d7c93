// Stand-in for CameraX's ImageProxy: one YUV_420_888 camera image with its three planes.
package androidx.camera.core;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class ImageProxy implements AutoCloseable {
    private final int width;
    private final int height;
    private final PlaneProxy[] planes;
    private volatile boolean closed;

    public ImageProxy(int width, int height, PlaneProxy[] planes) {
        this.width = width;
        this.height = height;
        this.planes = planes;
    }

    public PlaneProxy[] getPlanes() {
        if (closed) {
            throw new IllegalStateException("Image is already closed");
        }
        return planes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Always YUV_420_888 in this stub, whatever the planes hold, while CameraX reports the actual
     * image's format.
     */
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public void close() {
        closed = true;
    }

    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        public PlaneProxy(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getRowStride() {
            return rowStride;
        }

        public int getPixelStride() {
            return pixelStride;
        }
    }
}
