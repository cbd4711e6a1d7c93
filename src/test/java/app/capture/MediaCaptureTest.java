/*
 * Runs mic, playout and screen capture through the Flutter channels, with Robolectric shadows for
 * the audio service, AudioRecord reads, the media projection consent flow and the video encoder.
 * The fake AudioRecord source fills each buffer with the ramp 0, 1, 2 and so on, and counts reads,
 * so tests can check both the samples and whether reading has stopped. grant answers the consent
 * activity with a binder around a proxy IMediaProjection that records stop. Screen tests refuse
 * the AVC encoder so capture falls back to raw frames whose single plane is PLANE, and one test
 * also zeroes the display density so the virtual display is refused. Each test cancels its stream
 * and checks the recorder or projection is released.
 */
package app.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.hardware.display.DisplayManager;
import android.media.*;
import android.media.projection.*;
import android.graphics.Point;
import android.os.*;
import android.view.Display;
import android.view.Surface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.Await;
import app.capture2.CaptureManager;
import com.example.new_line.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.*;
import java.lang.reflect.*;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import util.ProjectionManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaCaptureTest.Planes.class)
public class MediaCaptureTest {
    /**
     * Every shadowed image plane returns these bytes, so a raw frame's data can be compared
     * exactly.
     */
    static final byte[] PLANE = {9, 8, 7, 6};

