package app.sink;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import callback.AudioCallback;
import core.AudioFrame;
import io.flutter.plugin.common.EventChannel;

/**
 * Sends each audio frame to a Flutter event sink on the handler's thread.
 */
public class MediaEventSink implements AudioCallback {
    private final EventChannel.EventSink sink;
    private final Handler handler;
    private long timestamp;

    public MediaEventSink(EventChannel.EventSink sink, Handler handler) {
        this.sink = sink;
        this.handler = handler;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void onAudioFrame(AudioFrame frame) {
        // The capture reuses its array, so the bytes are copied before they leave this thread.
        Map<String, Object> event = new HashMap<>();
        event.put("sampleRate", frame.sampleRate);
        event.put("channelCount", frame.channelCount);
        event.put("timestamp", timestamp);
        event.put("data", frame.data.clone());
        handler.post(() -> sink.success(event));
    }
}
