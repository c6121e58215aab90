/*
 * Builds and runs a single upload: start resets progress and subscribes, param builds the request
 * lazily on a scheduler shared by all tasks, and every answer, error and progress tick is moved to
 * the main thread before any state changes. QUEUE is one thread, so param's file work (decrypting,
 * thumbnailing) runs for one task at a time. cancelled is checked both on the upload thread and on
 * the main thread: once set, progress throws instead of reporting and any later result is dropped.
 */
package com.leo.privacyshare.core.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.UploadParam;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.UploadManager;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.manager.mapper.ErrorCodeMapper;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * One file uploaded into a base. start() queues it; uploads run one at a time off the main
 * thread. State 0 pending, 1 uploading (with the bytes sent so far), 2 done. A refused or broken
 * upload is failed (its state stays) until it is started again. The listener hears of each change
 * on the main thread, and UploadManager of each start and failure; after cancel() nothing more is
 * heard. A done task leaves BaseCache's upload queue. A vault file (not from the phone's gallery)
 * is sent decrypted and under its name without the hidden suffix.
 */
public class UploadTask {

    public static final int STATE_PENDING = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_DONE = 2;

    private static final String TAG = "UploadTask";
    /**
     * Shared counter giving each task a unique id within the process; the id also names the task's
     * temporary files in the cache directory.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * One worker thread for every task, never shut down; everything inside the defer in start,
     * param included, runs on it.
     */
    private static final Scheduler QUEUE = Schedulers.from(Executors.newSingleThreadExecutor());

    public interface UploadListener {
        void onUploadStateChanged(UploadTask task, int state);
    }

    private final int id = ids.incrementAndGet();
    private String path;
    private int type;
    private long duration;
    private boolean fromLocal;
    private String baseId;
    private long size;
    private String description = "";
    private volatile int state = STATE_PENDING;
    private volatile boolean failed;
    /**
     * Set by cancel on any thread and read on the upload thread by the progress listener, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private long uploadedBytes;
    private long totalBytes;
    private UploadListener listener;
    /**
     * Kept so cancel can unsubscribe; each start replaces it, so cancel reaches only the latest
     * run.
     */
    private Subscription subscription;

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 0 image, 1 video, 3 gif.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A video's length in ms.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * True for a file from the phone's gallery, false for a vault file.
     */
    public void setFromLocal(boolean fromLocal) {
        this.fromLocal = fromLocal;
    }

    public String getBaseId() {
        return baseId;
    }

    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getState() {
        return state;
    }

