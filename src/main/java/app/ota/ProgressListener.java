package app.ota;

/**
 * Receives a download percentage together with the byte counts behind it.
 */
public interface ProgressListener {
    void onProgress(int progress, long current, long total);
}
