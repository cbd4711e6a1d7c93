/*
 * Checks the WebView platform view that the activity registers. Creating it with a roomId loads
 * the bundled page with that room code, and its client serves files from assets only for the
 * android_asset host. The test also checks the view's settings and that dispose destroys the view.
 * The Debugging shadow records the value the app passes to setWebContentsDebuggingEnabled.
 */
package app.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import com.example.new_line.MainActivity;
import io.flutter.plugin.platform.PlatformView;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.Debugging.class)
public class WebViewTest {

    @Implements(WebView.class)
    public static class Debugging extends ShadowWebView {
        /**
         * Boxed, so it stays null unless the app calls the method at all.
         */
        static Boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    private static WebResourceResponse intercept(WebViewClient client, WebView view, String url) {
        // Every method called on the proxy returns the parsed Uri, so only getUrl gives a value of
        // the right type.
        return client.shouldInterceptRequest(view, (WebResourceRequest) Proxy.newProxyInstance(
                WebViewTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> Uri.parse(url)));
    }

    @Test
    public void loadsRoomPageAndServesAssets() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlatformView platformView = activity.getFlutterEngine().getPlatformViewsController().getRegistry()
                .getFactory(MainActivity.WEBVIEW).create(activity, 1, Map.of("roomId", "R42"));
        WebView view = (WebView) platformView.getView();
        assertEquals("file:///android_asset/html/android.html?platform=a&roomCode=R42",
                shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse page = intercept(client, view, "http://android_asset/html/android.html");
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(activity.getAssets().open("html/android.html").readAllBytes(),
                page.getData().readAllBytes());
        // Null for another host and for a missing asset means the client leaves the request to the
        // WebView.
        assertNull(intercept(client, view, "http://example.invalid/html/android.html"));
        assertNull(intercept(client, view, "http://android_asset/html/missing.html"));

        // The page runs script but reaches no files beyond the assets, and a release build is not
        // open to remote debugging.
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        // Comparing against a boxed false also fails when the method was never called and enabled
        // is still null.
        assertEquals(false, Debugging.enabled);
        platformView.dispose();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
