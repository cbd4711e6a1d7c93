/*
 * Declares one native call that sends tagged media bytes using a native pointer.
 */
package com.hh.casthub.jni;

public class HHLocalDeviceMethod {
    /**
     * 发送媒体数据
     */
    public static native void nativeSendMediaData(long nativePtr, String tag, byte[] data);
}
