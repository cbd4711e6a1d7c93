/*
 * Wires Flutter to the native side. configureFlutterEngine registers the web view and camera
 * preview factories, sends every command on one method channel through onCommand, and opens one
 * event channel per stream. Commands reach the capture manager, the updater or the discovery
 * forwarder. Capture streams are keyed by the capture id Dart passes as the listen argument, which
 * is the same id startCapture takes. Every sink is paired with uiHandler, so events are posted to
 * the main thread. onActivityResult offers the screen-capture consent result to ProjectionManager
 * before FlutterActivity sees it.
 */
package com.example.new_line;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import app.capture.CameraXCapture;
import app.capture2.CaptureManager;
import app.discovery.DeviceEventForwarder;
import app.network.NetworkStateMonitor;
import app.ota.ApkUpdater;
import app.webview.WebViewFactory;
import com.hh.casthub.capture.view.CameraPreviewPlatformView;
import core.CaptureBase;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import util.ProjectionManager;

/**
 * Connects the Android side to Flutter: the platform views, one method channel for commands and
 * one event channel per stream. Events reach Flutter on the main thread through uiHandler.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Dart must use exactly these strings; the example host reads them from here.
     */
    public static final String COMMANDS = "new_line/commands";
    public static final String NETWORK = "new_line/network";
    public static final String DEVICES = "new_line/devices";
    public static final String CAMERA_STREAM = "new_line/camera_stream";
    public static final String MIC_STREAM = "new_line/mic_stream";
    public static final String PLAYOUT_STREAM = "new_line/playout_stream";
    public static final String SCREEN_STREAM = "new_line/screen_stream";
    public static final String CAMERA_LISTENER = "new_line/camera_listener";
    public static final String WEBVIEW = "new_line/webview";
    public static final String CAMERA_PREVIEW = "new_line/camera_preview";

    /**
     * Handed to every sink and forwarder, so events are posted to the main thread as the Flutter
     * embedding expects.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Commands and stream handlers both reach captures through this one manager, by capture id.
     */
    private final CaptureManager captureManager = CaptureManager.getInstance();
    /**
     * configureDiscovery sets it up, and the devices channel starts and stops it.
     */
    private final DeviceEventForwarder deviceForwarder = new DeviceEventForwarder();

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // All channels share the Dart executor's messenger.
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(WEBVIEW, new WebViewFactory());
        // Each preview request gets a new CameraPreviewPlatformView; viewId and args are ignored.
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(CAMERA_PREVIEW,
                new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    public PlatformView create(android.content.Context context, int viewId, Object args) {
                        return new CameraPreviewPlatformView(context);
                    }
                });

        // Most commands answer success(null) at the end of onCommand; takePicture and
        // checkForUpdate answer later from their callbacks.
        new MethodChannel(messenger, COMMANDS).setMethodCallHandler(this::onCommand);

        NetworkStateMonitor monitor = NetworkStateMonitor.getInstance();
        new EventChannel(messenger, NETWORK).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                monitor.register(MainActivity.this);
                monitor.startCheck(MainActivity.this, events, uiHandler);
            }

            @Override
            public void onCancel(Object arguments) {
                // Cancel undoes onListen in reverse order: the sink is detached first, then the
                // activity is unregistered.
                monitor.detachSink(MainActivity.this);
                monitor.unregister(MainActivity.this);
            }
        });
        new EventChannel(messenger, DEVICES).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                deviceForwarder.startListening(events, uiHandler);
            }

            @Override
            public void onCancel(Object arguments) {
                deviceForwarder.stopListening();
            }
        });
        // Each capture kind gets its own channel; the lambda picks which manager method starts the
        // stream, and captureStream supplies the shared cancel step.
        captureStream(messenger, CAMERA_STREAM, (id, events) -> captureManager.startCameraStream(id, this, events, uiHandler));
        captureStream(messenger, MIC_STREAM, (id, events) -> captureManager.startMicStream(id, this, events, uiHandler));
        captureStream(messenger, PLAYOUT_STREAM, (id, events) -> captureManager.startPlayoutStream(id, this, events, uiHandler));
        captureStream(messenger, SCREEN_STREAM, (id, events) -> captureManager.startScreenStream(id, this, events, uiHandler));
        new EventChannel(messenger, CAMERA_LISTENER).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // The listen argument must be an Integer capture id, or the cast throws.
                captureManager.setListener((Integer) arguments, events, uiHandler);
            }

            @Override
            public void onCancel(Object arguments) {
                // Cancelling only clears the first-frame listener and leaves the capture running;
                // an id with no registered capture is ignored.
                CaptureBase capture = captureManager.getCapture((Integer) arguments);
                if (capture != null) {
                    capture.setStreamListener(null);
                }
            }
        });
    }

    /**
     * Lets captureStream build one kind of stream handler while each channel starts a different
     * stream.
     */
    private interface StreamStarter {
        void start(int captureId, EventChannel.EventSink events);
    }

    /**
     * Listening starts the stream of the capture whose id is the argument; cancelling stops it.
     */
    private void captureStream(BinaryMessenger messenger, String name, StreamStarter starter) {
        new EventChannel(messenger, name).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // The argument is unboxed to int, so a null argument throws here and nothing is
                // started.
                starter.start((Integer) arguments, events);
            }

            @Override
            public void onCancel(Object arguments) {
                // A capture that stopCapture already stopped is no longer registered.
                CaptureBase capture = captureManager.getCapture((Integer) arguments);
                // stopCapture runs before stop; in CaptureBase both do nothing unless a subclass
                // overrides them.
                if (capture != null) {
                    capture.stopCapture();
                    capture.stop();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void onCommand(MethodCall call, MethodChannel.Result result) {
        // Read once for all cases; it is null for commands that send no captureId, such as
        // setTimestamp.
        Integer captureId = call.argument("captureId");
        switch (call.method) {
            case "startCapture":
                // The type, id and params go to the manager unchecked, and the reply is the
                // success(null) at the end.
                captureManager.startCapture(call.argument("type"), captureId, call.argument("params"), this);
                break;
            case "stopCapture":
                captureManager.stopCapture(captureId);
                break;
            case "setCameraEnabled":
                captureManager.setCameraEnabled(captureId, call.argument("enabled"));
                break;
            case "setPlayoutEnabled":
                captureManager.setPlayoutEnabled(captureId, call.argument("enabled"));
                break;
            case "setScreenEnabled":
                captureManager.setScreenEnabled(captureId, call.argument("enabled"));
                break;
            case "toggleCamera":
                captureManager.toggleCamera(captureId, call.argument("front"));
                break;
            case "setTimestamp":
                // The standard codec sends small ints as Integer and larger ones as Long, so the
                // value is read as a Number; a missing timestamp throws NullPointerException.
                captureManager.setTimestamp(((Number) call.argument("timestamp")).longValue());
                break;
            // The reply comes later from the picture callback, so this case returns and skips
            // success(null); a capture that isn't a CameraXCapture throws ClassCastException.
            case "takePicture":
                ((CameraXCapture) captureManager.getCapture(captureId)).takePicture(result::success);
                return;
            case "checkForUpdate":
                ApkUpdater updater = ApkUpdater.getInstance();
                // The callback posts to the main thread, shows the dialog when info is present,
                // and replies whether an update was found; it also returns that boolean to the
                // updater.
                updater.checkForUpdate(this, info -> {
                    uiHandler.post(() -> {
                        if (info != null) {
                            updater.showUpdateDialog(this, info);
                        }
                        result.success(info != null);
                    });
                    return info != null;
                });
                return;
            case "configureDiscovery":
                // A non-map argument throws ClassCastException here; the entries are not checked
                // to be strings.
                deviceForwarder.configure((Map<String, String>) call.arguments);
                break;
            default:
                // Unknown methods answer notImplemented and skip the success below.
                result.notImplemented();
                return;
        }
        result.success(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ProjectionManager claims only its own request code; every other result still goes to
        // FlutterActivity.
        if (!ProjectionManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
