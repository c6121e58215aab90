/*
 * Always sets a gesture lock through LockFragment's confirmNewSecret and never verifies. The
 * CounterHolder is posted only after both drawings match and LockManager has stored the pattern; a
 * short or unmatched drawing only changes the tip.
 */
package com.leo.privacyshare.fragment;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.CounterHolder;
import com.leo.privacyshare.manager.LockManager;

/**
 * Sets the first lock in place inside a screen: a gesture pattern drawn twice, then posts a
 * CounterHolder on RxBus for the host to lift its lock.
 */
public class LockSettingFragment extends LockFragment {

    @Override
    protected int getInputType() {
        return LockManager.TYPE_GESTURE;
    }

    @Override
    protected int getTip() {
        return R.string.lock_set_pattern;
    }

    @Override
    protected void onInput(String secret) {
        confirmNewSecret(secret);
    }

    @Override
    protected void onLockSet() {
        RxBus.getInstance().post(new CounterHolder());
    }
}
