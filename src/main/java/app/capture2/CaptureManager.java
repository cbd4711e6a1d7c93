/*
 * Keeps one shared registry that maps caller-chosen integer ids to screen, camera, mic and playout
 * capture objects built by CaptureFactory. The expected order is startCapture to create, configure
 * and register an id, then the matching start*Stream call, which wraps the Flutter EventSink and
 * Handler in a sink, attaches it and starts delivery. The set*Enabled, toggleCamera and
 * setListener methods act on an id that is already registered, and stopCapture removes it. The
 * timestamp and the single YuvFileWriter are held here and are copied into each sink when its
 * stream starts.
 */
package app.capture2;

import android.app.Activity;
import android.os.Handler;

import core.CaptureBase;
import app.capturecore.CaptureKind;

import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.capture.CameraXCapture;
import app.capture.MicCapture;
import app.capture.PlayoutCapture;
import app.capture.ScreenCapture;

import app.capturefactory.CaptureFactory;

import app.filewriter.YuvFileWriter;

import app.sink.MediaEventSink;
import app.sink.StreamListener;
import app.sink.VideoEventSink;

public class CaptureManager {

    // 单例实例
    private static final CaptureManager instance = new CaptureManager();

    // 私有构造方法
    private CaptureManager() {
    }

    // 提供全局访问点
    public static CaptureManager getInstance() {
        return instance;
    }

    /**
     * Removes the entry before stopping it, then calls stopCapture and stop on it in that order.
     * The id must still be registered, because remove returns null for an unknown or already
     * stopped id.
     */
    public void stopCapture(int captureId)
    {
        CaptureBase capture = captures.remove(captureId);
        capture.stopCapture();
        capture.stop();

    }

    private final Map<Integer, CaptureBase> captures = new HashMap<>();

    /**
     * Picks the kind by exact match on the type string, builds it for the activity, applies params
     * and registers it. Camera takes params through applyConfig and the others through configure.
     * Any other type string registers nothing, and a repeated id replaces the earlier map entry.
     */
    public void startCapture(String type, int captureId, Map<String, String> params, Activity activity) {
        if (Objects.equals(type, "screen")) {
            // Each cast assumes the factory returns the class that matches the kind it was asked
            // for, or ClassCastException is thrown.
            ScreenCapture screenCapture = (ScreenCapture) CaptureFactory.create(CaptureKind.SCREEN, activity);
            screenCapture.configure(params);
            captures.put(captureId, screenCapture);
        } else if (Objects.equals(type, "camera")) {
            CameraXCapture cameraXCapture = (CameraXCapture) CaptureFactory.create(CaptureKind.CAMERA, activity);
            cameraXCapture.applyConfig(params);
            captures.put(captureId, cameraXCapture);
        } else if (Objects.equals(type, "mic")) {
            MicCapture micCapture = (MicCapture) CaptureFactory.create(CaptureKind.MIC, activity);
            micCapture.configure(params);
            captures.put(captureId, micCapture);
        } else if (Objects.equals(type, "playout")) {
            PlayoutCapture playoutCapture = (PlayoutCapture) CaptureFactory.create(CaptureKind.PLAYOUT, activity);
            playoutCapture.configure(params);
            captures.put(captureId, playoutCapture);
        }
    }

    // 获取Capture实例
    public CaptureBase getCapture(int captureId) {
        return captures.get(captureId);
    }

    /**
     * Created at most once by prepareOutputFile and given only to camera sinks.
     */
    private YuvFileWriter fileWriter;
    /**
     * Passed by value into each sink at stream start, so a later setTimestamp does not change
     * sinks that already exist.
     */
    private long timestamp;

