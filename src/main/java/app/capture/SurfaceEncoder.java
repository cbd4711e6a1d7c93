/*
 * Encodes H.264 from a Surface. start creates and configures a MediaCodec encoder, makes its input
 * surface available through getInputSurface, starts it and runs drainEncoder on a dedicated
 * thread. That thread pulls each output buffer, copies it into a reused array and passes it to the
 * callback as an EncodedFrame, codec config data included. stop clears the running flag, waits for
 * the thread, and only then stops and releases the codec and surface. getInputSurface returns null
 * before a successful start and after stop, so producers must fetch it after start.
 */
package app.capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import core.EncodedFrame;
import logging.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Surface编码器 - 直接使用Surface作为输入源
 */
public class SurfaceEncoder {
    //运行相关
    private AtomicBoolean running = new AtomicBoolean(false);
    private MediaCodec encoder;
    private MediaFormat mediaFormat;
    private Surface inputSurface;
    private Thread encodeThread;
    /**
     * Grows to the largest output seen and is reused for every frame, so EncodedFrame.data can be
     * longer than the frame; size gives the count of valid bytes.
     */
    private byte[] encodedBuffer;
    private EncoderCallback callback;
    private int width;
    private int height;
    /**
     * Only stores the settings; the codec and input surface are created in start.
     */
    public SurfaceEncoder(int width,int height,EncoderCallback callback){
        this.callback=callback;
        this.width=width;
        this.height=height;
    }
    //设置H264 编码
    private boolean setupEncoder() {
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width,height);

            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface); // Surface输入
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 240* 240 * 144); // 约8.3Mbps
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // One key frame per second, about every 30 frames at the configured 30 fps. Prepending
            // headers makes the codec put the parameter sets before each sync frame, so each key
            // frame can be decoded without earlier config output.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // H.264 Profile/Level
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
            mediaFormat.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1);
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // 获取输入Surface
            inputSurface = encoder.createInputSurface();
            return true;
        } catch (Exception e) {
            Logger.error("H264MediaCodecEncoder Setup MediaCodec failed:" + e.getMessage());
            // stop() releases only a running codec, so a codec that failed setup is released here.
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            if(callback!=null){
                callback.onError(e);
            }
            return false;
        }
    }
    private void startEncodeThread() {
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drainEncoder();
            }
        },"SurfaceEncoder-Thread");
        encodeThread.start();
    }
    //获取输入Surface用于相机预览
    public Surface getInputSurface() {
        return inputSurface;
    }
    /**
     * A second call while running does nothing. If encoder.start throws, the codec and surface are
     * released, onError fires, and running stays false.
     */
    public void start() {
        if (running.get()) {
            return ;
        }
        if (!setupEncoder()) {
            return ;
        }
        try {
            encoder.start();
            running.set(true);
            startEncodeThread();
            Logger.info("H264MediaCodecEncoder Advanced surface encoding started");
            if(callback!=null){
                callback.onStarted();
            }
        } catch (Exception e) {
            Logger.error("H264MediaCodecEncoder Start encoding failed:" + e.getMessage());
            encoder.release();
            encoder = null;
            inputSurface.release();
            inputSurface = null;
            if(callback!=null){
                callback.onError(e);
            }
        }
    }
    public void stop() {
        // getAndSet lets only one caller proceed; the drain loop sees false within its 10 ms
        // dequeue timeout.
        if (!running.getAndSet(false)) {
            return;
        }
        if (encodeThread != null) {
            try {
                // Joining before release keeps the codec alive until drainEncoder has left its
                // last dequeueOutputBuffer call; the release in finally runs even if the wait is
                // interrupted.
                encodeThread.join();
            } catch (InterruptedException e) {
                // ignored
            } finally {
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
                if (inputSurface != null) {
                    inputSurface.release();
                    inputSurface = null;
                }
            }
        }
        if (callback != null) {
            callback.onStopped();
        }
    }
    /**
     * The 10000 microsecond timeout makes the loop recheck running at least every 10 ms. Negative
     * indexes other than a format change, such as try-again-later, just loop again. Any exception
     * ends the loop, and it is logged only while still running.
     */
    private void drainEncoder() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (running.get()) {
            try {
                int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo,10000);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer =encoder.getOutputBuffer(outputBufferIndex);
                    handleOutput(outputBuffer, bufferInfo);
                    // The buffer goes back to the codec only after handleOutput has copied it,
                    // because the codec may reuse it afterwards.
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = encoder.getOutputFormat();
                    Logger.info("H264MediaCodecEncoder  Output format changed: " + newFormat);
                }
            } catch (Exception e) {
                if(running.get()){
                    Logger.error("H264MediaCodecEncoder Encode output error:" + e.getMessage());
                }
                break;
            }
        }
    }
    /**
     * Codec config output is delivered too, with keyFrame 0. Example: a 5000-byte key frame
     * followed by a 1200-byte frame leaves encodedBuffer at 5000 bytes and gives the second frame
     * size 1200. Exceptions, including those from the callback, are only logged.
     */
    private void handleOutput(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (buffer == null || info.size <= 0) {
            return;
        }
        try {
            boolean isKeyFrame = false;
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                Logger.info("H264MediaCodecEncoder Codec config data");
            } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                Logger.info("H264MediaCodecEncoder Key frame encoded");
                isKeyFrame = true;
            } else {
                Logger.info("H264MediaCodecEncoder Key frame :"+ info.flags+" size="+info.size);
            }
            // 创建数据副本（H.264数据）
            int size = info.size;
            if (size > 0) {
                if(encodedBuffer==null ||  encodedBuffer.length<size){
                    encodedBuffer=new byte[size];
                }
                buffer.get(encodedBuffer,0,size);
                Logger.info("H264MediaCodecEncoder Key frame add 4:"+encodedBuffer[0]+" "+encodedBuffer[1]+" "+encodedBuffer[2]+" "+encodedBuffer[3]);
            }else{
                return;
            }
            EncodedFrame encodedFrame = new EncodedFrame();
            encodedFrame.width=width;
            encodedFrame.height=height;
            encodedFrame.format=100;
            encodedFrame.size=info.size;
            encodedFrame.keyFrame=isKeyFrame?1:0;
            encodedFrame.data = encodedBuffer;
            callback.onEncodedFrame(encodedFrame);
        } catch (Exception e) {
            Logger.error("H264MediaCodecEncoder Process encoded data error: " + e+ e.getMessage());
        }
    }
    /**
     * onStarted, onStopped and start-up errors arrive on the thread that called start or stop,
     * while onEncodedFrame arrives on the encoder thread. A frame's data array is reused by the
     * next frame, so it must be copied to be kept.
     */
    public interface EncoderCallback {
        void onEncodedFrame(EncodedFrame encodedFrame);
        void onStarted();
        void onStopped();
        void onError(Exception e);
    }
}
