/*
 * Drives camera capture end to end through the Flutter command and event channels under
 * Robolectric: synthetic YUV frames are pushed into the test ProcessCameraProvider, and the test
 * checks what reaches the stream sink, the first-frame listener and the file written under
 * external files. setUp clears the static singletons, registers two cameras, fills the planes from
 * a seeded Random, starts capture 1 and subscribes both sinks, so every test begins with a running
 * front-lens capture. expected and plane rebuild the packed, optionally mirrored layout the
 * capture must produce from the strided source planes.
 */
package app.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.example.new_line.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import app.Await;
import app.capture2.CaptureManager;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    /**
     * YS and UVS are row strides wider than the rows they carry, so the copy has to skip padding:
     * a Y row holds 8 samples in 10 bytes. Chroma samples sit 2 bytes apart (the pixel stride
     * passed in deliver), so 4 U samples span indices 0 to 6 of a 12-byte row.
     */
    static final int W = 8, H = 4, YS = 10, UVS = 12;
    /**
     * Each array is stride × rows: Y is 10 × 4 = 40 bytes, U and V are 12 × 2 = 24 bytes each.
     */
    final byte[] y = new byte[YS * H], u = new byte[UVS * H / 2], v = new byte[UVS * H / 2];
    /**
     * stream collects CAMERA_STREAM frame events; firsts collects CAMERA_LISTENER first-frame
     * reports.
     */
    final Box stream = new Box(), firsts = new Box();
    MainActivity activity;
    DartExecutor dart;

    /**
     * Serves as both event sink and method result, turning every callback into an entry in got,
     * with errors kept as "error <code>". The copy-on-write list lets Await.until poll it while
     * callbacks append.
     */
    static class Box implements EventChannel.EventSink, MethodChannel.Result {
        final List<Object> got = new CopyOnWriteArrayList<>();
        public void success(Object o) { got.add(o); }
        public void error(String c, String m, Object d) { got.add("error " + c); }
        public void endOfStream() { got.add("end"); }
        public void notImplemented() { got.add("notImplemented"); }
    }

    @Before
    public void setUp() throws Exception {
        // Nulls the singletons so each test gets a fresh capture, camera provider and file writer;
        // otherwise a bound camera or open file would carry over from the previous test.
        reset(CameraXCapture.class, null, "instance");
        reset(ProcessCameraProvider.class, null, "instance");
        reset(CaptureManager.class, CaptureManager.getInstance(), "fileWriter");
        CameraManager cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Registers cameras "0" and "1" with LENS_FACING 0 and 1, which camera2 defines as front
        // and back.
        for (int facing = 0; facing < 2; facing++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(cm).addCamera("" + facing, c);
        }
        // A fixed seed keeps the plane contents, and so the expected bytes, the same on every run.
        Random r = new Random(6);
        r.nextBytes(y);
        r.nextBytes(u);
        r.nextBytes(v);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // faceDirection "0" makes capture start on the front lens, which the lens test checks. The
        // frames delivered later are W × H whatever width and height are asked for here.
        Map<String, String> params = Map.of("width", "1280", "height", "720", "faceDirection", "0");
        call("startCapture", "type", "camera", "captureId", 1, "params", params);
        dart.listen(MainActivity.CAMERA_LISTENER, 1, firsts);
        dart.listen(MainActivity.CAMERA_STREAM, 1, stream);
    }

    /**
     * Pass a null target for a static field.
     */
    static void reset(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, null);
    }

    /**
     * Pairs up alternating keys and values, e.g. ("captureId", 1, "front", true) gives
     * {captureId=1, front=true}; an odd count throws. The returned Box lets callers wait for the
     * reply.
     */
    Box call(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        Box result = new Box();
        dart.invokeMethod(MainActivity.COMMANDS, method, args, result);
        return result;
    }

    static ProcessCameraProvider provider() throws Exception {
        return ProcessCameraProvider.getInstance(null).get();
    }

    boolean deliver() throws Exception {
        return deliver(W, H);
    }

    boolean deliver(int w, int h) throws Exception {
        // Fresh direct buffers on every call, with pixel stride 2 for U and V. Returns false when
        // the provider refuses the frame, which the tests expect while the camera is disabled or
        // stopped.
        return provider().deliverFrame(w, h, direct(y), direct(u), direct(v), YS, UVS, 2);
    }

    static ByteBuffer direct(byte[] b) {
        // flip leaves position 0 and limit at the array length, so the reader sees every byte.
        return ByteBuffer.allocateDirect(b.length).put(b).flip();
    }

    /**
     * Packs the Y plane, then U, then V, with each chroma plane rounded up to ceil(w/2) ×
     * ceil(h/2); for 8 × 4 that is 32 + 2 × 4 × 2 = 48 bytes.
     */
    byte[] expected(int w, int h, boolean mirror) {
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        byte[] out = new byte[w * h + 2 * cw * ch];
        int i = plane(out, 0, y, YS, w, h, 1, mirror);
        i = plane(out, i, u, UVS, cw, ch, 2, mirror);
        plane(out, i, v, UVS, cw, ch, 2, mirror);
        return out;
    }

    /**
     * Reads h rows of w samples, using stride between rows and step between samples, and returns
     * the next write offset. Mirroring reverses each row: for an 8-wide Y row out[0] = src[7], and
     * for a 4-wide chroma row column 0 reads src[3 × 2] = src[6].
     */
    static int plane(byte[] out, int i, byte[] src, int stride, int w, int h, int step, boolean mirror) {
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) out[i++] = src[r * stride + (mirror ? w - 1 - c : c) * step];
        return i;
    }

    /**
     * count is the running total of stream events, not the number added by this call.
     */
    void frame(int count) throws Exception {
        assertTrue(deliver());
        Await.until(() -> stream.got.size() == count);
    }

    byte[] data(int index) {
        return (byte[]) ((Map<?, ?>) stream.got.get(index)).get("data");
    }

    @Test
    public void frontFramesArriveMirroredInStreamAndFileAndFirstFrameIsReportedPerStartOrRotation() throws Exception {
        // The front camera is active, so the first frame arrives mirrored.
        frame(1);
        Map<?, ?> event = (Map<?, ?>) stream.got.get(0);
        assertEquals(W, event.get("width"));
        assertEquals(H, event.get("height"));
        assertArrayEquals(expected(W, H, true), data(0));
        // Exactly one file is written, and it holds the same packed bytes as the streamed frame.
        File[] files = new File(activity.getExternalFilesDir(null), "RecordDemo/ScreenRecord").listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(expected(W, H, true), Files.readAllBytes(files[0].toPath()));
        frame(2);
        // A second frame adds no first-frame report, and the one report carries the frame size.
        assertEquals(List.of(Map.of("width", W, "height", H)), firsts.got);
        ((CameraXCapture) CaptureManager.getInstance().getCapture(1)).onRotation(90);
        frame(3);
        assertEquals(2, firsts.got.size());

        // Odd sizes round the U/V planes up: 3x2 samples each for a 5x3 frame.
        assertTrue(deliver(5, 3));
        // The 5 × 3 frame is the fourth stream event, so its data is at index 3.
        Await.until(() -> stream.got.size() == 4);
        assertArrayEquals(expected(5, 3, true), data(3));
    }

    @Test
    public void lensSwitchRebindsTheAskedLensUnmirroredIsThrottledRestartReturnsToConfiguredLensAndStopUnbinds()
            throws Exception {
        ProcessCameraProvider p = provider();
        Camera front = p.getCamera();
        // Capture starts on camera "0", the front lens.
        assertEquals(0, front.getLensFacing());
        // Asking for the lens already in use keeps the same Camera object and does not rebind.
        call("toggleCamera", "captureId", 1, "front", true);
        assertSame(front, p.getCamera());
        call("toggleCamera", "captureId", 1, "front", false);
        Camera back = p.getCamera();
        assertEquals(1, back.getLensFacing());
        // A switch straight after the previous one is throttled, so the back camera stays bound.
        call("toggleCamera", "captureId", 1, "front", true);
        assertSame(back, p.getCamera());
        frame(1);
        // Frames from the back lens are not mirrored.
        assertArrayEquals(expected(W, H, false), data(0));
        ((CameraXCapture) CaptureManager.getInstance().getCapture(1)).toggleTorch(true);
        assertTrue(back.isTorchOn());
        call("setCameraEnabled", "captureId", 1, "enabled", false);
        // While disabled, frames are refused.
        assertFalse(deliver());
        call("setCameraEnabled", "captureId", 1, "enabled", true);
        // Re-enabling rebinds the lens that was in use, back rather than the configured front.
        assertEquals(1, p.getCamera().getLensFacing());
        frame(2);
        // The first frame after re-enabling is reported again.
        assertEquals(2, firsts.got.size());
        dart.listen(MainActivity.CAMERA_STREAM, 1, stream);
        // Listening to the stream again restarts capture on the configured front lens.
        assertEquals(0, p.getCamera().getLensFacing());

        // Stopping unbinds the camera, refuses frames and removes capture 1 from the manager.
        call("stopCapture", "captureId", 1);
        assertNull(p.getCamera());
        assertFalse(deliver());
        assertNull(CaptureManager.getInstance().getCapture(1));
        dart.cancel(MainActivity.CAMERA_STREAM, 1);
    }

    @Test
    public void takePictureAnswersCachePathHoldingTheStillOrErrorWhenCameraIsOff() throws Exception {
        // Backs MediaStore image 1 with an in-memory stream, so what the capture saves there can
        // be read back.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStreamSupplier(uri, () -> saved);
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(saved.toByteArray()));
        // The reply stays pending until the provider delivers a still.
        Box answer = call("takePicture", "captureId", 1);
        byte[] still = new byte[10_000];
        new Random(1).nextBytes(still);
        provider().deliverStill(still);
        Await.until(() -> answer.got.size() == 1);
        // The reply is a path in the cache dir to a file holding exactly the delivered bytes.
        File file = new File((String) answer.got.get(0));
        assertEquals(activity.getCacheDir(), file.getParentFile());
        assertArrayEquals(still, Files.readAllBytes(file.toPath()));
        call("setCameraEnabled", "captureId", 1, "enabled", false);
        // With the camera off the reply is the string "Error" sent through success, since
        // Box.error would record "error <code>".
        Box refused = call("takePicture", "captureId", 1);
        Await.until(() -> refused.got.size() == 1);
        assertEquals("Error", refused.got.get(0));
    }
}
