package com.hh.casthub.yuv;

import video.YuvFrame;

import java.nio.ByteBuffer;

class I420FrameAllocator {
    public static YuvFrame allocateFrame(int width, int height) {
        YuvFrame frame = new YuvFrame();
        // For 1280x720, the Y plane is 921600 bytes and each of U and V is 230400 bytes, a quarter
        // of Y; odd sizes round the U/V plane's width and height up.
        int ySize = width * height;
        int uvSize = ((width + 1) / 2) * ((height + 1) / 2);

        // 分配Y、U、V缓冲区
        ByteBuffer yBuffer = ByteBuffer.allocateDirect(ySize); // 使用堆外内存的直接缓冲区，支持JNI的直接访问
        ByteBuffer uBuffer = ByteBuffer.allocateDirect(uvSize); // 使用堆外内存的直接缓冲区，支持JNI的直接访问
        ByteBuffer vBuffer = ByteBuffer.allocateDirect(uvSize);  // 使用堆外内存的直接缓冲区，支持JNI的直接访问

        // 计算U/V平面的实际宽度，奇数宽度向上取整
        int uvWidth = (width % 2 == 0 ? 0 : 1) + width / 2;

        // 设置到YuvFrame实例
        frame.setPlanes(
                yBuffer, uBuffer, vBuffer,
                width,    // yStride
                uvWidth,       // uStride (与uvWidth相同)
                uvWidth,       // vStride (与uvWidth相同)
                width,         // width
                height         // height
        );
        return frame;
    }

}
