/*
 * Starts the activity and checks, through its Flutter engine, that both platform view factories
 * are registered. It also checks that a listener on the NETWORK event channel gets exactly one
 * event once the main looper has run, and that an unknown COMMANDS method is answered as not
 * implemented.
 */
package com.example.new_line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersViewsAndReachesJobsThroughChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlatformViewRegistry views = activity.getFlutterEngine().getPlatformViewsController().getRegistry();
        assertNotNull(views.getFactory(MainActivity.WEBVIEW));
        assertNotNull(views.getFactory(MainActivity.CAMERA_PREVIEW));

        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        List<Object> events = new ArrayList<>();
        dart.listen(MainActivity.NETWORK, null, new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            public void error(String code, String message, Object details) { }
            public void endOfStream() { }
        });
        // Runs the tasks posted to the main thread, so an event sent from there arrives before the
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());

        boolean[] notImplemented = {false};
        dart.invokeMethod(MainActivity.COMMANDS, "noSuchCommand", null, new MethodChannel.Result() {
            public void success(Object result) { }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { notImplemented[0] = true; }
        });
        // Checked with no wait or looper idle, so the test expects the answer to come back within
        // the invokeMethod call.
        assertTrue(notImplemented[0]);
    }
}
