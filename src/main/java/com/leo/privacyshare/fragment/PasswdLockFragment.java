/*
 * Selects the PIN field for LockFragment's unlock flow, which ends in
 * LockScreenActivity.onUnlockSuccess.
 */
package com.leo.privacyshare.fragment;

import com.leo.privacyshare.manager.LockManager;

/**
 * Unlocks the lock screen with the PIN.
 */
public class PasswdLockFragment extends LockFragment {

    @Override
    protected int getInputType() {
        return LockManager.TYPE_PASSWD;
    }
}