    // 文件准备等初始化操作
    public void prepareOutputFile(Activity activity) {
        //准备写入文件
        long recordTime = System.currentTimeMillis();
        String externalPath = activity.getExternalFilesDir(null).getAbsolutePath();
        String dirPath = externalPath + "/RecordDemo/ScreenRecord";
        // For example, a recordTime of 12345 gives <external files
        // dir>/RecordDemo/ScreenRecord/ScreenRecord_12345.yuv.
        File file = new File(dirPath, "ScreenRecord_" + recordTime + ".yuv");
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        try {
            // Once a writer exists, later calls still build a new name and create the directory,
            // but the first writer and its file stay in use.
            if (fileWriter == null) {
                fileWriter = new YuvFileWriter(file.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void logCaptures() {
        for (Map.Entry<Integer, CaptureBase> entry : captures.entrySet()) {
            CaptureBase capture = entry.getValue();
            System.out.println("CaptureId: " + entry.getKey() + ", CaptureType: " + capture.getClass());
        }
    }

    /**
     * The file is prepared first so that this sink receives a writer. The callback is set before
     * restartCamera so the restarted camera delivers into the new sink. The id must belong to a
     * CameraXCapture.
     */
    public void startCameraStream(int captureId, Activity ctx, EventChannel.EventSink sink, android.os.Handler uiHandler) {

        // 准备输出文件
        this.prepareOutputFile(ctx);

        VideoEventSink videoEventSink = new VideoEventSink(sink, uiHandler, "camera");
        videoEventSink.setFileWriter(this.fileWriter);
        videoEventSink.setTimestamp(timestamp);

        CameraXCapture cameraXCapture = (CameraXCapture) this.captures.get(captureId);
        cameraXCapture.setFrameCallback(videoEventSink);
        cameraXCapture.restartCamera();
    }


    /**
     * The audio sink gets the timestamp but no file writer. The callback is attached before
     * startCapture so delivery begins into it.
     */
    public void startMicStream(int captureId, Activity ctx, EventChannel.EventSink sink, android.os.Handler uiHandler) {

        MediaEventSink mediaEventSink = new MediaEventSink(sink, uiHandler);
        mediaEventSink.setTimestamp(timestamp);
        MicCapture micCapture = (MicCapture) this.captures.get(captureId);
        micCapture.setCallback(mediaEventSink);
        micCapture.startCapture();
    }

    public void startPlayoutStream(int captureId, Activity ctx, EventChannel.EventSink sink, android.os.Handler uiHandler) {

        MediaEventSink mediaEventSink = new MediaEventSink(sink, uiHandler);
        PlayoutCapture playoutCapture = (PlayoutCapture) this.captures.get(captureId);
        mediaEventSink.setTimestamp(timestamp);
        playoutCapture.setSink(mediaEventSink);
        playoutCapture.start();
    }

    public void startScreenStream(int captureId, Activity ctx, EventChannel.EventSink sink, android.os.Handler uiHandler) {
        // This works like the camera path, but no writer is set on this sink.
        VideoEventSink videoEventSink = new VideoEventSink(sink, uiHandler, "screen");
        videoEventSink.setTimestamp(timestamp);
        ScreenCapture screenCapture = (ScreenCapture) this.captures.get(captureId);
        screenCapture.setSink(videoEventSink);
        screenCapture.start();
    }

    public void setCameraEnabled(int cid, boolean on) {
        CameraXCapture cap = (CameraXCapture) getCapture(cid);
        if (cap != null) cap.setRunning(on);
    }

    /**
     * pause takes the opposite sense of on, so enabling calls pause(false). A missing id is
     * ignored.
     */
    public void setPlayoutEnabled(int cid, boolean on) {
        PlayoutCapture cap = (PlayoutCapture) getCapture(cid);
        if (cap != null) cap.pause(!on);
    }

    public void setScreenEnabled(int cid, boolean on) {
        ScreenCapture cap = (ScreenCapture) getCapture(cid);
        if (cap != null) cap.pause(!on);
    }

    /**
     * Switches only when the current facing differs from the one requested. For example,
     * front=true on a back-facing camera switches once, and a repeat call then does nothing.
     */
    public void toggleCamera(int cid, boolean front) {
        CameraXCapture cap = (CameraXCapture) getCapture(cid);
        if (cap != null && cap.isFrontFacing() != front) cap.switchFaceDirection();
    }

    /**
     * There is no null check here, so cid must already name a registered camera capture.
     */
    public void setListener(int cid, EventChannel.EventSink eventSink, Handler handler) {
        CameraXCapture cap = (CameraXCapture) getCapture(cid);
        cap.setStreamListener(new StreamListener(eventSink, handler));
    }

}
