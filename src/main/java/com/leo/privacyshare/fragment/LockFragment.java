/*
 * Inflates one layout holding both a PIN field and a gesture pad, and shows only the one that
 * matches getInputType. The OK button and a finished pattern both lead to onInput. Subclasses
 * either keep its default check against LockManager or replace it with confirmNewSecret to set a
 * lock. The setting state lives in firstSecret, so both entries must reach the same fragment
 * instance; onUnlocked and onLockSet decide what follows.
 */
package com.leo.privacyshare.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.widget.GestureView;

/**
 * Base of the lock fragments: shows a PIN field or the gesture pad, hands each entry to
 * onInput, which by default checks it against the stored lock and calls onUnlocked on a match.
 * Setting fragments take each new secret twice through confirmNewSecret.
 */
public abstract class LockFragment extends Fragment implements View.OnClickListener, GestureView.OnPatternListener {

    /**
     * Checked only on the first entry of a new secret; the second entry just has to equal the
     * first. For example, a 3-character secret shows lock_too_short and nothing is kept.
     */
    private static final int MIN_LENGTH = 4;

    protected LockManager lockManager;
    protected TextView tipText;
    private EditText pinEdit;
    /**
     * Null until a valid first entry, and reset after every second entry, matched or not, so a
     * mismatch restarts from the first entry.
     */
    private String firstSecret;

    /** LockManager.TYPE_PASSWD for the PIN field, TYPE_GESTURE for the gesture pad. */
    protected abstract int getInputType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched before getInputType and getTip are called below, because LockScreenFragment's
        // getInputType reads lockManager.
        lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        View view = inflater.inflate(R.layout.fragment_lock, container, false);
        tipText = (TextView) view.findViewById(R.id.lock_tip);
        pinEdit = (EditText) view.findViewById(R.id.et_pin);
        GestureView gestureView = (GestureView) view.findViewById(R.id.gesture_view);
        gestureView.setOnPatternListener(this);
        view.findViewById(R.id.btn_pin_ok).setOnClickListener(this);
        // Any type other than TYPE_GESTURE shows the PIN field.
        boolean gesture = getInputType() == LockManager.TYPE_GESTURE;
        view.findViewById(R.id.pin_layout).setVisibility(gesture ? View.GONE : View.VISIBLE);
        gestureView.setVisibility(gesture ? View.VISIBLE : View.GONE);
        tipText.setText(getTip());
        return view;
    }

    /** The first tip shown. */
    protected int getTip() {
        return getInputType() == LockManager.TYPE_GESTURE ? R.string.lock_draw_pattern : R.string.lock_enter_pin;
    }

    @Override
    public void onClick(View v) {
        String pin = pinEdit.getText().toString();
        // Cleared before checking, so the entered PIN never stays in the field, whatever the
        // result.
        pinEdit.setText("");
        onInput(pin);
    }

    @Override
    public void onPatternEntered(String pattern) {
        onInput(pattern);
    }

    protected void onInput(String secret) {
        // A wrong entry only changes the tip; nothing counts failed attempts.
        if (lockManager.verify(secret)) {
            onUnlocked();
        } else {
            tipText.setText(getInputType() == LockManager.TYPE_GESTURE ? R.string.lock_wrong_pattern : R.string.lock_wrong_pin);
        }
    }

    /** The lock screen activity closes as unlocked. */
    protected void onUnlocked() {
        ((LockScreenActivity) getActivity()).onUnlockSuccess();
    }

    /**
     * Takes a new secret twice; when both match, stores it as the lock and calls onLockSet.
     */
    protected void confirmNewSecret(String secret) {
        if (firstSecret == null) {
            if (secret.length() < MIN_LENGTH) {
                tipText.setText(R.string.lock_too_short);
                return;
            }
            firstSecret = secret;
            tipText.setText(R.string.lock_enter_again);
        } else if (firstSecret.equals(secret)) {
            // Cleared before storing, so the next entry starts a new round.
            firstSecret = null;
            // Stored under this fragment's input type, so a gesture setting fragment stores a
            // pattern lock.
            lockManager.setPassword(getInputType(), secret);
            onLockSet();
        } else {
            // A mismatch also drops the first entry, so the user starts over.
            firstSecret = null;
            tipText.setText(R.string.lock_not_match);
        }
    }

    /** Called once a new lock is stored. */
    protected void onLockSet() {
    }
}
