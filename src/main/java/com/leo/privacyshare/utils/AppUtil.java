/*
 * Static helpers: package and version queries through PackageManager, dp and media-view sizing,
 * manifest meta-data lookup, Google Play services checks and prompts, a launcher shortcut
 * broadcast, text sharing, avatar image options, status bar height and the current process name.
 * Most lookups catch failures and return a fallback (false, 0, "", null, -1 or a fixed package
 * name) instead of throwing; getMtjKey throws when its key is absent. showGooglePlayUpdateDialog
 * records each prompt it shows in PrefsUtil.
 */
package com.leo.privacyshare.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.leo.imageloader.AppSettings;
import com.leo.imageloader.assist.FadeTransition;
import com.leo.basesecret.R;
import com.leo.privacyshare.App;

import java.util.Date;
import java.util.List;

public final class AppUtil {

    public static boolean debugEnabled = false;
    private static final String TAG = AppUtil.class.getSimpleName();

    private AppUtil() {
    }

    public static boolean isPackageInstalled(Context context, String pkgName) {
        try {
            // Only whether the lookup throws matters; the returned info is discarded.
            context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        // Stays 0 when the package info cannot be read.
        int version = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }


    public static int getPackageVersionCode(Context context, String pkgName) {
        int version = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            version = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // "" is returned only when the lookup throws; a package with no version name yields
            // null.
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Converts dp to real pixels, according to the screen density.
     *
     * @param dp A number of density-independent pixels.
     * @return The equivalent number of real pixels.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 =
        // 5.0, so 5 px rather than 4.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Gives an ad's media view at least the height of an ad picture (1.91:1) across the
     * container's inner width.
     */
    public static void setMediaViewSize(Activity activity, View mediaView, ViewGroup container) {
        int width = activity.getResources().getDisplayMetrics().widthPixels - container.getPaddingLeft() - container.getPaddingRight();
        // Example: a 1080 px wide screen with 20 px padding each side leaves 1040, and 1040 / 1.91
        // ≈ 544.5, truncated to 544 px; as only a minimum is set, the view can still grow taller.
        mediaView.setMinimumHeight((int) (width / 1.91f));
    }

    public static String getMtjKey(Context context) {
        // A missing MTJ_APP_KEY and unreadable meta-data both come back as null and end in the
        // exception below.
        String key = getMetaDataString(context, "MTJ_APP_KEY");
        if (key != null) {
            return key;
        } else {
            throw new NullPointerException("mtj key is null");
        }
    }

    public static boolean isDefaultChannel(Context context) {
        String channelCode = context.getString(R.string.channel_code);
        // Putting the constant first makes the result false, not an exception, for a null string.
        return "S1G2X1000001".equals(channelCode);
    }

    private static String getMetaDataString(Context context, String itemKey) {
        String value = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // info.metaData is null when the manifest declares no meta-data; the exception that
            // follows is caught and turned into null.
            value = info.metaData.getString(itemKey);
            Logger.log(TAG, "value = " + value);
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }

        return value;
    }

    public static int checkGooglePlayServices(Activity activity, int code) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // The dialog opens only for errors the user can resolve; the raw result code is returned
        // either way, ConnectionResult.SUCCESS when services are ready.
        if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, code).show();
        }

        return resultCode;
    }

    /**
     * Avatar options: a separate loading image, the default avatar on error or empty, no memory
     * cache, disk cache on, a 500 ms fade and RGB_565 pixels.
     */
    public static AppSettings createAvatarOptions() {
        return new AppSettings.Builder()
                .setLoadingRes(R.drawable.tou_loading)
                .setErrorRes(R.drawable.default_avatar)
                .setEmptyRes(R.drawable.default_avatar)
                .setCenterCrop(true)
                .setSkipMemoryCache(true)
                .setTransformation(new FadeTransition(500))
                .setDiskCache(true)
                .setPixelFormat(Bitmap.Config.RGB_565)
                .build();
    }


    public static int getStatusBarHeight() {
        int statusBarHeight = -1;
        try {
            // Reads the platform's status_bar_height dimension id by reflection and resolves it to
            // pixels; any failure on the way leaves -1.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusBarHeight = App.getInstance().getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public static void createDesktopShortcut(Context context) {
        Intent intent = new Intent();
        // The shortcut opens the class of the given context, so the caller's class decides what
        // the icon launches.
        intent.setClass(context, context.getClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        // 是否允许重复创建
        addShortcutIntent.putExtra("duplicate", false);
        // 设置名字
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        // 设置图标
        addShortcutIntent.putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
        // 设置意图。点击图标打开当前应用
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // 发送广播
        context.sendBroadcast(addShortcutIntent);
    }

    public static void shareText(Activity activity, String text, int code) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser starts for a result under code, which the activity receives in
        // onActivityResult.
        Intent chooser = Intent.createChooser(intent, "Share with");
        activity.startActivityForResult(chooser, code);
    }

    public static String getCurrentProcessName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Finds this process's pid among the running app processes; a null list, no match or
            // any exception all fall through to the fixed name below.
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();
            if (runningAppProcessInfoList != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                    if (processInfo != null && processInfo.pid == android.os.Process.myPid()) {
                        return processInfo.processName;
                    }
                }
            }
        } catch (Exception e) {
        }

        return "com.leo.basesecret";
    }


    public static void showGooglePlayUpdateDialog(Activity activity, int code) {
        // Any status other than SUCCESS opens the dialog here, unlike checkGooglePlayServices, and
        // the check runs against the application context.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.getInstance());
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, status, code).show();
            // Stores when the prompt was shown and adds one to a counter that reads 0 when never
            // set.
            PrefsUtil.putLong("show.update.google.time", new Date().getTime());
            PrefsUtil.putInt("show.google.count", PrefsUtil.getInt("show.google.count") + 1);
        }
    }
}