    /**
     * Changes state without telling the listener or UploadManager.
     */
    public void setState(int state) {
        this.state = state;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Queues the upload (again, for a failed one).
     */
    public void start() {
        uploadedBytes = 0;
        // A size set by the caller wins; otherwise the file's current length, which is 0 for a
        // missing file. Progress later replaces this with the total it reports.
        totalBytes = size > 0 ? size : new File(path).length();
        // Called before the request is built, while the task is still pending with 0 bytes sent.
        UploadManager.Instance.notifyChanged();
        // defer delays building the request, and param's file work with it, until the subscription
        // runs on QUEUE, so none of it happens on the caller's thread.
        subscription = Observable.defer(new Func0<Observable<OkJson<BaseResource>>>() {
            @Override
            public Observable<OkJson<BaseResource>> call() {
                try {
                    return XbaseRequestClient.Instance.getXBaseApiService()
                            .uploadFile(XBaseHeader.Instance.getHeadersMap(), param());
                } catch (IOException e) {
                    // An IOException from param, e.g. while decrypting or writing the thumbnail,
                    // becomes an ordinary error and ends in fail like a network error.
                    return Observable.error(e);
                }
            }
        }).subscribeOn(QUEUE).subscribe(new XbaseSubscriber<OkJson<BaseResource>>() {
            // Answers go to the main thread the way the progress does, so they keep their order.
            @Override
            public void onNext(final OkJson<BaseResource> json) {
                super.onNext(json);
                AsyncExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel that lands after the answer arrived still wins: the task is
                        // neither marked done nor removed from BaseCache.
                        if (cancelled) {
                            return;
                        }
                        if (json.ok) {
                            state = STATE_DONE;
                            // Removed before the listener hears DONE, so a listener reading the
                            // cache no longer finds the task.
                            BaseCache.Instance.remove(UploadTask.this);
                            notifyListener();
                        } else {
                            // Refused by the server: state keeps whatever value progress last gave
                            // it, and only failed is set.
                            fail(json.reason);
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                AsyncExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            // With no server answer there is no reason, so the fixed code "0" is
                            // passed on for the log.
                            fail("0");
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the upload; the task reports nothing more.
     */
    public void cancel() {
        // Set before unsubscribing, so a progress call already running throws and any main-thread
        // runnable already posted returns early.
        cancelled = true;
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    private void fail(String reason) {
        // ErrorCodeMapper only shapes the log line; the reason itself is not kept on the task.
        Logger.warn(TAG, "upload " + id + " of " + path + " failed: " + ErrorCodeMapper.INSTANCE.map(reason));
        failed = true;
        notifyListener();
        // The task's listener is told first, then UploadManager, both with state unchanged.
        UploadManager.Instance.notifyChanged();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onUploadStateChanged(this, state);
        }
    }

    /**
     * What the server is sent: the file (a plain copy of an encrypted vault file), its size, a
     * video's first frame as its thumbnail, and the bytes sent as they go.
     */
    private UploadParam param() throws IOException {
        File source = new File(path);
        // Gallery files are sent as they are. A vault file is decrypted only when ImageCryptor
        // reports it encrypted, into cache file upload-<id>, overwriting a copy left by an earlier
        // start.
        if (!fromLocal && ImageCryptor.isEncrypted(path)) {
            source = new File(App.getInstance().getCacheDir(), "upload-" + id);
            try (InputStream in = ImageCryptor.openDecrypted(path)) {
                Files.copy(in, source.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        UploadParam param = new UploadParam();
        param.mBaseId = baseId;
        param.mPath = source.getPath();
        // The name always comes from the original path, never from the decrypted copy.
        param.mFileName = FileUtil.stripHiddenSuffix(new File(path).getName());
        param.mType = type;
        param.mDescription = description;
        param.mDuration = duration;
        if (type == AssetBean.TYPE_VIDEO) {
            Bitmap frame = null;
            try {
                // Read from the file actually sent, so an encrypted vault video is read from its
                // decrypted copy.
                frame = ThumbnailUtils.createVideoThumbnail(source.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (RuntimeException e) {
                Logger.warn(TAG, "no frame of " + path + ": " + e);
            }
            if (frame != null) {
                File thumb = new File(App.getInstance().getCacheDir(), "upload-" + id + ".jpg");
                try (OutputStream out = new FileOutputStream(thumb)) {
                    // Width and height come from this MINI_KIND frame, which is a reduced size
                    // rather than the video's own.
                    frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
                }
                param.mThumbPath = thumb.getPath();
                param.mWidth = frame.getWidth();
                param.mHeight = frame.getHeight();
            }
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is read, so no pixels are loaded; for a file that cannot be decoded
            // outWidth and outHeight come back as -1, which max turns into 0.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), bounds);
            param.mWidth = Math.max(0, bounds.outWidth);
            param.mHeight = Math.max(0, bounds.outHeight);
        }
        param.mProgressListener = new UploadParam.ProgressListener() {
            @Override
            public void onProgress(final long sent, final long total) throws IOException {
                if (cancelled) {
                    throw new IOException("upload cancelled");
                }
                AsyncExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the task is done, no late tick may set state back to UPLOADING.
                        if (cancelled || state == STATE_DONE) {
                            return;
                        }
                        state = STATE_UPLOADING;
                        // e.g. sent 2000000 of total 5000000 leaves uploadedBytes 2000000 and
                        // totalBytes 5000000, 40% for a listener showing the share.
                        uploadedBytes = sent;
                        totalBytes = total;
                        notifyListener();
                    }
                });
            }
        };
        return param;
    }
}