    /**
     * Shadows ImageReader's SurfaceImage so that every acquired image exposes a single plane.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int n, int format, long usage) throws Exception {
            Class<?> c = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(c, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(c, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, 4), ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(PLANE))));
            return planes;
        }
    }

    /**
     * Stores each event map; any error or end of stream fails the test at once.
     */
    static class Events extends ArrayList<Map<String, Object>> implements EventChannel.EventSink {
        @SuppressWarnings("unchecked")
        public void success(Object e) { add((Map<String, Object>) e); }
        public void error(String c, String m, Object d) { fail(c); }
        public void endOfStream() { fail(); }
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object v = answer.apply(m.getName());
            Class<?> r = m.getReturnType();
            return v == null && r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : v;
        });
    }

    /**
     * Counts completed reads across threads. recorder is volatile because the reading thread sets
     * it and the test thread reads it; projectionStopped turns true once the fake projection
     * receives stop.
     */
    final AtomicInteger reads = new AtomicInteger();
    volatile AudioRecord recorder;
    boolean projectionStopped;
    MainActivity activity;
    DartExecutor dart;
    Events events = new Events();

    @Before
    public void setUp() {
        // Drops any projection held from an earlier test.
        ProjectionManager.getInstance().release();
        // The fake audio service answers registerAudioPolicy with "policy" and every other call
        // with null or a default value.
        ShadowServiceManager.addBinderService("audio", IAudioService.class,
                fake(IAudioService.class, m -> m.equals("registerAudioPolicy") ? "policy" : null));
        // Each read records its AudioRecord, sleeps 5 ms to pace the read loop, writes the ramp
        // (byte) i and reports a full read.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                recorder = r;
                LockSupport.parkNanos(5_000_000L);
                for (int i = 0; i < len; i++) b[off + i] = (byte) i;
                reads.incrementAndGet();
                return len;
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Only failures matter here: error or notImplemented fails the test, and a success result is
     * ignored.
     */
    void command(String method, Object args) {
        dart.invokeMethod(MainActivity.COMMANDS, method, args, new MethodChannel.Result() {
            public void success(Object r) {}
            public void error(String c, String m, Object d) { fail(c); }
            public void notImplemented() { fail(); }
        });
    }

    /**
     * Starts at 16000 Hz with 2 channels, then subscribes events to the stream under the same id.
     */
    void start(String type, int id, String stream) {
        command("startCapture", Map.of("type", type, "captureId", id,
                "params", Map.of("encodings", "2", "sampleRate", "16000", "channelNum", "2")));
        dart.listen(stream, id, events);
    }

    /**
     * Takes the next activity started for a result and checks it is the screen capture consent
     * with ProjectionManager's request code; returns the intent so the test can answer it.
     */
    Intent consent() {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProjectionManager.REQUEST_CODE, asked.requestCode);
        assertEquals(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                asked.intent.getComponent());
        return asked.intent;
    }

    /**
     * attachInterface makes the token hand back the proxy locally: asBinder returns the token,
     * every method starting with "can" returns true, and a call to stop sets projectionStopped.
     */
    void grant(Intent request) {
        Binder token = new Binder();
        token.attachInterface(fake(IMediaProjection.class, m -> {
            projectionStopped |= m.equals("stop");
            return m.equals("asBinder") ? token : m.startsWith("can") ? true : null;
        }), IMediaProjection.class.getName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token));
    }

    /**
     * One event is one read of twice the minimum AudioRecord buffer for the format, filled with
     * the ramp, so the expected length depends on the channel count.
     */
    void assertAudio(Map<String, Object> event, int channels) {
        assertEquals(16000, event.get("sampleRate"));
        assertEquals(channels, event.get("channelCount"));
        byte[] samples = new byte[2 * AudioRecord.getMinBufferSize(16000, channels == 2
                ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) i;
        assertArrayEquals(samples, (byte[]) event.get("data"));
    }

    /**
     * Checks the recorder was released and that no read completes in the next 50 ms, ten times the
     * 5 ms read pace.
     */
    void assertStopped() {
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        int n = reads.get();
        LockSupport.parkNanos(50_000_000L);
        assertEquals(n, reads.get());
    }

    @Test
    public void micStreamDeliversRecordedSamplesUntilCancelled() {
        // Set before start to check the timestamp is carried into audio events.
        command("setTimestamp", Map.of("timestamp", 77L));
        start("mic", 1, MainActivity.MIC_STREAM);
        // Waits for two events and checks the second one.
        Await.until(() -> events.size() > 1);
        // Mic capture records from VOICE_COMMUNICATION.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorder.getAudioSource());
        assertAudio(events.get(1), 2);
        assertEquals(77L, events.get(1).get("timestamp"));
        dart.cancel(MainActivity.MIC_STREAM, 1);
        assertStopped();
    }

    @Test
    public void playoutAsksConsentAgainAfterRefusalRunsWhenGrantedAndPauses() {
        start("playout", 2, MainActivity.PLAYOUT_STREAM);
        ((PlayoutCapture) CaptureManager.getInstance().getCapture(2))
                .configure(Map.of("encodings", "2", "sampleRate", "16000", "channelNum", "1"));
        // Refusing consent does not end the capture: enabling it and listening again asks once
        // more.
        shadowOf(activity).receiveResult(consent(), Activity.RESULT_CANCELED, null);
        command("setPlayoutEnabled", Map.of("captureId", 2, "enabled", true));
        dart.listen(MainActivity.PLAYOUT_STREAM, 2, events);
        Intent request = consent();
        // Nothing is read before consent is granted.
        assertEquals(0, reads.get());
        grant(request);
        Await.until(() -> events.size() > 0);
        // Playout records from REMOTE_SUBMIX.
        assertEquals(MediaRecorder.AudioSource.REMOTE_SUBMIX, recorder.getAudioSource());
        assertAudio(events.get(0), 1);

        command("setPlayoutEnabled", Map.of("captureId", 2, "enabled", false));
        // Waits for two reads so that any read already in flight has passed, then takes the event
        // count; four more reads add no events, so reading goes on while paused but the samples
        // are dropped.
        int r = reads.get();
        Await.until(() -> reads.get() > r + 1);
        int n = events.size();
        Await.until(() -> reads.get() > r + 5);
        assertEquals(n, events.size());
        command("setPlayoutEnabled", Map.of("captureId", 2, "enabled", true));
        // Re-enabling resumes events without asking for consent again.
        Await.until(() -> events.size() > n);

        dart.cancel(MainActivity.PLAYOUT_STREAM, 2);
        assertStopped();
        // Cancelling also stops the projection and clears it from ProjectionManager.
        assertTrue(projectionStopped);
        assertNull(ProjectionManager.getInstance().getProjection());
    }

    /**
     * Registers an AVC encoder that records the format passed to configure and then throws, so
     * screen capture has to fall back.
     */
    List<MediaFormat> refuseEncoder() {
        List<MediaFormat> formats = new ArrayList<>();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {}
                    public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                        formats.add(f);
                        throw new IllegalStateException("unsupported");
                    }
                }));
        return formats;
    }

    /**
     * Reads a private ScreenCapture field of capture 3.
     */
    Object field(String name) throws Exception {
        Field f = ScreenCapture.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(CaptureManager.getInstance().getCapture(3));
    }

    /**
     * Advances the main looper by d, drains the capture's handler looper, then the main looper
     * again so that callbacks posted back from the handler thread reach the sink.
     */
    void idle(Duration d) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        shadowOf(((Handler) field("handler")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Locking and posting a canvas on the capture's surface produces one frame; expected is the
     * running total of events.
     */
    void frame(int expected) throws Exception {
        Surface surface = (Surface) field("surface");
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle(Duration.ZERO);
        assertEquals(expected, events.size());
    }

    Display[] displays() {
        return activity.getSystemService(DisplayManager.class).getDisplays();
    }

    @Test
    public void screenFallsBackToRawFramesWhenTheEncoderIsRefused() throws Exception {
        List<MediaFormat> formats = refuseEncoder();
        start("screen", 3, MainActivity.SCREEN_STREAM);
        grant(consent());
        // The encoder was configured at 1920 × 1080 with surface input before it refused.
        assertEquals(1920, formats.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1080, formats.get(0).getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                formats.get(0).getInteger(MediaFormat.KEY_COLOR_FORMAT));
        Point size = new Point();
        // After the refusal a second, virtual display exists at the same size.
        displays()[1].getRealSize(size);
        assertEquals(new Point(1920, 1080), size);

        frame(1);
        Map<String, Object> e = events.get(0);
        // The content is centred horizontally: (1920 − 736) / 2 = 592 on each side, at full
        // height.
        assertEquals(List.of("screen", 26, 1920, 1080, 592, 0, 736, 1080), List.of(e.get("type"), e.get("format"),
                e.get("width"), e.get("height"), e.get("offsetX"), e.get("offsetY"), e.get("contentWidth"),
                e.get("contentHeight")));
        assertArrayEquals(PLANE, (byte[]) e.get("data"));
        // Enabling an enabled capture leaves frames flowing; disabling drops them, a repeated
        // disable changes nothing, and enabling again resumes.
        command("setScreenEnabled", Map.of("captureId", 3, "enabled", true));
        frame(2);
        command("setScreenEnabled", Map.of("captureId", 3, "enabled", false));
        frame(2);
        command("setScreenEnabled", Map.of("captureId", 3, "enabled", false));
        frame(2);
        command("setScreenEnabled", Map.of("captureId", 3, "enabled", true));
        frame(3);

        dart.cancel(MainActivity.SCREEN_STREAM, 3);
        // Cancelling removes the virtual display.
        assertEquals(1, displays().length);
        assertTrue(projectionStopped);
        assertNull(ProjectionManager.getInstance().getProjection());
    }

    @Test
    public void screenBroadcastsTheFailureHalfASecondAfterTheDisplayIsRefused() throws Exception {
        refuseEncoder();
        // With density 0 the virtual display is refused.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setDensityDpi(0);
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, new IntentFilter("com.hht.cast.broadcast.EVENT"));
        start("screen", 3, MainActivity.SCREEN_STREAM);
        grant(consent());
        assertEquals(1, displays().length);
        // Nothing is broadcast at 499 ms; the failure arrives exactly at 500 ms.
        idle(Duration.ofMillis(499));
        assertTrue(got.isEmpty());
        idle(Duration.ofMillis(1));
        assertEquals("ScreenCapture", got.get(0).getStringExtra("name"));
        assertEquals("virtualDisplayFailOver34", got.get(0).getStringExtra("status"));
        // No frame event is ever sent after the display is refused.
        assertTrue(events.isEmpty());

        dart.cancel(MainActivity.SCREEN_STREAM, 3);
        assertTrue(projectionStopped);
        assertNull(ProjectionManager.getInstance().getProjection());
    }
}
