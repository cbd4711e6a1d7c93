/*
 * Holds the three planes of one YUV frame with their row strides and the frame size. setPlanes
 * replaces all eight fields in one call. The getters return the buffers themselves, so the caller
 * shares their positions.
 */
package video;

import java.nio.ByteBuffer;

/**
 * Three YUV planes with their row strides.
 */
public class YuvFrame {
    public ByteBuffer yPlane;
    public ByteBuffer uPlane;
    public ByteBuffer vPlane;
    /**
     * Row strides are bytes per row and can exceed the width when rows are padded.
     */
    public int yStride;
    public int uStride;
    public int vStride;
    public int width;
    public int height;

    public void setPlanes(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane,
                          int yStride, int uStride, int vStride, int width, int height) {
        this.yPlane = yPlane;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.yStride = yStride;
        this.uStride = uStride;
        this.vStride = vStride;
        this.width = width;
        this.height = height;
    }

    public ByteBuffer getYPlane() {
        return yPlane;
    }

    public ByteBuffer getUPlane() {
        return uPlane;
    }

    public ByteBuffer getVPlane() {
        return vPlane;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
