/*
 * The same no-title setup as BaseActivity, on a FragmentActivity so that subclasses can use the
 * support fragment manager.
 */
package com.leo.privacyshare.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * Base of the app's screens that hold support fragments: they draw their own title bars.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate because features can't be requested once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
