/*
 * Opens each popup on a bare Activity, using its decor view as the anchor, and finds the popup's
 * window through the shadow window manager. Listeners append to a shared list, and each test
 * asserts both the values reported and their order. The admin test stubs package resolution for
 * the add-device-admin intent, then follows the two activities that DeviceProtectUtil starts and
 * launches the tip screen to check it.
 */
package com.leo.privacyshare.widget;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.ui.activity.TipActivity;
import com.leo.privacyshare.utils.DeviceProtectUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The popups report the action or row tapped, and the device-admin prompt opens the system screen
 * with the tip over it.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    private Activity host;
    private View anchor;
    private final List<Object> taps = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The decor view is used because it is attached to a window, which popups need for an
        // anchor.
        anchor = host.getWindow().getDecorView();
    }

    /** The window shown last: the popup just opened. */
    private View top() {
        // The shadow lists added views in order, so the last one is the most recent popup only
        // while nothing else has been added after it.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews();
        return views.get(views.size() - 1);
    }

    private void tap(int id) {
        top().findViewById(id).performClick();
    }

    @Test
    public void addFileMenuReportsActionsAndCloses() {
        AddFileMenu menu = new AddFileMenu();
        menu.setListener(new AddFileMenu.AddFileMenuListener() {
            public void onDisplay() { taps.add("shown"); }
            public void onDismiss() { taps.add("closed"); }
            public void firstItemAction() { taps.add(1); }
            public void secondItemAction() { taps.add(2); }
            public void thirdItemAction() { taps.add(3); }
        });
        View plus = new View(host);
        plus.setRotation(135);
        menu.show(host, anchor, plus, -1, 130);
        tap(R.id.hide_vid);
        menu.show(host, anchor, plus, -1, 130);
        menu.showNewFolder();
        tap(R.id.new_folder);
        // Each tap reports "closed" before the action number, so the menu is dismissed before the
        // action callback runs.
        assertEquals(Arrays.asList("shown", "closed", 2, "shown", "closed", 3), taps);
    }

    @Test
    public void moveToAndShareMenusReportChoices() {
        MoveToPopup move = new MoveToPopup(anchor);
        // The album type set here is the value onAlbumSelected hands back, which is why 17 appears
        // first in taps.
        move.setAlbumType(17);
        move.setListener(new MoveToPopup.MoveToListener() {
            public void onAlbumSelected(int attr) { taps.add(attr); }
            public void onSystemGallerySelected() { taps.add("gallery"); }
        });
        move.show();
        assertEquals(host.getString(R.string.base_album), ((TextView) top().findViewById(R.id.ablum)).getText());
        tap(R.id.ablum);
        tap(R.id.system_gallery);

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // The package is installed before ShareMenu is constructed.
        shadowOf(host.getPackageManager()).installPackage(whatsapp);
        ShareMenu share = new ShareMenu(anchor);
        share.setListener(new ShareMenu.ShareListener() {
            public void onFacebookShare() { taps.add("facebook"); }
            public void onWhatsappShare() { taps.add("whatsapp"); }
            public void onMoreShare() { taps.add("more"); }
        });
        share.show();
        tap(R.id.share_facebook);
        tap(R.id.share_whatapp);
        tap(R.id.share_more);
        assertEquals(Arrays.asList(17, "gallery", "facebook", "whatsapp", "more"), taps);
    }

    @Test
    public void pickerPopupsReportTheTappedRow() {
        AgePopup age = new AgePopup(anchor);
        age.setSelectListener(taps::add);
        // The row tapped reports 3, and the popup marks that row as selected.
        age.showAtIndex(1);
        tap(R.id.thr_age);
        assertTrue(top().findViewById(R.id.thr_age).isSelected());

        // One shared listener records the adapter item at the tapped position. The lists therefore
        // report their labels, and MorePopup reports its MenuItem object.
        AdapterView.OnItemClickListener rows = (parent, view, position, id) -> taps.add(parent.getItemAtPosition(position));
        MenuListPopup menu = new MenuListPopup(anchor, Arrays.asList("Edit", "Delete"));
        menu.setTitle("Base");
        menu.setItemClickListener(rows);
        menu.show();
        ListView list = (ListView) top().findViewById(R.id.menu_list);
        // Position 1 of the two labels is "Delete".
        list.performItemClick(null, 1, 1);

        ListPopup dropDown = new ListPopup(anchor, Arrays.asList("Open", "Private"));
        dropDown.setItemClickListener(rows);
        dropDown.showAsDropDown(200);
        ((ListView) top().findViewById(R.id.menu_list)).performItemClick(null, 0, 0);

        MorePopup more = new MorePopup(anchor, host);
        MorePopup.MenuItem quit = new MorePopup.MenuItem();
        quit.label = "Quit";
        quit.iconResId = R.drawable.icon_quit_base;
        // MorePopup takes its item listener together with the items, not through a separate
        // setter.
        more.setItems(Arrays.asList(quit), rows);
        more.show();
        ((AdapterView<?>) top().findViewById(R.id.grid_menu)).performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(3, "Delete", "Open", quit), taps);
    }

    @Test
    public void moreMenuShowsOnlyRowsItWasGiven() {
        // Only the report label is given, and the three other listeners are null.
        MoreMenuPopup menu = new MoreMenuPopup(anchor, Arrays.asList(host.getString(R.string.report)),
                v -> taps.add("report"), null, null, null);
        menu.show();
        assertEquals(View.VISIBLE, top().findViewById(R.id.report_layout).getVisibility());
        // Rows the menu was not given are hidden, so only report can be tapped.
        assertEquals(View.GONE, top().findViewById(R.id.delete_layout).getVisibility());
        tap(R.id.report);
        assertEquals(Arrays.asList("report"), taps);
    }

    @Test
    public void adminRequestOpensSystemScreenWithTipOverIt() {
        Intent add = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ResolveInfo system = new ResolveInfo();
        system.activityInfo = new ActivityInfo();
        system.activityInfo.packageName = "com.android.settings";
        system.activityInfo.name = "com.android.settings.DeviceAdminAdd";
        // Without this stub the intent would resolve to nothing; the component names asserted
        // below come from this ResolveInfo.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(add, system);

        DeviceProtectUtil.Instance.isAdminActive(host);
        DeviceProtectUtil.Instance.requestAdminPermission(host, 7);
        // Robolectric hands back the screen started last first: the tip, over the admin screen.
        ShadowActivity shadow = shadowOf(host);
        Intent tip = shadow.getNextStartedActivityForResult().intent;
        assertEquals(TipActivity.class.getName(), tip.getComponent().getClassName());
        ShadowActivity.IntentForResult adminScreen = shadow.getNextStartedActivityForResult();
        // The request code passed to requestAdminPermission comes back on the admin screen's
        // launch.
        assertEquals(7, adminScreen.requestCode);
        assertEquals("com.android.settings.DeviceAdminAdd", adminScreen.intent.getComponent().getClassName());
        // EXTRA_DEVICE_ADMIN must name the app's AdminReceiver component for the system screen to
        // know which admin to enable.
        assertEquals(new ComponentName(host, DeviceProtectUtil.AdminReceiver.class),
                adminScreen.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The tip intent is launched as a real activity to check the text it shows and how it
        // closes.
        TipActivity tipScreen = Robolectric.buildActivity(TipActivity.class, tip).setup().get();
        assertEquals(host.getString(R.string.sys_device_manager_content),
                ((TextView) tipScreen.findViewById(R.id.dlg_subtitle)).getText().toString());
        tipScreen.findViewById(R.id.rv_dialog_right_button).performClick();
        assertTrue(tipScreen.isFinishing());
    }
}
