/*
 * Immutable value read by DownloadManager, where url is the HTTP source, folder the target
 * directory and name both the saved file's name and the identifier handed to every listener.
 */
package app.core.download;

/**
 * A file to fetch: the GET of url is saved as folder/name.
 */
public class DownloadTask {
    private final String name;
    private final String url;
    private final String folder;

    public DownloadTask(String name, String url, String folder) {
        this.name = name;
        this.url = url;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFolder() {
        return folder;
    }

    @Override
    public String toString() {
        // DownloadManager logs this text in its warning lines, so all three fields appear in each
        // failure message.
        return "DownloadTask{name=" + name + ", url=" + url + ", folder=" + folder + "}";
    }
}
