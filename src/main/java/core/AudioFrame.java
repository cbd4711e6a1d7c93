package core;

/**
 * One block of PCM samples.
 */
public class AudioFrame {
    public int channelCount;
    public int sampleRate;
    public byte[] data;
}
