package app.core.download;

/**
 * Told by DownloadManager how each task ended, given the task's name.
 */
public interface DownloadListener {
    void onDownloadSuccess(String objName);

    void onDownloadFail(String objName);
}
