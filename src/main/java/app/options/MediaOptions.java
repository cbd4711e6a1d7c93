/*
 * Plain holder for media playback and format settings, with getters for every field and setters
 * for only five of them.
 */
package app.options;

public class MediaOptions {

    /**
     * No constructor sets any field, so a new instance starts with false, 0 or null everywhere.
     * Only looping, progress, startTime, durationMs and volume can be changed through this class.
     * Every other getter returns that default, because no method here writes those fields.
     */
    private boolean isAutoPlay;
    private boolean isLooping;
    private boolean isMuted;
    private int durationMs;
    private int channelCount;
    private int bitRate;
    private int seekPosition;
    private int videoHeight;
    private int volume;
    private int progress;
    private int position;
    private int bufferSize;
    private int videoWidth;
    private int sampleRate;
    private int frameCount;
    private int startTime;
    private int endTime;
    private int rotationDegrees;
    private int formatType;
    private String sourceUri;
    private String mediaPath;

    public boolean isAutoPlay() {
        return this.isAutoPlay;
    }

    public int getDurationMs() {
        return this.durationMs;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public int getBitRate() {
        return this.bitRate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public int getVolume() {
        return this.volume;
    }

    public int getSeekPosition() {
        return this.seekPosition;
    }

    public int getFormatType() {
        return this.formatType;
    }

    public int getRotationDegrees() {
        return this.rotationDegrees;
    }

    public int getProgress() {
        return this.progress;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public int getEndTime() {
        return this.endTime;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public String getSourceUri() {
        return this.sourceUri;
    }

    public String getMediaPath() {
        return this.mediaPath;
    }

    public boolean isLooping() {
        return this.isLooping;
    }

    public boolean isMuted() {
        return this.isMuted;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * All five setters store the value unchanged, without any range check, so negative or
     * out-of-range numbers are kept as given.
     */
    public void setLooping(boolean looping) {
        this.isLooping = looping;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
