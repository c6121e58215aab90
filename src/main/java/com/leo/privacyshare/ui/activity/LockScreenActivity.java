/*
 * Shows the unlock screen, hosting a password or a gesture fragment according to the lock type
 * held by the LockManager registered as "mgr_lock". onUnlockSuccess clears the locked flag and,
 * 100 ms later, sets RESULT_OK and finishes. A caller that started this screen for a result thus
 * learns of the unlock.
 */
package com.leo.privacyshare.ui.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.leo.basesecret.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.fragment.GestureLockFragment;
import com.leo.privacyshare.fragment.LockFragment;
import com.leo.privacyshare.fragment.PasswdLockFragment;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CommonTitleBar;

public class LockScreenActivity extends BaseFragmentActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;

    private LockManager lockManager;
    private LockFragment fragment;

    private CommonTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp is taken before setContentView, so the log line reports how long layout
        // inflation and the manager lookup took.
        long start = SystemClock.elapsedRealtime();
        setContentView(R.layout.activity_lock_layout);
        lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        Logger.info("LockScreenActivity", "TsCost, onCreate..." + (SystemClock.elapsedRealtime()-start));
        rootLayout = (RelativeLayout) findViewById(R.id.activity_lock_layout);
        titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        titleBar.findViewById(R.id.bottom_line).setVisibility(View.GONE);
        titleBar.setTitle("");
        titleBar.useWhiteBack();
        // Any type other than TYPE_PASSWD, including no lock, gets the gesture fragment.
        if(lockManager.getLockType() == LockManager.TYPE_PASSWD) {
            fragment = new PasswdLockFragment();
        } else {
            fragment = new GestureLockFragment();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_contain, fragment);
        transaction.commit();
    }

    public void onUnlockSuccess() {
        lockManager.setLocked(false);
        // The locked flag is cleared at once; the result and finish are posted on the root view
        // 100 ms later.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracked on every resume, so each return to this screen counts again.
        Analytics.track("lock_screen_show");
    }
}
