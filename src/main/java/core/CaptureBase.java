package core;

import java.util.concurrent.atomic.AtomicInteger;

import app.sink.StreamListener;
import callback.AudioCallback;
import callback.FrameCallback;

/**
 * Base of the four captures. state is 0 stopped, 1 running, 2 paused; subclasses lock on it.
 * Each capture overrides the members that apply to it; the others do nothing.
 */
public abstract class CaptureBase {

    protected final AtomicInteger state = new AtomicInteger(0);

    /**
     * Handed the size of the first frame after each start or rotation.
     */
    protected StreamListener streamListener;

    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    public void setFrameCallback(FrameCallback callback) {
    }

    public void setCallback(AudioCallback callback) {
    }

    public void setSink(AudioCallback sink) {
    }

    public void setSink(FrameCallback sink) {
    }

    public void stopCapture() {
    }

    public void stop() {
    }
}
