/*
 * Uses whichever lock type LockManager has stored, so one fragment shows either a PIN field or a
 * gesture pad. On a match it posts a CounterHolder and leaves LockScreenActivity alone.
 */
package com.leo.privacyshare.fragment;

import com.leo.bus.RxBus;
import com.leo.bus.model.CounterHolder;

/**
 * Unlocks in place inside a screen (the private album, the private bases) with the stored PIN or
 * pattern, then posts a CounterHolder on RxBus for the host to lift its lock.
 */
public class LockScreenFragment extends LockFragment {

    @Override
    protected int getInputType() {
        // Relies on lockManager, which LockFragment.onCreateView sets before asking for the input
        // type.
        return lockManager.getLockType();
    }

    @Override
    protected void onUnlocked() {
        RxBus.getInstance().post(new CounterHolder());
    }
}
