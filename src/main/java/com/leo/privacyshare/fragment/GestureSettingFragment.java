/*
 * Reuses PasswdSettingFragment's twice-entered confirm and resetPassword flow with the gesture
 * pad; only the input type and the first tip differ.
 */
package com.leo.privacyshare.fragment;

import com.leo.basesecret.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.ui.activity.LockSettingActivity;

/**
 * Sets a new gesture pattern in the lock setting screen: drawn twice, then the screen closes.
 */
public class GestureSettingFragment extends PasswdSettingFragment {

    @Override
    protected int getInputType() {
        return LockManager.TYPE_GESTURE;
    }

    @Override
    protected int getTip() {
        // "New pattern" when a password already exists, "set pattern" for the first one.
        return ((LockSettingActivity) getActivity()).getPasswordSet() ? R.string.lock_new_pattern : R.string.lock_set_pattern;
    }
}
