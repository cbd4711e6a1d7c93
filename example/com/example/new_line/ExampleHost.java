/*
 * Drives MainActivity end to end under Robolectric and prints every reply and event instead of
 * asserting them. It registers one back camera, starts the activity, and subscribes to the
 * network, first-frame and camera channels the way Dart would. It requests capture 1 and pushes
 * one YUV frame through the camera provider, then waits for it to arrive. Last, it builds both
 * platform views and cancels the streams. The camera channels are listened to with capture id 1,
 * the same id startCapture was given.
 */
package com.example.new_line;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's part: Robolectric launches MainActivity, this class plays Dart over the channels and
 * prints what comes back. Run with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The wait loop ends once this is non-zero; only the sink named "camera" increments it.
     */
    private int cameraFrames;

    @Test
    public void run() throws Exception {
        // The device has one back camera.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // The shadow CameraManager lists this camera under id "0", so camera enumeration finds
        // exactly one device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);

        // setup() runs create, start and resume, so configureFlutterEngine has registered every
        // channel and view factory before the test uses them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

        // The network handler ignores its listen argument, so null is enough.
        dart.listen(MainActivity.NETWORK, null, printer("network"));
        // Width and height go as strings inside params; the reply prints "startCapture -> null"
        // because onCommand answers success(null) after handing the request on.
        dart.invokeMethod(MainActivity.COMMANDS, "startCapture", Map.of("type", "camera", "captureId", 1,
                "params", Map.of("width", "4", "height", "2", "faceDirection", "1")), reply("startCapture"));
        dart.listen(MainActivity.CAMERA_LISTENER, 1, printer("first frame"));
        dart.listen(MainActivity.CAMERA_STREAM, 1, printer("camera"));

        // The camera makes one 4x2 YUV_420_888 frame with interleaved U/V (pixel stride 2).
        ProcessCameraProvider camera = ProcessCameraProvider.getInstance(activity).get();
        // The chroma of a 4x2 frame is 2x1 samples; with pixel stride 2, U takes bytes 0 and 2 of
        // its buffer (10, 11) and V takes bytes 0 and 2 of its own (20, 21), the V buffer starting
        // one byte later in the same interleaved row.
        camera.deliverFrame(4, 2, direct(0, 1, 2, 3, 4, 5, 6, 7), direct(10, 20, 11, 21), direct(20, 11, 21),
                4, 4, 2);
        // Polls for up to 10 s; idling the main looper runs the events the sinks posted, and the
        // sleep gives background work time to post them.
        for (long end = System.currentTimeMillis() + 10_000; cameraFrames == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        PlatformViewRegistry views = activity.getFlutterEngine().getPlatformViewsController().getRegistry();
        // Creates view 1 with a roomId; the printed URL shows what the web view factory loaded
        // from that argument.
        PlatformView web = views.getFactory(MainActivity.WEBVIEW).create(activity, 1, Map.of("roomId", "4711"));
        System.out.println("webview loads: " + shadowOf((WebView) web.getView()).getLastLoadedUrl());
        // The preview factory ignores viewId and args, so null is passed.
        PlatformView preview = views.getFactory(MainActivity.CAMERA_PREVIEW).create(activity, 2, null);
        System.out.println("camera preview view: " + preview.getView().getClass().getSimpleName());
        // Cancelling runs captureStream's onCancel, which stops capture 1 and then calls stop on
        // it.
        dart.cancel(MainActivity.CAMERA_STREAM, 1);
        dart.cancel(MainActivity.NETWORK, null);
    }

    private static ByteBuffer direct(int... values) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(values.length);
        for (int value : values) {
            buffer.put((byte) value);
        }
        // Without the rewind the position would sit at the limit and relative reads would see no
        // bytes.
        buffer.rewind();
        return buffer;
    }

    /**
     * Each callback of the sink prints under the given name.
     */
    private EventChannel.EventSink printer(String name) {
        return new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                if (name.equals("camera")) {
                    cameraFrames++;
                    // A TreeMap sorts the keys so the printout has a fixed order, and the byte
                    // array is turned into text because a byte[] would otherwise print as an
                    // identity string.
                    Map<String, Object> frame = new java.util.TreeMap<>((Map<String, Object>) event);
                    frame.put("data", Arrays.toString((byte[]) frame.get("data")));
                    event = frame;
                }
                System.out.println(name + " event: " + event);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(name + " error: " + code + " " + message);
            }

            @Override
            public void endOfStream() {
                System.out.println(name + " ended");
            }
        };
    }

    private static MethodChannel.Result reply(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(method + " failed: " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " not implemented");
            }
        };
    }
}
