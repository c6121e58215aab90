/*
 * Sets or resets the app lock, showing a password or a gesture setup fragment with a bottom switch
 * that swaps between them. lockType starts from LockManager and then tracks only this screen's
 * choice. The switch flips it and replaces the fragment, and nothing here writes it back.
 * passwordSet records whether any lock existed when the screen opened and decides how the title
 * bar looks. resetPassword clears the locked flag and finishes with RESULT_OK.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.fragment.GestureSettingFragment;
import com.leo.privacyshare.fragment.PasswdSettingFragment;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.widget.CommonTitleBar;

public class LockSettingActivity extends BaseFragmentActivity implements View.OnClickListener{
    private FragmentManager fragmentManager;
    private PasswdSettingFragment passwdFragment;
    private GestureSettingFragment gestureFragment;

    private CommonTitleBar titleBar;

    private boolean passwordSet;
    private TextView switchText;
    private View switchContent;
    /**
     * Defaults to gesture but is overwritten with the stored type in onCreate.
     */
    private int lockType = LockManager.TYPE_GESTURE;
    private ImageView resetIcon;
    private LockManager lockManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        setContentView(R.layout.activity_lock_setting);
        getIntent();
        // Any type other than TYPE_NONE counts as already set. The value is fixed for the life of
        // this activity and is what getPasswordSet returns.
        passwordSet = lockManager.getLockType() != LockManager.TYPE_NONE;
        titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        titleBar.setTitleColor(R.color.c1);
        titleBar.findViewById(R.id.bottom_line).setVisibility(View.GONE);
        if (passwordSet) {
            titleBar.setTitle(R.string.reset_passwd);
            titleBar.useWhiteBack();
        } else {
            // Raw display height in pixels. Above 900, e.g. 1920, the bar is INVISIBLE and keeps
            // its space; at 900 or less, e.g. 800, it is GONE.
            Display screen = getWindowManager().getDefaultDisplay();
            if(screen.getHeight() > 900) {
                titleBar.setVisibility(View.INVISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        }
        switchText = (TextView) findViewById(R.id.switch_bottom);
        switchContent = findViewById(R.id.switch_bottom_content);
        resetIcon = (ImageView) findViewById(R.id.iv_reset_icon);
        switchContent.setOnClickListener(this);
        // Both fragments are built once, so switching back and forth reuses the same instances.
        passwdFragment = new PasswdSettingFragment();
        gestureFragment = new GestureSettingFragment();
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        lockType = lockManager.getLockType();
        // The switch label and icon always offer the other type: while the password form shows,
        // the text reads switch_gesture.
        if(lockType == LockManager.TYPE_PASSWD) {
            transaction.replace(R.id.fragment_contain, passwdFragment);
            switchText.setText(getString(R.string.switch_gesture));
            resetIcon.setBackgroundResource(R.drawable.reset_pass_gesture);
        } else {
            transaction.replace(R.id.fragment_contain, gestureFragment);
            switchText.setText(getString(R.string.switch_passwd));
            resetIcon.setBackgroundResource(R.drawable.reset_pass_number);
        }
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.track("lock_setting_show");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception from restoring saved state is caught and dropped, leaving the screen as
        // onCreate built it.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The bottom switch is the only view registered with this listener in the class; other ids
        // fall through.
        switch (v.getId()) {
            case R.id.switch_bottom_content:
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if(lockType == LockManager.TYPE_PASSWD) {
                    transaction.replace(R.id.fragment_contain, gestureFragment);
                    lockType = LockManager.TYPE_GESTURE;
                    switchText.setText(getString(R.string.switch_passwd));
                    resetIcon.setBackgroundResource(R.drawable.reset_pass_number);
                } else {
                    transaction.replace(R.id.fragment_contain, passwdFragment);
                    lockType = LockManager.TYPE_PASSWD;
                    switchText.setText(getString(R.string.switch_gesture));
                    resetIcon.setBackgroundResource(R.drawable.reset_pass_gesture);
                }
                transaction.commit();
                break;
        }
    }

    public boolean getPasswordSet() {
        return passwordSet;
    }

    /**
     * The locked flag is cleared before the screen finishes with RESULT_OK.
     */
    public void resetPassword() {
        lockManager.setLocked(false);
        setResult(RESULT_OK);
        finish();
    }
}
