/*
 * Flutter platform-view factory that reads a roomId from the creation arguments and builds a
 * WebViewPlatformView for it.
 */
package app.webview;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class WebViewFactory extends PlatformViewFactory {


   public WebViewFactory() {
		super(StandardMessageCodec.INSTANCE);
    Log.e("DEVTAG","DEVTAG::::::::HHWebViewFactory:::::::::");
	}

	@Override
	public PlatformView create(Context context, int id, Object args) {
    // StandardMessageCodec decodes the arguments, which must be a map. The roomId value must be a
    // String or the cast fails.
    Map<String, Object> params = (Map<String, Object>)args;

    // 创建 WebView 并加载 URL
    return new WebViewPlatformView(context, (String) params.get("roomId"));
	}
}
