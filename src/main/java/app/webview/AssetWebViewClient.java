package app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class AssetWebViewClient extends WebViewClient {
  private final Context context;

  public AssetWebViewClient(Context context) {
    this.context = context;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // Cancelling refuses the page on any certificate error, with no prompt shown.
    handler.cancel();
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // this only applies to assets, so just return null if the url is not specifying an asset
    Log.d("WebViewClient", request.getUrl().toString());

    if (!request.getUrl().toString().startsWith("http://android_asset")) {
      return null;
    }

    String path =
      request.getUrl()
        .toString()
        .replace("http://android_asset/", "")
        .replace("//", "/")
        .replace("//", "/");

    try {
      InputStream stream = context.getAssets().open(path);
      String type = getMime(path);
      // The encoding is left null. An asset that cannot be opened is logged and falls back to the
      // default load.
      return new WebResourceResponse(type, null, stream);
    } catch (IOException e) {
      Log.d("WebViewClient", e.toString());
      return null;
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    view.loadUrl(url);
    return true;
  }

  private static String getMime(String path) {
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".js")) return "application/javascript";
    if (path.endsWith(".png")) return "image/png";
    if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
    if (path.endsWith(".svg")) return "image/svg+xml";
    // Any other extension, for example .json, is served as text/html.
    return "text/html";
  }
}
