/*
 * Checks that discovery, configured over COMMANDS, reports mDNS services of the given type on the
 * DEVICES stream. A separate JmDNS instance bound to wlan0's IPv4 address registers and
 * unregisters services, while waitFor idles the main looper so that posted events reach the sink.
 * The service named like the configured device must never be reported, and after cancel no new
 * event arrives. Real network timing is involved, so waits run up to 15 s.
 */
package app.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.new_line.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    /**
     * Both sides use this type, so only the test's own services match.
     */
    private static final String TYPE = "_nltest._tcp.local.";

    private final List<Map<?, ?>> events = new ArrayList<>();

    @Test
    public void receiverOnWlan0IsAddedThenRemovedAndNothingComesAfterCancel() throws Exception {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor();
        // "self" matches a service registered below that must never be reported.
        dart.invokeMethod(MainActivity.COMMANDS, "configureDiscovery",
                Map.of("deviceName", "self", "protocolName", TYPE), new Done());
        dart.listen(MainActivity.DEVICES, null, new Sink());

        // The first IPv4 address of wlan0; get throws if there is none.
        InetAddress wlan0 = Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses())
                .stream().filter(a -> a instanceof Inet4Address).findFirst().get();
        JmDNS receiver = JmDNS.create(wlan0, "receiver");
        try {
            receiver.registerService(ServiceInfo.create(TYPE, "self", 4566, 0, 0, Map.of("sn", "SN-0")));
            ServiceInfo recv = ServiceInfo.create(TYPE, "recv", 4567, 0, 0, Map.of("sn", "SN-1"));
            receiver.registerService(recv);
            // The add event carries the service's address, port and its "sn" TXT value.
            Map<String, Object> added = Map.of("action", "add", "name", "recv", "protocol", TYPE,
                    "ip", wlan0.getHostAddress(), "port", 4567, "sn", "SN-1");
            waitFor(() -> events.contains(added), 15000);
            assertTrue(events.toString(), events.contains(added));

            receiver.unregisterService(recv);
            // An event other than add at the end of the list means the removal has arrived.
            waitFor(() -> !events.get(events.size() - 1).get("action").equals("add"), 15000);
            Map<?, ?> removed = events.get(events.size() - 1);
            assertEquals("remove", removed.get("action"));
            assertEquals("recv", removed.get("name"));
            assertEquals(TYPE, removed.get("protocol"));

            dart.cancel(MainActivity.DEVICES, null);
            int count = events.size();
            // Registers a service after cancel and waits the full 6 s, since the condition is
            // never true, to show no event follows.
            receiver.registerService(ServiceInfo.create(TYPE, "late", 4568, 0, 0, Map.of("sn", "SN-2")));
            waitFor(() -> false, 6000);
            assertEquals(count, events.size());
            assertTrue(events.stream().noneMatch(e -> e.get("name").equals("self")));
        } finally {
            // Closing unregisters the test services and frees the socket even when an assertion
            // fails.
            receiver.close();
        }
    }

    /**
     * Polls every 50 ms and idles the main looper each time until the condition holds or the
     * deadline passes. It always sleeps and idles at least once, and it does not fail on timeout,
     * so callers assert afterwards.
     */
    private void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    private class Sink implements EventChannel.EventSink {
        public void success(Object event) {
            events.add((Map<?, ?>) event);
        }

        public void error(String code, String message, Object details) {
            throw new AssertionError(code);
        }

        public void endOfStream() {}
    }

    private static class Done implements MethodChannel.Result {
        public void success(Object result) {}

        public void error(String code, String message, Object details) {
            throw new AssertionError(code);
        }

        public void notImplemented() {
            throw new AssertionError();
        }
    }
}
