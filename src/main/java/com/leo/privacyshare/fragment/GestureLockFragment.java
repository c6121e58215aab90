/*
 * Selects the gesture pad for LockFragment's unlock flow, which checks each drawn pattern against
 * the stored lock.
 */
package com.leo.privacyshare.fragment;

import com.leo.privacyshare.manager.LockManager;

/**
 * Unlocks the lock screen with the gesture pattern.
 */
public class GestureLockFragment extends LockFragment {

    @Override
    protected int getInputType() {
        return LockManager.TYPE_GESTURE;
    }
}
