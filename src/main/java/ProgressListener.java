/**
 * Receives DownloadThread's events: START, PROGRESS (percent), DONE, or ERROR with its code.
 */
public interface ProgressListener {
    void onProgress(int id, int value);
}
