/*
 * Holds process-wide executors that are created once at class load and never shut down, plus a
 * handler bound to the main looper. PRIMARY and SECONDARY each run at most three tasks at a time.
 * CACHE runs its tasks one by one in the order they were submitted, and BACKGROUND adds threads as
 * needed.
 */
package com.leo.privacyshare;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's thread pools: two for the image loaders, one for cached images and one for
 * background work; runOnUiThread and postDelayed run on the main thread.
 */
public final class AsyncExecutor {

    private static final ExecutorService PRIMARY = Executors.newFixedThreadPool(3);
    private static final ExecutorService SECONDARY = Executors.newFixedThreadPool(3);
    private static final ExecutorService CACHE = Executors.newSingleThreadExecutor();
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AsyncExecutor() {
    }

    public static ExecutorService getPrimaryExecutor() {
        return PRIMARY;
    }

    public static ExecutorService getSecondaryExecutor() {
        return SECONDARY;
    }

    public static ExecutorService getCacheExecutor() {
        return CACHE;
    }

    public static void runInBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // Always posts, even when called on the main thread; the delay counts from the moment of
        // the call.
        MAIN.postDelayed(runnable, delayMillis);
    }
}
