/*
 * Shared steps for the viewer checks: unique names, a polling wait that drives the main looper,
 * sign-up, base creation, direct API uploads and files written to external storage. Asynchronous
 * callbacks write into lists that waitFor polls until they fill. Direct API calls block on
 * toBlocking().first(), so they return only after the first answer. Every step acts as the account
 * that signed up or logged in last, because XBaseHeader supplies that session's headers.
 */
package com.leo.privacyshare.base;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.param.UploadParam;
import com.leo.privacyshare.App;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the viewer tests: accounts, bases and files on the server stand-in, waiting. */
public final class ViewerKit {

    public static String unique(String prefix) {
        // Adding System.nanoTime keeps emails, base names and folders apart across checks in the
        // same JVM; for example "u" becomes "u" followed by the current nanosecond count.
        return prefix + System.nanoTime();
    }

    /**
     * The deadline is 30000 ms from the call. Each round checks the condition, asserts the
     * deadline has not passed, runs the main looper's pending work so posted callbacks land, and
     * sleeps 5 ms for background threads.
     */
    public static void waitFor(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!done.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // The timeout's AssertionError is an Error, not an Exception, so it passes through
            // unwrapped; only exceptions thrown by the condition or by the sleep are wrapped here.
            throw new AssertionError(e);
        }
    }

    public static void login(String email) {
        final List<Boolean> done = new ArrayList<>();
        // Signs up a new account with password "pw", which becomes the current session. The wait
        // ends on any answer, success or not.
        AccountManager.getInstance().signup(email, "pw", new AccountManager.AccountCallback() {
            @Override
            public void onAccountResult(int status, boolean ok, String code) {
                done.add(ok);
            }
        });
        waitFor(() -> !done.isEmpty());
    }

    /** A new account owning a new public base; returns the base. */
    public static MyBaseBean newBase() {
        // The fresh owner account is left signed in, so callers switch accounts with login or a
        // sign-in after this.
        login(unique("owner") + "@example.com");
        final List<MyBaseBean> made = new ArrayList<>();
        // The fourth argument true makes the base public, the same flag myBase(open) passes in the
        // tab checks.
        BaseCache.getInstance().createBase(unique("Base"), "", true, true, new BaseCache.CreateResultListener() {
            @Override
            public void onResult(boolean success, String message, MyBaseBean baseBean, Throwable error) {
                made.add(baseBean);
            }
        });
        waitFor(() -> !made.isEmpty());
        return made.get(0);
    }

    /** Loads the first page of a base's files into BaseCache, as the base screen does. */
    public static void loadFiles(String baseId) {
        final List<Object> loaded = new ArrayList<>();
        // Either callback ends the wait: the list receives the loaded file list or the failure
        // code.
        BaseCache.getInstance().loadBase(baseId, AccountManager.getInstance().getUserId(), true, "", new BaseCache.BaseLoadCallback() {
            public void onLoaded(MyBaseBean bean, List<BaseResource> list) { loaded.add(list); }
            public void onFailed(int code) { loaded.add(code); }
        });
        waitFor(() -> !loaded.isEmpty());
    }

    /** Holds the requests made from now on until the returned scheduler is triggered; undo with RxJavaHooks.reset(). */
    public static TestScheduler holdRequests() {
        final TestScheduler held = new TestScheduler();
        // Any later call to Schedulers.io() passes through this hook, which ignores the default
        // scheduler and returns the held one. Work sent there stays queued until the caller
        // triggers or advances the scheduler.
        RxJavaHooks.setOnIOScheduler(scheduler -> held);
        return held;
    }

    /** Uploads a file as the signed-in user; type 0 image, 1 video, 3 gif. */
    public static BaseResource upload(String baseId, File file, int type) {
        UploadParam param = new UploadParam();
        param.mBaseId = baseId;
        param.mPath = file.getPath();
        param.mType = type;
        param.mDescription = file.getName();
        // The size of 40 by 30 matches the images png() writes; a duration of 2000 is sent only
        // for type 1 and 0 for the others.
        param.mWidth = 40;
        param.mHeight = 30;
        param.mDuration = type == 1 ? 2000 : 0;
        // Blocks for the server's first answer and returns its data, the file record as stored.
        return XbaseRequestClient.Instance.getXBaseApiService()
                .uploadFile(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first().data;
    }

    /** A 40x30 PNG on external storage. */
    public static File png(String name) throws IOException {
        // Each file gets its own DCIM subfolder named from unique("p"), so repeated names such as
        // "a.png" never overwrite each other.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + unique("p") + "/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 makes no difference; try-with-resources
            // closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A file with the given bytes on external storage. */
    public static File file(String name, byte[] bytes) throws IOException {
        // Same layout as png(), with a unique "v" folder, writing the bytes exactly as given.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + unique("v") + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    public static App app() {
        return App.getInstance();
    }
}
