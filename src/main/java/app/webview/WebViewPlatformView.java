/*
 * Flutter platform view that wraps one WebView, sets its content, cookie and cache options, and
 * loads a bundled HTML page with the room code in the query string. The view is destroyed when
 * Flutter disposes it.
 */
package app.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.flutter.plugin.platform.PlatformView;

public class WebViewPlatformView implements PlatformView {

    private final WebView webView;

    public WebViewPlatformView(Context context, String roomId) {

        webView = new WebView(context);

        webView.setWebViewClient(new AssetWebViewClient(context));
        // The call is static and applies to every WebView in the process. Remote debugging is on
        // only when the application info carries the debuggable flag.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        // LOAD_NO_CACHE makes each load go to the source rather than to cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setAutofillHints(new String[]{null});
        webSettings.setBlockNetworkImage(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // Third-party cookies are set for this WebView only, while the file-scheme cookie setting
        // is process-wide.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        String url = "file:///android_asset/html/android.html?platform=a&roomCode=" + roomId;
        webView.loadUrl(url);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void dispose() {
        // After destroy, this view must not be returned or used again.
        webView.destroy();
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // Stretches the view to fill its parent, but only when layout params are already set.
        // Otherwise the view is left as it is.
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(params);
        }
    }
}
