/*
 * Sends every entry to confirmNewSecret instead of verifying it. Once both entries match and
 * LockManager has stored the PIN, LockSettingActivity.resetPassword is called.
 * GestureSettingFragment inherits this and changes only the input type and the tip.
 */
package com.leo.privacyshare.fragment;

import com.leo.basesecret.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.ui.activity.LockSettingActivity;

/**
 * Sets a new PIN in the lock setting screen: entered twice, then the screen closes.
 */
public class PasswdSettingFragment extends LockFragment {

    @Override
    protected int getInputType() {
        return LockManager.TYPE_PASSWD;
    }

    @Override
    protected int getTip() {
        // getPasswordSet picks between the change-PIN tip and the first-PIN tip.
        return ((LockSettingActivity) getActivity()).getPasswordSet() ? R.string.lock_new_pin : R.string.lock_set_pin;
    }

    @Override
    protected void onInput(String secret) {
        confirmNewSecret(secret);
    }

    @Override
    protected void onLockSet() {
        ((LockSettingActivity) getActivity()).resetPassword();
    }
}
