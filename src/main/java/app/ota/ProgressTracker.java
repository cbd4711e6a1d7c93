package app.ota;

/**
 * Keeps the last reported download percentage and passes each update to at most one listener,
 * which the progress dialog sets and clears.
 */
public class ProgressTracker {
    private int progress;
    private ProgressListener listener;

    private void notifyListener(int progress, long current, long total) {
        // The field is read once, so a clearListener between the null check and the call cannot
        // cause a null dereference.
        ProgressListener listener = this.listener;
        if (listener != null) {
            listener.onProgress(progress, current, total);
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }


    public void clearListener() {
        this.listener=null;
    }

    public void updateProgress(int progress, long current, long total) {
        // Stored even with no listener, so a dialog opened later can start from it.
        this.progress = progress;
        notifyListener(progress, current, total);
    }
}
