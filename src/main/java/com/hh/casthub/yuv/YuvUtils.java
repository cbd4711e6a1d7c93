package com.hh.casthub.yuv;

import android.util.Log;

import video.YuvFrame;

import java.nio.ByteBuffer;

public class YuvUtils {

    private String tag = "YuvUtils";

    private static YuvUtils instance;

    /**
     * Each new instance tries to load the library again. System.loadLibrary maps easyyuv to
     * libeasyyuv.so.
     */
    public YuvUtils() {
        try {
            System.loadLibrary("easyyuv");
        } catch (Exception e) {
            Log.e(tag, "Couldn't load easyyuv library: " + e);
        }
    }

    /**
     * Lazily creates one shared instance on first call. There is no synchronization around it.
     */
    public static YuvUtils getInstance() {
        if (instance == null) {
            instance = new YuvUtils();
        }
        return instance;
    }

    /**
     * convert to i420; srcPixelStrideUV is the U/V pixel stride of the source, 1 planar or 2 interleaved
     */
    public static native void convertToI420(
            ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV, int srcYStride, int srcUStride, int srcVStride, int srcPixelStrideUV,
            ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV, int dstYStride, int dstUStride, int dstVStride, int width, int height
    );

    /**
     * Writes a horizontally mirrored copy of the source planes into the destination planes.
     */
    public static native void mirrorH(ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV, int srcYStride, int srcUStride, int srcVStride,
                                      ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV, int dstYStride, int dstUStride, int dstVStride, int width, int height
    );


    /**
     * A new direct I420 frame is allocated on every call, using the source width and height. The
     * source frame is only read. Nothing is rotated; uvPixelStride is the source's U/V pixel stride.
     */
    public YuvFrame toI420(YuvFrame frame, int uvPixelStride) {
        YuvFrame dest = I420FrameAllocator.allocateFrame(frame.width, frame.height);
        convertToI420(frame.yPlane, frame.uPlane, frame.vPlane, frame.yStride, frame.uStride, frame.vStride,
                uvPixelStride, dest.yPlane, dest.uPlane, dest.vPlane, dest.yStride, dest.uStride, dest.vStride,
                frame.width, frame.height
        );
        return dest;
    }

    /**
     * Returns a new mirrored frame and leaves the source frame untouched.
     */
    public YuvFrame mirrorFrame(YuvFrame frame) {
        YuvFrame dest = I420FrameAllocator.allocateFrame(frame.width, frame.height);
        mirrorH(frame.yPlane, frame.uPlane, frame.vPlane, frame.yStride, frame.uStride, frame.vStride,
                dest.yPlane, dest.uPlane, dest.vPlane, dest.yStride, dest.uStride, dest.vStride,
                frame.width, frame.height
        );
        return dest;
    }
}
