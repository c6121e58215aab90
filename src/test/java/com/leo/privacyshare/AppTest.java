/*
 * Robolectric tests of app start-up. The launcher resolves to HomeActivity, which opens on the
 * vault tab and whose start launches the daemon service. An intent extra can pick another tab, and
 * the install-referrer receiver stores one value from the referrer.
 */
package com.leo.privacyshare;

import android.app.Activity;
import android.content.Intent;

import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherStartsHomeActivity() {
        App app = App.getInstance();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        assertEquals(HomeActivity.class.getName(), launcher);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(home.getNavigationBar());
        // With no choose_tab extra, the screen opens on TAB_VAULT.
        assertEquals(HomeActivity.TAB_VAULT, home.getCurrentTab());
        // The app starts its keep-alive daemon when it starts.
        Intent started = shadowOf(app).getNextStartedService();
        // getNextStartedService hands back the first service start recorded on the application, so
        // the daemon must be the first service started.
        assertEquals("com.leo.daemon.services.DaemonService", started.getComponent().getClassName());
    }

    @Test
    public void chooseTabPicksTheTab() {
        Intent intent = new Intent(App.getInstance(), HomeActivity.class).putExtra("choose_tab", HomeActivity.TAB_MYBASE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertEquals(HomeActivity.TAB_MYBASE, home.getCurrentTab());
    }

    @Test
    public void installReferrerIsStored() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=play&utm_medium=web_pz");
        new GooglePlayReceiver().onReceive(App.getInstance(), intent);
        // Of the referrer query, only the utm_medium value is expected, stored under the referrer
        // key.
        assertEquals("web_pz", PrefsUtil.getString("referrer"));
    }
}
