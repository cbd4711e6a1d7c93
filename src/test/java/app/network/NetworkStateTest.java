/*
 * Checks the NETWORK stream: listening posts the current state, each wifi or connectivity
 * broadcast then yields one event with "state" and "isAp", and nothing arrives after cancel. The
 * shadowed WifiManager DHCP gateway and ConnectivityManager active network supply what the code
 * reads.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import com.example.new_line.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    private final List<Object> events = new ArrayList<>();
    private MainActivity activity;

    /**
     * Packs the octets low byte first, as DhcpInfo stores addresses: gateway(10, 0, 0, 1) is 10 |
     * 1 << 24.
     */
    private static DhcpInfo gateway(int a, int b, int c, int d) {
        DhcpInfo info = new DhcpInfo();
        info.gateway = a | b << 8 | c << 16 | d << 24;
        return info;
    }

    /**
     * Broadcasts if an intent is given, idles the main looper so receivers and posted events run,
     * then expects exactly one event, which is removed so the next call starts empty, or none when
     * no values are passed.
     */
    private void send(Intent intent, Object... expected) {
        if (intent != null) {
            activity.sendBroadcast(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected.length == 0 ? 0 : 1, events.size());
        if (expected.length > 0) {
            assertEquals(Map.of("state", expected[0], "isAp", expected[1]), events.remove(0));
        }
    }

    @Test
    public void reportsStateFromBroadcastsUntilCancelled() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With this gateway and no active network, the first event reports state and isAp both
        // true.
        shadowOf(wifi).setDhcpInfo(gateway(192, 168, 43, 1));
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        EventChannel.EventSink sink = new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            public void error(String c, String m, Object d) { events.add("error " + c); }
            public void endOfStream() { events.add("end"); }
        };
        dart.listen(MainActivity.NETWORK, null, sink);
        send(null, true, true);

        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Both a wifi disconnect and wifi being disabled report false, false.
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, down), false, false);
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED), false, false);

        shadowOf(wifi).setDhcpInfo(gateway(10, 0, 0, 1));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), true, false);

        dart.cancel(MainActivity.NETWORK, null);
        // After cancel a broadcast yields no event.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The state posted by listen is still pending when the stream is cancelled.
        dart.listen(MainActivity.NETWORK, null, sink);
        dart.cancel(MainActivity.NETWORK, null);
        // Idling runs the post left by listen, and it delivers nothing.
        send(null);
    }
}
