/*
 * Application subclass that sets up the whole process and tracks activity lifecycles. In the main
 * process, onCreate registers LifecycleCallbacks, starts DaemonService and initializes analytics,
 * login, two image loaders, accounts, ads, Firebase and the network client. LifecycleCallbacks
 * maintains startedActivityCount and changingConfigurations. These decide the foreground and
 * background transitions, when the app locks through LockManager, and when notifications are
 * cancelled. A weak list of live activities lets finishAllActivities close them all.
 */
package com.leo.privacyshare;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.firebase.database.FirebaseDatabase;
import com.leo.basesecret.R;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.config.ImageLoaderConfigBuilder;
import com.leo.imageloader.hook.ImageLoaderHook;
import com.leo.imageloader.setup.ImageLoaderInit;
import com.leo.network.XbaseRequestClient;
import com.leo.platformlib.LeoAdPlatform;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.broadcast.BroadcastManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.manager.mapper.ErrorCodeMapper;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.PrefsUtil;
import com.leomaster.mega.LoginSdk;
import com.leo.daemon.services.DaemonService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class App extends MultiDexApplication {

    /**
     * Assigned at the start of onCreate in every process; null before then.
     */
    private static App instance;
    /** The display's width in pixels, set at start. */
    public static int screenWidth;
    private static final String logTag = App.class.getSimpleName();

    /**
     * Activities started but not yet stopped; 0 means none is visible, which hasStartedActivities
     * reports.
     */
    private int startedActivityCount = 0;
    /**
     * Weak references, so destroyed activities are not kept alive; cleared entries are removed
     * lazily. The list stays null outside the main process because onCreate returns before
     * creating it.
     */
    private List<WeakReference<Activity>> activities;
    private ActivityListener listener;
    private long lastResumeTime;
    /**
     * Fetched in onCreate; onActivityStopped calls it whenever the last activity stops, so it must
     * be set before then.
     */
    private LockManager lockManager;
    /**
     * Taken from the activity that stopped last. It is true for a rotation-style restart, so the
     * following start is not reported as a return to the foreground.
     */
    private boolean changingConfigurations = false;
    /**
     * Class name of the most recently resumed activity; empty until the first resume.
     */
    private String lastActivityName = "";
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private boolean pending = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Other processes of the app also run onCreate. They keep only instance and screenWidth:
        // no callbacks, no list and no service start.
        String currProcName = AppUtil.getCurrentProcessName(this);
        if (!currProcName.equals("com.leo.basesecret")) {
            return;
        }

        // Created before the callbacks are registered, because onActivityCreated adds to it right
        // away.
        activities = new ArrayList<>();

        lifecycleCallbacks = new LifecycleCallbacks();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        BroadcastManager.init();
        startService(new Intent(this, DaemonService.class));
        Analytics.init(getApplicationContext());

        String loginKey = getString(R.string.login_sdk_key);
        LoginSdk.init(getApplicationContext(), loginKey, 0);

        // 初始化 ImageLoader
        com.leo.imageloader.AppSettings settings = new com.leo.imageloader.AppSettings.Builder().setDiskCache(true).build();
        ImageLoaderConfigBuilder builder = new ImageLoaderConfigBuilder(this);
        // Both loaders share one cache executor but use different task executors, primary here and
        // secondary below.
        builder.taskExecutor(AsyncExecutor.getPrimaryExecutor());
        builder.cacheExecutor(AsyncExecutor.getCacheExecutor());
        builder.threadPoolSize(3);
        builder.threadPriority(5);
        builder.memoryCachePercentage(20);
        builder.defaultDisplayOptions(settings);
        // 100 * 1024 * 1024 = 104,857,600 bytes, or 100 MiB of disk cache per loader.
        builder.diskCacheSize(100 * 1024 * 1024);
        builder.denyCacheMultipleSizes();
        builder.hook(new ImageLoaderHook());

        ImageLoader.getInstance().init(builder.build());

        ImageLoaderInit.setup();

        ImageLoaderConfigBuilder builder2 = new ImageLoaderConfigBuilder(this);
        builder2.taskExecutor(AsyncExecutor.getSecondaryExecutor());
        builder2.cacheExecutor(AsyncExecutor.getCacheExecutor());
        builder2.threadPoolSize(3);
        builder2.threadPriority(5);
        builder2.memoryCachePercentage(20);
        builder2.defaultDisplayOptions(settings);
        builder2.diskCacheSize(100 * 1024 * 1024);
        builder2.denyCacheMultipleSizes();
        builder2.hook(new ImageLoaderHook());

        ImageLoader.getSecondaryInstance().init(builder2.build());

        lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");

        // load() runs before isLoggedIn, so the check sees the loaded account state.
        AccountManager.getInstance().load();

        if (AccountManager.getInstance().isLoggedIn()) {
            BaseCache.Instance.refresh();
        } else {
            ErrorCodeMapper.INSTANCE.init();
        }

        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // Passes a single entry under the "admob" key, which is the key PlatformInitTask looks up.
        LeoAdPlatform.init(this, java.util.Collections.singletonMap("admob", getString(R.string.admob_app_id)));

        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String oldPath = sdPath + File.separator + "SecretSpace";
        String newPath = sdPath + File.separator + "xBase";
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // Moves the old SecretSpace folder to xBase by renaming it, but only when the old path is
        // a directory and xBase does not yet exist, so existing xBase data is never replaced. If
        // renameTo fails, the old folder stays and the check runs again on the next launch.
        if (oldFile.exists() && oldFile.isDirectory()) {
            if (!newFile.exists()) {
                oldFile.renameTo(newFile);
            }
        }

        // Disk persistence has to be enabled before any other FirebaseDatabase use, which is why
        // this runs during startup.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        // Debug mode follows the default channel; request logging is always off.
        XbaseRequestClient.Instance.setDebug(AppUtil.isDefaultChannel(this));
        XbaseRequestClient.Instance.setLogging(false);

        final int INVALID_VALUE = 0;
        int versionCode = PrefsUtil.getInt("install.version.code");
        // A stored 0 is treated as no value. Only a launch that reads 0 saves the current version
        // code, so later launches, including those after upgrades, keep the first recorded one.
        if (versionCode == INVALID_VALUE) {
            PrefsUtil.putInt("install.version.code", AppUtil.getVersionCode(this));
        }
    }

    @Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated processes, so this cleanup does not run
        // on real devices.
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        BroadcastManager.release();
    }

    public static App getInstance() {
        return instance;
    }

    public final void setListener(ActivityListener listener) {
        this.listener = listener;
    }

    public final String getLastActivityName() {
        return lastActivityName;
    }

    /**
     * Runs on the main thread for every activity and keeps the started count, the configuration
     * flag and the weak list up to date.
     */
    private final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            onActivityAttached(activity);
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // Foreground is reported only when the count moves from 0 to 1 and the previous stop
            // was not a configuration change. During a rotation, the stop takes the count 1→0 with
            // the flag true, so nothing locks. The restart then finds the flag still true, so no
            // foreground event fires either.
            if (startedActivityCount == 0 && !changingConfigurations && listener != null) {
                listener.onForeground();
            }
            ++startedActivityCount;
            Logger.info("test_state_change", "[onActivityStarted] activities = " + startedActivityCount);
            // Cleared after each start so that the next stop decides the flag afresh.
            changingConfigurations = false;
            // Runs on every 0→1 start, including restarts after a configuration change, because
            // this check ignores the flag.
            if (startedActivityCount == 1) {
                cancelNotifications();
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            lastActivityName = activity.getClass().getName();
            Logger.debug(logTag, "lastActivityName = " + lastActivityName);
            Logger.debug(logTag, "onActivityResumed = " + activity.getClass().getName());

            lastResumeTime = System.currentTimeMillis();
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            --startedActivityCount;
            changingConfigurations = activity.isChangingConfigurations();
            // Locks and reports background only when the last activity stops for a reason other
            // than a configuration change. The lock is set even if no listener is registered.
            if (startedActivityCount == 0 && !changingConfigurations) {
                lockManager.setLocked(true);
                if (listener != null) {
                    listener.onBackground();
                }
            }
            Logger.info("test_state_change", "[onActivityStopped] activities = " + startedActivityCount);
            Logger.debug(logTag, "onActivityStopped = " + activity.getClass().getName());
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public final void onActivityDestroyed(Activity activity) {
            onActivityDetached(activity);
        }
    }

    /**
     * Adds the activity at most once. The scan removes cleared references it passes and returns as
     * soon as it finds a match, leaving the rest of the list unpruned. Synchronized with the other
     * list methods because finishAllActivities may run on another thread.
     */
    public synchronized final void onActivityAttached(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity obj = iterator.next().get();
            if (obj != null && obj == activity) {
                return;
            } else if (obj == null) {
                iterator.remove();
            }
        }

        activities.add(new WeakReference<>(activity));
    }

    /**
     * Drops every entry for this activity along with any cleared references; an activity not in
     * the list changes nothing.
     */
    public synchronized final void onActivityDetached(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity obj = iterator.next().get();
            if (obj == null || obj == activity) {
                iterator.remove();
            }
        }
    }

    /**
     * Finishes every live activity and empties the list. finish() only schedules destruction, so
     * the later onActivityDetached calls find nothing left to remove.
     */
    public synchronized final void finishAllActivities() {
        if (activities != null) {
            Iterator<WeakReference<Activity>> iterator = activities.iterator();
            while (iterator.hasNext()) {
                Activity obj = iterator.next().get();
                if (obj != null) {
                    obj.finish();
                }
                iterator.remove();
            }
        }
    }

    public final boolean hasStartedActivities() {
        return startedActivityCount > 0;
    }

    public final void cancelNotifications() {
        // AppSettings here is this package's class, not the fully qualified imageloader one used
        // in onCreate. A null id array means there is nothing to cancel.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int[] ids = AppSettings.getInstance().getNotificationIds();
        if (ids != null) {
            for (int id : ids) {
                manager.cancel(id);
            }
        }
    }

    /**
     * Only one listener is kept: setListener replaces it, and null silences the callbacks.
     * Rotations do not trigger them.
     */
    public interface ActivityListener {
        void onForeground();

        void onBackground();
    }

}
