package config;

import android.media.AudioFormat;

/**
 * Audio settings the captures pick from by index.
 */
public class AudioConfig {
    public static final int[] encodings = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
    public static final int[] channelConfigs = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
    public static final int[] channelMasks = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
    // Index 4, 44100 Hz, is the default rate.
    public static final int[] sampleRates = {8000, 11025, 16000, 22050, 44100, 48000};
}
