/*
 * Downloads files over HTTP on one background thread and reports each result to registered
 * listeners. getInstance hands out one shared manager; addTask queues a job that calls download
 * and then notifies every listener with the task's name. download checks for a 200 answer, streams
 * the body into name.part inside the task folder, and renames it to the final name only after the
 * stream is closed. Listeners run on the worker thread, not on the thread that added the task.
 */
package com.rp.rptool.util;

import app.core.download.DownloadListener;
import app.core.download.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads its tasks one after another, in the order added, off the caller's thread, and tells
 * every listener how each one ended. An answer other than 200, or an I/O error, is a fail.
 */
public class DownloadManager {
    /**
     * Created lazily; the synchronized getter keeps two threads from each building a manager.
     */
    private static DownloadManager instance;
    /**
     * Copy-on-write lets a listener be added while a notification loop runs without disturbing
     * that loop; it is first told about the next finished task.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single worker runs tasks one at a time in submission order, so two tasks for the same file
     * never write at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized DownloadManager getInstance() {
        if (null == instance)
            instance = new DownloadManager();
        return instance;
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void addTask(final DownloadTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The download finishes before any listener is told, so a success callback can
                // open the final file.
                boolean ok = download(task);
                for (DownloadListener listener : listeners) {
                    if (ok)
                        listener.onDownloadSuccess(task.getName());
                    else
                        listener.onDownloadFail(task.getName());
                }
            }
        });
    }

    private boolean download(DownloadTask task) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LogUtil.log(3, "DownloadManager", task + " answered " + conn.getResponseCode());
                    return false;
                }
                File folder = new File(task.getFolder());
                // The result is ignored: if the folder can't be made, FileOutputStream throws an
                // IOException and the task is reported as failed.
                folder.mkdirs();
                // Saved under a temporary name first, so a reader never sees a half-written file.
                File part = new File(folder, task.getName() + ".part");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 only at end of stream; writing just n bytes keeps a short
                    // last read from copying stale buffer bytes.
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
                // A failed rename makes the task fail and leaves the .part file behind.
                return part.renameTo(new File(folder, task.getName()));
            } finally {
                // Runs on every path out of the try, including the early return after a non-200
                // answer.
                conn.disconnect();
            }
        } catch (IOException e) {
            // Also reached when the url is malformed, since MalformedURLException is an
            // IOException.
            LogUtil.log(3, "DownloadManager", task + " failed: " + e);
            return false;
        }
    }
}
