package app.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.example.new_line.MainActivity;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private static WebResourceResponse intercept(WebViewClient client, WebView view, String url) {
        return client.shouldInterceptRequest(view, (WebResourceRequest) Proxy.newProxyInstance(
                WebViewTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> Uri.parse(url)));
    }

    @Test
    public void loadsRoomPageAndServesAssets() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = (WebView) activity.getFlutterEngine().getPlatformViewsController().getRegistry()
                .getFactory(MainActivity.WEBVIEW).create(activity, 1, Map.of("roomId", "R42")).getView();
        assertEquals("file:///android_asset/html/android.html?platform=a&roomCode=R42",
                shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse page = intercept(client, view, "http://android_asset/html/android.html");
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(activity.getAssets().open("html/android.html").readAllBytes(),
                page.getData().readAllBytes());
        assertNull(intercept(client, view, "http://example.invalid/html/android.html"));
        assertNull(intercept(client, view, "http://android_asset/html/missing.html"));
    }
}
