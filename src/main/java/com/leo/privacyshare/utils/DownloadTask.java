/*
 * download() is queued by start(). It opens the URL, streams into the .part file, renames it to
 * the final name and reports. report() snapshots the sizes and posts to the main thread, where
 * state is set and the listener is called; apart from cancel(), state only changes there. The
 * cancelled flag, shared by both threads, stops the copy loop and every report still queued.
 * release() only drops the listener and does not stop the transfer.
 */
package com.leo.privacyshare.utils;

import com.leo.privacyshare.AsyncExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies one file from a URL (file: or http:) into a folder on a background thread. Progress and
 * state changes reach the listener on the main thread, and the state read there is the one being
 * reported; after cancel() nothing more is reported. The bytes go to "<name>.part" first, so a
 * file under its own name is always complete.
 */
public class DownloadTask {

    public enum DownloadState {
        PENDING, DOWNLOADING, COMPLETED, ERROR, CANCELLED
    }

    public interface DownloadListener {
        void onStateChanged(DownloadTask task);

        void onProgress(long downloaded, long total);
    }

    private final String url;
    private final File file;
    /**
     * Written by report's main-thread runnable and by cancel(); volatile so getState sees it from
     * any thread.
     */
    private volatile DownloadState state = DownloadState.PENDING;
    private volatile long downloadedSize;
    private volatile long totalSize;
    /**
     * Never cleared, so once cancelled the task reports nothing again.
     */
    private volatile boolean cancelled;
    private volatile DownloadListener listener;

    private DownloadTask(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public static DownloadTask create(String url, String dir, String name) {
        return new DownloadTask(url, new File(dir, name));
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    /**
     * The flag is set first so the loop and pending reports see it; the state becomes CANCELLED
     * only before completion, so COMPLETED or ERROR stay as reported.
     */
    public void cancel() {
        cancelled = true;
        if (state == DownloadState.PENDING || state == DownloadState.DOWNLOADING) {
            state = DownloadState.CANCELLED;
        }
    }

    /**
     * Drops the listener.
     */
    public void release() {
        listener = null;
    }

    public DownloadState getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    private void download() {
        // The .part file sits beside the target, so the final rename stays within one folder.
        File part = new File(file.getPath() + ".part");
        try {
            File dir = file.getParentFile();
            // getParentFile is null for a bare name; the NullPointerException is a
            // RuntimeException and ends as ERROR below.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            URLConnection connection = new URL(url).openConnection();
            // getContentLengthLong gives -1 when the length is unknown; it is clamped to 0, which
            // turns off percent progress.
            totalSize = Math.max(0, connection.getContentLengthLong());
            report(DownloadState.DOWNLOADING, true);
            int lastPercent = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect at the next chunk, and the
                    // bytes just read are dropped.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    downloadedSize += read;
                    // A report goes out only when the whole percent changes: with a 1000000-byte
                    // total, one 65536-byte chunk moves it from 0 to 6; with total 0 it stays 0
                    // and no more progress follows.
                    int percent = totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(DownloadState.DOWNLOADING, true);
                    }
                }
            }
            // The streams are closed by then; a cancelled copy loses its partial file and sends no
            // report.
            if (cancelled) {
                part.delete();
                return;
            }
            // The rename comes only after the full copy, so a file under its final name is
            // complete.
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part);
            }
            report(DownloadState.COMPLETED, false);
        } catch (IOException | RuntimeException e) {
            Logger.warn("DownloadTask", "download of " + url + " failed: " + e);
            part.delete();
            report(DownloadState.ERROR, false);
        }
    }

    private void report(final DownloadState newState, final boolean progress) {
        // Sizes are copied now, on the download thread, so the listener gets the values of this
        // moment.
        final long downloaded = downloadedSize;
        final long total = totalSize;
        AsyncExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read once, so a release() in between can't null the listener between the check
                // and the calls.
                DownloadListener target = listener;
                // A cancel before this runs drops the report and leaves the state as cancel() set
                // it.
                if (cancelled) {
                    return;
                }
                state = newState;
                if (target != null) {
                    if (progress) {
                        target.onProgress(downloaded, total);
                    }
                    target.onStateChanged(DownloadTask.this);
                }
            }
        });
    }
}
