/*
 * Receives each block of PCM samples a capture produces.
 */
package callback;

import core.AudioFrame;

public interface AudioCallback {
    void onAudioFrame(AudioFrame frame);
}
