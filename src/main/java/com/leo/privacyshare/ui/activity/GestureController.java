/*
 * verify reads the lock manager from ManagerRegistry under "mgr_lock". When no lock is set or the
 * app is unlocked, it calls the callback synchronously. Otherwise it attaches a view-less
 * ResultFragment to the activity and starts LockScreenActivity from that fragment. The fragment
 * later passes the result to the callback and then removes itself. The callback fires once in
 * either path.
 */
package com.leo.privacyshare.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;

/**
 * Checks the app lock before a private view: when a lock is set and the app is locked, it shows
 * the lock screen and reports its answer; otherwise it reports success at once.
 */
public class GestureController {

    private static final GestureController instance = new GestureController();

    public static GestureController getInstance() {
        return instance;
    }

    public void verify(Activity activity, GestureAuthFinishCallback callback) {
        LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        int type = lockManager.getLockType();
        // For example, a lock type other than TYPE_NONE with isLocked() false still succeeds at
        // once, with that type reported.
        if (type == LockManager.TYPE_NONE || !lockManager.isLocked()) {
            callback.onFinish(type, true);
            return;
        }
        ResultFragment fragment = new ResultFragment();
        fragment.type = type;
        // The fields are set directly before the fragment is added. The null check in
        // onActivityResult covers a fragment that lacks them.
        fragment.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, "gesture_verify").commitNow();
        // Request code 1 is not checked in onActivityResult, so any result that reaches this
        // fragment counts.
        fragment.startActivityForResult(new Intent(activity, LockScreenActivity.class), 1);
    }

    /** A view-less fragment that receives the lock screen's result for the callback. */
    public static class ResultFragment extends Fragment {
        int type;
        GestureAuthFinishCallback callback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (callback != null) {
                // Only RESULT_OK counts as passing. A cancel or back press reports false.
                callback.onFinish(type, resultCode == Activity.RESULT_OK);
            }
            // commitAllowingStateLoss lets the removal go through even if the activity's state has
            // already been saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
