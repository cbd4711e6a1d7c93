package app.sink;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.filewriter.YuvFileWriter;
import callback.FrameCallback;
import core.EncodedFrame;
import io.flutter.plugin.common.EventChannel;

/**
 * Sends each video frame to a Flutter event sink on the handler's thread, and appends it to the
 * file writer when one is set.
 */
public class VideoEventSink implements FrameCallback {
    private final EventChannel.EventSink sink;
    private final Handler handler;
    private final String type;
    private YuvFileWriter fileWriter;
    private long timestamp;

    public VideoEventSink(EventChannel.EventSink sink, Handler handler, String type) {
        this.sink = sink;
        this.handler = handler;
        this.type = type;
    }

    public void setFileWriter(YuvFileWriter fileWriter) {
        this.fileWriter = fileWriter;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void onFrame(EncodedFrame frame) {
        // The capture reuses its array, so the bytes are copied before they leave this thread.
        byte[] data = Arrays.copyOf(frame.data, frame.size > 0 ? frame.size : frame.data.length);
        if (fileWriter != null) {
            try {
                fileWriter.write(data);
            } catch (IOException e) {
                Log.e("VideoEventSink", "write failed: " + e.getMessage());
            }
        }
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("width", frame.width);
        event.put("height", frame.height);
        event.put("format", frame.format);
        event.put("keyFrame", frame.keyFrame);
        event.put("offsetX", frame.offsetX);
        event.put("offsetY", frame.offsetY);
        event.put("contentWidth", frame.contentWidth);
        event.put("contentHeight", frame.contentHeight);
        event.put("timestamp", timestamp);
        event.put("data", data);
        handler.post(() -> sink.success(event));
    }
}
