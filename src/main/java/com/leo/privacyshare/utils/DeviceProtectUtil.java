/*
 * Single enum instance wrapping DevicePolicyManager for this app's device-admin receiver: it
 * checks whether the admin is active, opens the system screen to add it, and removes it.
 * isAdminActive builds and stores the admin component that requestAdminPermission and removeAdmin
 * use, so it has to run before them. Static helpers decide from PrefsUtil whether to show the
 * protection tip again and show a success dialog.
 */
package com.leo.privacyshare.utils;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.ui.activity.TipActivity;
import com.leo.privacyshare.widget.dialog.TipDialog;

import java.util.Date;
import java.util.List;

public enum DeviceProtectUtil {

    Instance;

    /**
     * Receiver named as the admin component; both callbacks only call the base class.
     */
    public static class AdminReceiver extends DeviceAdminReceiver {

        @Override
        public void onEnabled(Context context, Intent intent) {
            super.onEnabled(context, intent);
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            super.onDisabled(context, intent);
        }
    }


    private ComponentName adminComponent;
    private DevicePolicyManager policyManager;

    DeviceProtectUtil() {
        // The policy manager is fetched once, from the application instance, when the enum
        // constant is first used.
        policyManager = (DevicePolicyManager) App.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public final boolean isAdminActive(Activity activity) {
        // Stored here for reuse by requestAdminPermission and removeAdmin.
        adminComponent = new ComponentName(activity, AdminReceiver.class);
        return policyManager.isAdminActive(adminComponent);
    }

    public final void requestAdminPermission(Activity activity, int code) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        final PackageManager pm = activity.getPackageManager();
        // Finds which activity handles the add-admin action; when none does, nothing is started.
        List<ResolveInfo> info = pm.queryIntentActivities(intent, 0);

        if (info != null && !info.isEmpty()) {
            try {
                ResolveInfo resolveInfo = info.get(0);

                Intent adminIntent = new Intent();
                // Targets the first resolved activity explicitly and passes the stored component
                // as the admin to add.
                adminIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                activity.startActivityForResult(adminIntent, code);

                // A tip activity starts right after the system screen; an exception from either
                // start is swallowed.
                activity.startActivity(new Intent(activity, TipActivity.class));
            } catch (Exception e) {

            }
        }
    }

    public final void removeAdmin() {
        policyManager.removeActiveAdmin(adminComponent);
    }

    public static boolean shouldShowProtectTip() {
        long now = new Date().getTime();
        int dayCount = PrefsUtil.getInt("show.protect.tip.count");
        // Casting to long before multiplying avoids int overflow: a count of 30 gives
        // 2,592,000,000 ms, past the int range. A count of 3 waits 259,200,000 ms; a count of 0 or
        // unset gives an interval of 0.
        long interval = (long) 86400000 * dayCount;
        long lastShowTipTime = PrefsUtil.getLong("last.show.protect.tip.time");
        long last = now - lastShowTipTime;
        // Strictly greater, so more than the interval must have passed since the stored time; an
        // unset time of 0 makes nearly any now pass.
        return last > interval;
    }

    public static void showSuccessDialog(Activity activity) {
        TipDialog tipDialog = new TipDialog(activity);
        tipDialog.setMainTextRes(R.string.device_manager_suc_dialog_title);
        tipDialog.setSubtitleRes(R.string.device_manager_suc_dialog_content);
        tipDialog.setRightButtonTextRes(R.string.sys_device_manager_button);
        tipDialog.show();
    }

}
