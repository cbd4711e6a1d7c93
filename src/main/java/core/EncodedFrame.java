package core;

/**
 * One video frame: raw I420 or RGBA bytes, or H.264 output whose length is size.
 */
public class EncodedFrame {
    public int width;
    public int height;
    public int format;
    public byte[] data;
    public int size;
    public int keyFrame;
    public int offsetX;
    public int offsetY;
    public int contentWidth;
    public int contentHeight;
}
