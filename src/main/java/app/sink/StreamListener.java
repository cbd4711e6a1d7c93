package app.sink;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;

/**
 * Tells Flutter the size of the first frame after each start or rotation.
 */
public class StreamListener {
    private final EventChannel.EventSink sink;
    private final Handler handler;

    public StreamListener(EventChannel.EventSink sink, Handler handler) {
        this.sink = sink;
        this.handler = handler;
    }

    public void onFirstFrame(int width, int height) {
        Map<String, Object> event = new HashMap<>();
        event.put("width", width);
        event.put("height", height);
        handler.post(() -> sink.success(event));
    }
}
