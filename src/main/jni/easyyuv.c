/* easyyuv: the JNI side of com.hh.casthub.yuv.YuvUtils, on libyuv. Planes are direct ByteBuffers. */
#include <jni.h>
#include <stdint.h>
#include <libyuv.h>

static uint8_t *plane(JNIEnv *env, jobject buffer) {
    return (uint8_t *) (*env)->GetDirectBufferAddress(env, buffer);
}

/* srcPixelStrideUV is the U/V pixel stride of the Android YUV_420_888 source (1 planar, 2 semi-planar). */
JNIEXPORT void JNICALL Java_com_hh_casthub_yuv_YuvUtils_convertToI420(
        JNIEnv *env, jclass clazz,
        jobject srcY, jobject srcU, jobject srcV, jint srcYStride, jint srcUStride, jint srcVStride,
        jint srcPixelStrideUV,
        jobject dstY, jobject dstU, jobject dstV, jint dstYStride, jint dstUStride, jint dstVStride,
        jint width, jint height) {
    Android420ToI420(plane(env, srcY), srcYStride, plane(env, srcU), srcUStride, plane(env, srcV), srcVStride,
                     srcPixelStrideUV,
                     plane(env, dstY), dstYStride, plane(env, dstU), dstUStride, plane(env, dstV), dstVStride,
                     width, height);
}

JNIEXPORT void JNICALL Java_com_hh_casthub_yuv_YuvUtils_mirrorH(
        JNIEnv *env, jclass clazz,
        jobject srcY, jobject srcU, jobject srcV, jint srcYStride, jint srcUStride, jint srcVStride,
        jobject dstY, jobject dstU, jobject dstV, jint dstYStride, jint dstUStride, jint dstVStride,
        jint width, jint height) {
    I420Mirror(plane(env, srcY), srcYStride, plane(env, srcU), srcUStride, plane(env, srcV), srcVStride,
               plane(env, dstY), dstYStride, plane(env, dstU), dstUStride, plane(env, dstV), dstVStride,
               width, height);
}
