/*
 * Runs Robolectric checks of the home screen's my-bases tab, with its public and private folder
 * pages, against the server that XbaseRequestClient reaches. Each check first signs up a fresh
 * account through ViewerKit. It then creates bases and files directly through BaseCache or the
 * API, builds HomeActivity on tab 2 and drives its views. The helpers find fragments one level
 * deep, lay a RecyclerView out so its rows have view holders, and take the newest window as the
 * open popup. The static controller keeps the last HomeActivity built, so the lock check can
 * replay its lifecycle, and RxBus's singleton is cleared before every check.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.leo.basesecret.R;
import com.leo.network.*;
import com.leo.privacyshare.UploadManager;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.*;
import com.leo.privacyshare.cloud.upload.BatchUploader;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fragment.LockFragment;
import com.leo.privacyshare.manager.*;
import com.leo.privacyshare.ui.activity.*;
import com.leo.privacyshare.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import static com.leo.privacyshare.base.ViewerKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The my-bases tab of the home screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyBasesTest {

    /**
     * Set by home() on every call and read by the lock check to pause, stop and resume that same
     * activity; before the first home() it is null.
     */
    static ActivityController<HomeActivity> controller;

    /** Home screens other tests left open answer the old bus, not this test's. */
    @Before
    public void freshBus() throws Exception {
        // The static field is reached by reflection, and set(null, null) clears it because a
        // static field takes no target object; the next bus user then makes a new instance that
        // only the screens built here subscribe to.
        Field bus = com.leo.bus.RxBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * The "choose_tab" extra of 2 opens the my-bases tab. setup() runs create, start, resume and
     * visible, and idling the main looper runs the posted work, so the fragments are attached
     * before page() looks for them.
     */
    static HomeActivity home() {
        Intent intent = new Intent(app(), HomeActivity.class).putExtra("choose_tab", 2);
        HomeActivity home = (controller = Robolectric.buildActivity(HomeActivity.class, intent).setup()).get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Searches the activity's fragments and each one's direct children, returning the first that
     * isInstance accepts, so a subclass also matches; anything nested deeper is not found and ends
     * in an AssertionError naming the class.
     */
    static <T extends Fragment> T page(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) return type.cast(child);
            }
        }
        throw new AssertionError(type);
    }

    /**
     * Each call takes the next intent off the shadow's queue of started activities, so two calls
     * in a row read two different launches.
     */
    static String started(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Waits, for up to 30 seconds through waitFor, until the adapter holds exactly n items. It
     * then measures at an exact width of 1080 with a height spec of 0, which is UNSPECIFIED, and
     * lays out 4000 px tall so the rows get bound view holders.
     */
    static RecyclerView list(Fragment page, int n) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.share_base_view);
        waitFor(() -> list.getAdapter().getItemCount() == n);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static View row(RecyclerView list, int i) {
        // Only works on a list that list() has laid out; a row with no bound holder makes
        // findViewHolderForAdapterPosition return null and this throws.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View popup(Activity screen) {
        // The shadow window manager keeps the added views in order, so the last one is the popup
        // shown most recently; with none added, get(-1) throws.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        return views.get(views.size() - 1);
    }

    static MyBaseBean myBase(boolean open) {
        // A one-element array carries the callback's bean out of the lambda. If the callback hands
        // back a null bean, the wait runs to its 30-second limit.
        final MyBaseBean[] made = new MyBaseBean[1];
        BaseCache.getInstance().createBase(unique("B"), "", true, open, (ok, m, bean, e) -> made[0] = bean);
        waitFor(() -> made[0] != null);
        return made[0];
    }

    static boolean publicOnServer(MyBaseBean base) {
        // Reads authPublic from the server's answer for the base's code, not from the local bean,
        // so it shows what a visibility change actually stored.
        return XbaseRequestClient.Instance.getXBaseApiService().queryByCode(XBaseHeader.Instance.getHeadersMap(), base.getCode())
                .toBlocking().first().data.info.authPublic;
    }

    @Test
    public void loggedOutTheTabAsksToLogIn() {
        AccountManager.getInstance().logout();
        HomeActivity home = home();
        View pub = page(home, MyBasePublicFolderFragment.class).getView();
        // The status view appears only once the page has found there is no session, so the check
        // waits for it instead of reading it right away.
        waitFor(() -> pub.findViewById(R.id.status_view) != null);
        View status = pub.findViewById(R.id.status_view);
        assertEquals(app().getString(R.string.login_check_base), text(status, R.id.error_desc));
        // The status option and then the create button must each open the login guide; every
        // started() call takes a separate launch off the queue.
        status.findViewById(R.id.error_option).performClick();
        assertEquals(LoginSignupGuidActivity.class.getName(), started(home));
        home.findViewById(R.id.create_base).performClick();
        assertEquals(LoginSignupGuidActivity.class.getName(), started(home));
    }

    @Test
    public void aNewPrivateBaseOpensInItsScreen() {
        login(unique("u") + "@example.com");
        HomeActivity home = home();
        home.findViewById(R.id.create_base).performClick();
        // Idling lets the click's posted work show the create dialog before ShadowDialog is asked
        // for the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View create = dialog.findViewById(R.id.create_btn);
        dialog.findViewById(R.id.privacy_tv).performClick();
        ((ListView) popup(home).findViewById(R.id.menu_list)).performItemClick(null, 1, 1); // private
        dialog.findViewById(R.id.permission_tv).performClick();
        ((ListView) popup(home).findViewById(R.id.menu_list)).performItemClick(null, 1, 1); // everyone
        // The dialog's create button stays disabled until the name box has text, even with both
        // menus chosen.
        assertFalse(create.isEnabled()); // no name yet
        ((EditText) dialog.findViewById(R.id.base_name_et)).setText("Trip");
        create.performClick();
        // The dialog closes only after creation has finished, so the detail launch can be read
        // after this.
        waitFor(() -> !dialog.isShowing());
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(BaseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("is_create", false));
        // Where base got a local flag, the server's own record is also checked through
        // publicOnServer; base.isAuthUpload follows the "everyone" choice made in the permission
        // menu.
        MyBaseBean base = (MyBaseBean) detail.getSerializableExtra("baseInfo");
        assertEquals("Trip", base.getShareBaseName());
        assertFalse(publicOnServer(base));
        assertTrue(base.isAuthUpload());
        // The new base's name must also appear as the one row of the private page.
        assertEquals("Trip", text(row(list(page(home, MyBasePrivateFolderFragment.class), 1), 0), R.id.base_name));
    }

    @Test
    public void theListsShowCountsNewFilesAndRefresh() throws Exception {
        login(unique("u") + "@example.com");
        MyBaseBean open = myBase(true);
        myBase(false);
        // Uploaded before the home screen opens, so the first load already counts one file, the
        // owner as the one user and one new file.
        upload(open.getId(), png("a.png"), 0);
        HomeActivity home = home();
        MyBasePublicFolderFragment pub = page(home, MyBasePublicFolderFragment.class);
        View row = row(list(pub, 1), 0);
        assertEquals(open.getShareBaseName(), text(row, R.id.base_name));
        assertEquals("1", text(row, R.id.file_total));
        assertEquals("1", text(row, R.id.user_total));
        assertEquals("1", text(row, R.id.new_count));
        list(page(home, MyBasePrivateFolderFragment.class), 1);

        upload(open.getId(), png("b.png"), 0);
        // mListener is SwipeRefreshLayout's private refresh listener; calling it by reflection
        // starts the same reload a pull gesture would, with no touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(pub.getView().findViewById(R.id.content));
        pull.onRefresh();
        // Rows are fetched again on every poll because a reload rebinds the list; here 2 files and
        // 2 new files follow the second upload.
        waitFor(() -> "2".equals(text(row(list(pub, 1), 0), R.id.file_total)));
        assertEquals("2", text(row(list(pub, 1), 0), R.id.new_count));
        // a later load pulled on the private list is no refresh of this one
        upload(open.getId(), png("c.png"), 0);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page(home, MyBasePrivateFolderFragment.class).getView().findViewById(R.id.content))).onRefresh();
        // A pull on the private page also brings the public row up to 3 files.
        waitFor(() -> "3".equals(text(row(list(pub, 1), 0), R.id.file_total)));
        // Of the two pulls, only the public page's own pull may log "shr_refresh_suc" under the
        // "Analytics" tag, so the count must be exactly 1.
        int refreshes = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.equals("shr_refresh_suc")) refreshes++;
        }
        assertEquals(1, refreshes);

        // offline, a failed refresh keeps the list on screen and says so
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back; setting null makes the app see no
        // active connection.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        pull.onRefresh();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Put back before the assertions, so a failing check still leaves the network restored for
        // what follows.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        View status = pub.getView().findViewById(R.id.status_view);
        // After the failed refresh the rows stay, so the status view is either never inflated or
        // not visible.
        assertTrue(status == null || status.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aBaseMovesToPrivateAndBackIsRenamedAndDeleted() {
        login(unique("u") + "@example.com");
        MyBaseBean base = myBase(true);
        HomeActivity home = home();
        MyBasePublicFolderFragment pub = page(home, MyBasePublicFolderFragment.class);
        MyBasePrivateFolderFragment priv = page(home, MyBasePrivateFolderFragment.class);
        View row = row(list(pub, 1), 0);
        // A long press shows the move option; on a public base its label must read
        // move_to_private.
        row.performLongClick();
        assertEquals(app().getString(R.string.move_to_private), text(row, R.id.tv_move));
        row.findViewById(R.id.tv_move).performClick();
        // The base leaves the public page at once and appears as the one private row, and the
        // server confirms it is no longer public.
        list(pub, 0);
        row = row(list(priv, 1), 0);
        assertFalse(publicOnServer(base));

        row.performLongClick();
        // On a private base the same option reads move_to_public and moves it back.
        assertEquals(app().getString(R.string.move_to_public), text(row, R.id.tv_move));
        row.findViewById(R.id.tv_move).performClick();
        list(priv, 0);
        assertEquals(base.getShareBaseName(), text(row(list(pub, 1), 0), R.id.base_name));
        assertTrue(publicOnServer(base));

        // renamed on the base's info screen, the row follows
        ActivityController<BaseInfoActivity> info = Robolectric.buildActivity(BaseInfoActivity.class,
                new Intent(app(), BaseInfoActivity.class).putExtra("base_info", base)).setup();
        ((EditText) info.get().findViewById(R.id.base_name_et)).setText("Renamed");
        // The name is saved as the info screen is torn down, so the row's name changes only after
        // pause, stop and destroy.
        info.pause().stop().destroy();
        waitFor(() -> "Renamed".equals(text(row(list(pub, 1), 0), R.id.base_name)));

        // deleted on its info screen, the row goes
        BaseInfoActivity last = Robolectric.buildActivity(BaseInfoActivity.class,
                new Intent(app(), BaseInfoActivity.class).putExtra("base_info", base)).setup().get();
        // The option button opens a grid menu whose first item deletes an owner's base; the screen
        // finishes and the public page empties.
        last.findViewById(R.id.tv_option_image_content).performClick();
        ((AdapterView<?>) popup(last).findViewById(R.id.grid_menu)).performItemClick(null, 0, 0);
        waitFor(last::isFinishing);
        list(pub, 0);
    }

    @Test
    public void thePrivateListIsLockedInPlaceAndALockedBaseReturnsToPublic() {
        PrefsUtil.remove("lock.secret"); // no lock set yet
        LockManager lock = (LockManager) ManagerRegistry.getManager("mgr_lock");
        lock.setLocked(true); // uses up a skip another test left
        // The lock is set as on, then lock() is called, so the private page starts out covered.
        lock.lock();
        login(unique("u") + "@example.com");
        myBase(false);
        HomeActivity home = home();
        // Switches the tab to its private page, where the lock cover sits over the list.
        home.findViewById(R.id.private_layout).performClick();
        MyBasePrivateFolderFragment priv = page(home, MyBasePrivateFolderFragment.class);
        View cover = priv.getView().findViewById(R.id.lock_layout);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The lock screen is the child fragment placed in the lock_layout container of the private
        // page.
        LockFragment set = (LockFragment) priv.getChildFragmentManager().findFragmentById(R.id.lock_layout);
        set.onPatternEntered("0148"); // a pattern, twice
        set.onPatternEntered("0148");
        waitFor(() -> cover.getVisibility() == View.GONE);
        // Entering the same pattern twice sets it and removes the cover, which leaves the manager
        // unlocked.
        assertFalse(lock.isLocked());

        controller.pause().stop().start().resume(); // the app goes to the background and comes back
        shadowOf(Looper.getMainLooper()).idle();
        // Fetched again after the lifecycle replay, which may have put a new lock fragment in the
        // container.
        LockFragment unlock = (LockFragment) priv.getChildFragmentManager().findFragmentById(R.id.lock_layout);
        // A pattern other than the one set must keep the cover visible; only the set pattern
        // "0148" clears it.
        unlock.onPatternEntered("0124");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cover.getVisibility());
        unlock.onPatternEntered("0148");
        waitFor(() -> cover.getVisibility() == View.GONE);

        // a private base whose lock screen was left locked sends the tab back to the public list
        row(list(priv, 1), 0).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(BaseDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Opening a private base while its tab shows marks the private page as showing.
        assertTrue(page(home, MybaseFragment.class).isPrivateBaseShowing());
        // Handing the detail launch back with result code 769 must switch the tab back to its
        // public page.
        shadowOf(home).receiveResult(detail, 769, null);
        assertFalse(page(home, MybaseFragment.class).isPrivateBaseShowing());
    }

    @Test
    public void theAddMenuOpensTheCodeEntry() {
        login(unique("u") + "@example.com");
        MyBaseBean base = myBase(true);
        HomeActivity home = home();
        // The add button's popup offers hide_vid, which opens the code entry screen.
        home.findViewById(R.id.mybase_add).performClick();
        popup(home).findViewById(R.id.hide_vid).performClick();
        Intent entry = shadowOf(home).getNextStartedActivity();
        assertEquals(InputBaseCodeActivity.class.getName(), entry.getComponent().getClassName());

        // offline, a typed code is not sent and the boxes take a new one
        InputBaseCodeActivity code = Robolectric.buildActivity(InputBaseCodeActivity.class, entry).setup().get();
        // The code entry screen has one box per character, four in all.
        int[] boxes = {R.id.tv_code1, R.id.tv_code2, R.id.tv_code3, R.id.tv_code4};
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Filling all four boxes while offline must show network_error, hide the loading view and
        // empty the boxes. Joining the first and last boxes gives "" only when both are empty.
        for (int i = 0; i < 4; i++) {
            ((EditText) code.findViewById(boxes[i])).setText("1");
        }
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, code.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("", text(code.getWindow().getDecorView(), R.id.tv_code1) + text(code.getWindow().getDecorView(), R.id.tv_code4));
        // Types the real code one character per box, so the code must be at least four characters
        // long. For "AB12" the boxes get "A", "B", "1" and "2".
        for (int i = 0; i < 4; i++) {
            ((EditText) code.findViewById(boxes[i])).setText(base.getCode().substring(i, i + 1));
        }
        // A valid code opens the base and finishes the entry screen; the launch carries the base
        // as "baseInfo".
        waitFor(code::isFinishing);
        assertEquals(base.getId(), ((MyBaseBean) shadowOf(code).getNextStartedActivity().getSerializableExtra("baseInfo")).getId());
    }

    @Test
    public void theTabRedrawsThePagesShownAfterItsViewIsMadeAgain() {
        login(unique("u") + "@example.com");
        MyBaseBean base = myBase(true);
        HomeActivity home = home();
        MybaseFragment tab = page(home, MybaseFragment.class);
        list(page(home, MyBasePublicFolderFragment.class), 1);
        // commitNow runs the detach and the attach at once, so the tab's view is destroyed and
        // made again before refresh().
        home.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        BaseCache.getInstance().getPublicBases().get(0).setThumb("cover.png"); // no scheme: nothing to load
        // After the view is remade, refresh() must still draw the existing page with the base's
        // row.
        home.refresh();
        assertEquals(base.getShareBaseName(), text(row(list(page(home, MyBasePublicFolderFragment.class), 1), 0), R.id.base_name));
    }

    @Test
    public void theUploadBadgeCountsUploadsShowsFailuresAndOpensTheQueue() throws Exception {
        // newBase signs up an owner; the sign-up after it changes the session, so the current user
        // is not a member of that base.
        MyBaseBean other = newBase();
        login(unique("stranger") + "@example.com");
        HomeActivity home = home();
        View pub = page(home, MyBasePublicFolderFragment.class).getView();
        List<AssetBean> assets = Collections.singletonList(new AssetBean(0, false, png("a.png").getPath(), 0, ""));
        BatchUploader.Instance.upload(assets, other.getId(), () -> { }, true); // not a member: fails
        // Waits both for UploadManager to report a failure and for the count text to take color
        // c1.
        waitFor(() -> UploadManager.Instance.hasFailed() && app().getResources().getColor(R.color.c1)
                == ((TextView) pub.findViewById(R.id.upload_count_tv)).getCurrentTextColor());
        assertEquals(View.VISIBLE, pub.findViewById(R.id.upload_layout).getVisibility());
        // The badge's number is the size of the upload list, failed uploads included.
        assertEquals(String.valueOf(UploadManager.Instance.getUploads().size()), text(pub, R.id.upload_count_tv));
        pub.findViewById(R.id.upload_layout).performClick();
        assertEquals(UploadActivity.class.getName(), started(home));
    }
}
