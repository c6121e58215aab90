/*
 * Stand-in for the maker's analytics and update SDK (not served here). There is no update server
 * to ask, so checkUpdate finds no newer version and says so.
 */
package com.leo.analytics;

import android.widget.Toast;

import com.leo.privacyshare.App;

public final class LeoAgent {

    private LeoAgent() {
    }

    public static void checkUpdate() {
        Toast.makeText(App.getInstance(), "You have the latest version", Toast.LENGTH_SHORT).show();
    }
}
