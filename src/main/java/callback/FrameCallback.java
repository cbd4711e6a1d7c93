/*
 * Receives each video frame a capture produces.
 */
package callback;

import core.EncodedFrame;

public interface FrameCallback {
    void onFrame(EncodedFrame frame);
}
