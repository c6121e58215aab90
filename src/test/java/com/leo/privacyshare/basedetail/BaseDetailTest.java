/*
 * Checks the base screen, its items and members tabs, the code entry, the info screen, a member's
 * page, sharing and uploads, all through Robolectric. Each check builds accounts, bases and files
 * through ViewerKit and direct API calls. It switches the session with login, which signs up a new
 * account, or signIn, which logs an existing one back in, because every server call acts as the
 * current user. open() builds BaseDetailActivity and waits for its loaded state, row() lays a list
 * out before a row is read, and outcomes are confirmed on the server through getFile, queryByCode
 * and getMembers.
 */
package com.leo.privacyshare.basedetail;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.leo.basesecret.R;
import com.leo.network.*;
import com.leo.network.model.*;
import com.leo.network.param.*;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.privacyshare.BaseRecords;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.*;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.core.upload.UploadTask;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.ui.activity.*;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.dialog.EditDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;

import static com.leo.privacyshare.base.ViewerKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The base screen, its tabs and the base's code entry, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseDetailTest {

    static XBaseApiService api() {
        return XbaseRequestClient.Instance.getXBaseApiService();
    }

    /** Signs in an account made earlier. */
    static void signIn(String email) {
        final List<Boolean> done = new ArrayList<>();
        // Logs in with "pw", the password ViewerKit's login() gave the account at sign-up; the
        // wait ends on any answer.
        AccountManager.getInstance().login(email, "pw", (status, ok, code) -> done.add(ok));
        waitFor(() -> !done.isEmpty());
    }

    /** A new account owning a new public base. */
    static MyBaseBean baseOf(String email) {
        login(email);
        return myNewBase(true);
    }

    static MyBaseBean myNewBase(boolean open) {
        final List<MyBaseBean> made = new ArrayList<>();
        // The fourth argument sets whether the base is public; its creator owns it.
        BaseCache.getInstance().createBase(unique("Base"), "", true, open, (ok, message, bean, error) -> made.add(bean));
        waitFor(() -> !made.isEmpty());
        return made.get(0);
    }

    static BaseResource onServer(BaseResource file) {
        // Callers treat a null answer as a deleted file and wait for it after a delete.
        return api().getFile(XBaseHeader.Instance.getHeadersMap(), file.fileId).toBlocking().first().data;
    }

    /** A file with no description, as the signed-in user. */
    static BaseResource put(String baseId, File file, int type) {
        // Unlike ViewerKit.upload, this sets no description and no duration, so owners can add a
        // description later.
        UploadParam param = new UploadParam();
        param.mBaseId = baseId;
        param.mPath = file.getPath();
        param.mType = type;
        param.mWidth = 40;
        param.mHeight = 30;
        return api().uploadFile(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first().data;
    }

    static void join(String baseId) {
        BaseParam param = new BaseParam();
        param.mBaseId = baseId;
        // Joins the base as the current user; blocks until the server answers.
        api().joinBase(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first();
    }

    static int members(String baseId) {
        BaseParam param = new BaseParam();
        param.mBaseId = baseId;
        // Counts the members the server lists, owner included; a base with just its owner gives 1.
        return api().getMembers(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first().data.members.size();
    }

    /** The base's screen as the code entry opens it, its contents loaded. */
    static BaseDetailActivity open(MyBaseBean base) {
        Intent intent = new Intent(app(), BaseDetailActivity.class).putExtra("baseInfo", base);
        // share_desc becomes visible once the base's contents have loaded, so the wait makes both
        // tabs ready to read.
        final BaseDetailActivity detail = Robolectric.buildActivity(BaseDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.share_desc).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** The list laid out; row i of it. */
    static View row(RecyclerView list, int i) {
        // Idles first so pending adapter changes are bound. The 8000 px layout gives more rows a
        // holder than the home screen's 4000.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The text of the view id under root (0: root itself). */
    static String text(View root, int id) {
        // An id of 0 reads root itself, which the tab strip's child views need.
        return ((TextView) (id == 0 ? root : root.findViewById(id))).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The window shown last (a popup). */
    static View top(Activity activity) {
        // The last view the shadow window manager added is the popup opened most recently.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return views.get(views.size() - 1);
    }

    private static void type(InputBaseCodeActivity a, String code) {
        // Sets one character per box, so the code needs at least four characters; the fourth box
        // completes the entry.
        int[] ids = {R.id.tv_code1, R.id.tv_code2, R.id.tv_code3, R.id.tv_code4};
        for (int i = 0; i < 4; i++) {
            ((EditText) a.findViewById(ids[i])).setText(code.substring(i, i + 1));
        }
    }

    @Test
    public void aCodeOpensItsBaseAndAnUnknownOneClearsTheBoxes() {
        MyBaseBean base = newBase();
        login(unique("viewer") + "@example.com");
        final InputBaseCodeActivity entry = Robolectric.buildActivity(InputBaseCodeActivity.class).setup().get();
        // An unknown code must show code_fail and clear the boxes so a new one can be typed.
        type(entry, "1111");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.code_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(entry, R.id.tv_code1) + text(entry, R.id.tv_code4));
        // The base's own code finishes the screen and starts the base, passing it as "baseInfo".
        type(entry, base.getCode());
        waitFor(entry::isFinishing);
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(base.getId(), ((MyBaseBean) next.getSerializableExtra("baseInfo")).getId());
    }

    @Test
    public void aViewerSeesFilesAndMembersJoinsAndPullsToRefresh() throws Exception {
        MyBaseBean base = newBase();
        put(base.getId(), png("a.png"), 0);
        put(base.getId(), png("b.png"), 0);
        login(unique("viewer") + "@example.com");
        final BaseDetailActivity detail = open(base);
        // Both uploads show as items for a viewer who has not joined, with the base's name in the
        // header.
        assertEquals(2, detail.itemsFragment.itemAdapter.getItemCount());
        assertEquals(base.getShareBaseName(), text(detail, R.id.base_name));
        final RecyclerView memberList = detail.membersFragment.getRecyclerView();
        waitFor(() -> memberList.getAdapter().getItemCount() == 2); // the owner and the footer
        // Loading the members must log no "base_member_fail" under the "Analytics" tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().noneMatch(l -> l.msg.equals("base_member_fail")));
        View join = detail.findViewById(R.id.join_base_button);
        // The join button shows only to a non-member; after joining it hides and the upload button
        // shows.
        assertEquals(View.VISIBLE, join.getVisibility());

        join.performClick();
        // Joining adds a row: the owner, the viewer and the footer make 3, while the server counts
        // 2 members.
        waitFor(() -> memberList.getAdapter().getItemCount() == 3);
        assertEquals(2, members(base.getId()));
        assertEquals(View.GONE, join.getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.upload_button).getVisibility());
        assertNotNull(((ImageView) row(memberList, 1).findViewById(R.id.gender)).getDrawable());
        ProfileParam unset = new ProfileParam(); // a profile whose gender was never chosen
        unset.mGender = -1;
        unset.mNickName = "Nameless";
        api().updateProfile(XBaseHeader.Instance.getHeadersMap(), unset).toBlocking().first();

        put(base.getId(), png("c.png"), 0);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(detail.findViewById(R.id.refresh_layout));
        // The pull reloads both tabs: the items grow to 3 and the viewer's member row takes the
        // new profile.
        refresh.onRefresh();
        waitFor(() -> detail.itemsFragment.itemAdapter.getItemCount() == 3);
        waitFor(() -> "Nameless".equals(text(row(memberList, 1), R.id.user_name)));
        assertNull(((ImageView) row(memberList, 1).findViewById(R.id.gender)).getDrawable()); // no icon left from before

        // The end of a list without a next page reloads it; once a refresh brings a next page,
        // the end loads that page.
        scrollToEnd(detail.itemsFragment.itemList);
        // Twenty more uploads make 23 files. The refresh shows a page of 20 plus the footer, 21,
        // and scrolling to the end then loads the other 3, so 20 + 3 = 23 items.
        for (int i = 0; i < 20; i++) {
            put(base.getId(), png("p" + i + ".png"), 0);
        }
        refresh.onRefresh();
        waitFor(() -> detail.itemsFragment.itemAdapter.getItemCount() == 21); // a page and the footer
        scrollToEnd(detail.itemsFragment.itemList);
        waitFor(() -> detail.itemsFragment.items.size() == 23);
    }

    /** Scrolls down in steps, as a finger does, to the end of the list. */
    static void scrollToEnd(RecyclerView list) {
        // The first call lays out at full height; the shorter 300 px layout lets the list scroll,
        // and 100 steps of 300 px reach any end.
        row(list, 0);
        list.layout(0, 0, 1080, 300);
        for (int i = 0; i < 100; i++) {
            list.scrollBy(0, 300);
        }
    }

    @Test
    public void aFileOpensInItsViewerAndIsLikedSharedAndReported() throws Exception {
        String owner = unique("owner") + "@example.com";
        MyBaseBean base = baseOf(owner);
        BaseResource image = put(base.getId(), png("a.png"), 0);
        BaseResource video = put(base.getId(), file("v.mp4", new byte[]{1, 2, 3}), 1);
        login(unique("viewer") + "@example.com");
        BaseDetailActivity detail = open(base);
        RecyclerView list = detail.itemsFragment.itemList;
        // The video, uploaded last, is row 0 and opens VideoPlayer with its resource; the image at
        // row 1 opens ContentDetailActivity.
        row(list, 0).findViewById(R.id.image_thumb).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(video.fileId, ((BaseResource) viewer.getSerializableExtra("extra_base_resource")).fileId);
        row(list, 1).findViewById(R.id.image_thumb).performClick();
        viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ContentDetailActivity.class.getName(), viewer.getComponent().getClassName());

        // The like is checked on the server first, then the row's count must read "1".
        row(list, 1).findViewById(R.id.like_count).performClick();
        waitFor(() -> onServer(image).liked);
        assertEquals("1", text(row(list, 1), R.id.like_count));

        row(list, 1).findViewById(R.id.share_count).performClick();
        // The Facebook choice starts an ACTION_SEND and counts one share on the server; handing
        // back RESULT_OK records the base for this user in BaseRecords.
        top(detail).findViewById(R.id.share_facebook).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        waitFor(() -> onServer(image).shareCount == 1);
        shadowOf(detail).receiveResult(share, Activity.RESULT_OK, new Intent());
        assertTrue(BaseRecords.Instance.contains(base.getId(), AccountManager.getInstance().getUserId()));

        row(list, 1).findViewById(R.id.option_imageview).performClick();
        ((ListView) top(detail).findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The inbox belongs to the owner, so the session switches back to that account before
        // reading it.
        signIn(owner);
        List<MessageBean> inbox = api().getMessages(XBaseHeader.Instance.getHeadersMap(), 0).toBlocking().first().data;
        assertEquals(3, inbox.get(inbox.size() - 1).mMessageType);
        assertEquals(1, inbox.get(inbox.size() - 2).mMessageType); // the like
    }

    @Test
    public void aBaseTheServerMarkedOpensItsGraphMovieFromTheList() throws Exception {
        MyBaseBean base = newBase();
        put(base.getId(), png("a.png"), 0);
        // only the server's operators mark a base; here straight in the stand-in's record
        Class<?> server = Class.forName("com.leo.network.XBaseServer");
        java.lang.reflect.Method instance = server.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Field bases = server.getDeclaredField("bases");
        bases.setAccessible(true);
        Object record = ((Map<?, ?>) bases.get(instance.invoke(null))).get(base.getId());
        Field type = record.getClass().getDeclaredField("baseType");
        type.setAccessible(true);
        type.setInt(record, MyBaseBean.BASE_TYPE_GRAPH_MOVIE);

        login(unique("viewer") + "@example.com");
        BaseDetailActivity detail = open(base);
        // On such a base a tap on a file opens GraphMovieDetailActivity with the base's id and a
        // file count of 1.
        row(detail.itemsFragment.itemList, 0).findViewById(R.id.image_thumb).performClick();
        Intent movie = shadowOf(detail).getNextStartedActivity();
        assertEquals(GraphMovieDetailActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(base.getId(), movie.getStringExtra("base_id"));
        assertEquals(1, movie.getIntExtra("base_file_count", 0));
    }

    /** The owner's menu on row i, then its option. */
    private static void moderate(BaseDetailActivity detail, int i, int option) {
        // The option index is passed as both the position and the id of the item clicked in the
        // menu list.
        row(detail.itemsFragment.itemList, i).findViewById(R.id.option_imageview).performClick();
        ((ListView) top(detail).findViewById(R.id.menu_list)).performItemClick(null, option, option);
    }

    @Test
    public void theOwnerDescribesAndDeletesFilesMessagesAndBansTheirUploader() throws Exception {
        String owner = unique("owner") + "@example.com";
        final MyBaseBean base = baseOf(owner);
        login(unique("member") + "@example.com");
        join(base.getId());
        final BaseResource first = put(base.getId(), png("x.png"), 0);
        // Rows show newest first, so after the owner's upload row 0 is the owner's file, row 1 is
        // second and row 2 is first.
        final BaseResource second = put(base.getId(), png("y.png"), 0);
        signIn(owner);
        final BaseResource own = put(base.getId(), png("o.png"), 0);
        myNewBase(true); // the chat must name the base shown, not the owner's newest
        final BaseDetailActivity detail = open(base);

        // add_detail on the owner's own file opens an EditDialog; its right button saves the typed
        // description to the server.
        row(detail.itemsFragment.itemList, 0).findViewById(R.id.add_detail).performClick();
        EditDialog describe = (EditDialog) ShadowDialog.getLatestDialog();
        describe.getInputBox().setText("sunset");
        describe.findViewById(R.id.rv_dialog_right_button).performClick();
        waitFor(() -> "sunset".equals(onServer(own).description));

        // Option 1 on a member's file opens the chat, which must carry this base's id.
        moderate(detail, 1, 1);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(base.getId(), chat.getStringExtra("extra_base_id"));
        // The row's view is kept before option 0 deletes first, so a tap on it can be tried after
        // it leaves the list.
        View removed = row(detail.itemsFragment.itemList, 2);
        moderate(detail, 2, 0);
        waitFor(() -> onServer(first) == null);
        waitFor(() -> detail.itemsFragment.itemAdapter.getItemCount() == 2);
        removed.findViewById(R.id.like_count).performClick(); // a tap on the row going away is dropped
        assertTrue(onServer(second) != null); // the menu acts on the file tapped last
        // Option 2 on the uploader's file bans them, which leaves the owner as the only member.
        moderate(detail, 1, 2);
        waitFor(() -> members(base.getId()) == 1);

        // The left button of the owner's confirm dialog deletes their own file, and the first
        // tab's title then reads contents_tab with "1".
        row(detail.itemsFragment.itemList, 0).findViewById(R.id.option_imageview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_left_button).performClick();
        final ViewGroup strip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.id_sticky_scroll_tabs_tabs)).getChildAt(0);
        waitFor(() -> app().getString(R.string.contents_tab, "1").equals(text(strip.getChildAt(0), 0)));
        assertTrue(onServer(own) == null);
    }

    @Test
    public void savingAFileDownloadsItIntoTheVault() throws Exception {
        MyBaseBean base = newBase();
        final BaseResource video = put(base.getId(), file("v.mp4", new byte[]{1, 2, 3, 4}), 1);
        login(unique("saver") + "@example.com");
        final BaseDetailActivity detail = open(base);
        // The save count opens ChooseClassifyActivity; its download button sets "need_download" in
        // the result intent.
        row(detail.itemsFragment.itemList, 0).findViewById(R.id.save_count).performClick();
        Intent choose = shadowOf(detail).getNextStartedActivity();
        ChooseClassifyActivity chooser = Robolectric.buildActivity(ChooseClassifyActivity.class, choose).setup().get();
        chooser.findViewById(R.id.download_btn).performClick();
        assertTrue(shadowOf(chooser).getResultIntent().getBooleanExtra("need_download", false));
        // That result is handed back to the base screen with code 2003, which starts the download.
        shadowOf(detail).receiveResult(choose, 2003, shadowOf(chooser).getResultIntent());

        // Saved under the storage root's .XBaseGallery/Download folder, named after the server's
        // fileName with ".mp4.xtmv" added; for a fileName of "abc" that is
        // ".../Download/abc.mp4.xtmv".
        final String saved = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/" + video.fileName + ".mp4.xtmv";
        waitFor(() -> LocalPrivacyManager.isRecorded(saved));
        // The saved file must hold the 4 uploaded bytes, and the row's save count must read "1".
        assertTrue(new File(saved).length() == 4);
        assertEquals("1", text(row(detail.itemsFragment.itemList, 0), R.id.save_count));
    }

    static JSONMyBaseBean byCode(MyBaseBean base) {
        OkJson<BaseDetailDataResponse> json = api().queryByCode(XBaseHeader.Instance.getHeadersMap(), base.getCode()).toBlocking().first();
        // Returns null when the server answers not ok, which the checks use to tell a deleted
        // base.
        return json.ok ? json.data.info : null;
    }

    /** The info screen as the base screen's option button opens it. */
    static ActivityController<BaseInfoActivity> info(MyBaseBean base) {
        BaseDetailActivity detail = open(base);
        // The option button's launch is taken off the queue and built as the info screen, so it
        // gets the same extras the base screen sends.
        detail.findViewById(R.id.option_button).performClick();
        return Robolectric.buildActivity(BaseInfoActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
    }

    /** Option row i of the info screen's menu. */
    static void menu(BaseInfoActivity info, int i) {
        // The option button opens a grid menu and item i is clicked; which action an index runs
        // depends on whether the user owns the base or is a member.
        info.findViewById(R.id.tv_option_image_content).performClick();
        ((AdapterView<?>) top(info).findViewById(R.id.grid_menu)).performItemClick(null, i, i);
    }

    @Test
    public void theOwnerRenamesCopiesTheCodeMakesTheBasePrivateAdminsOnlyAndDeletesIt() {
        final MyBaseBean base = newBase();
        ActivityController<BaseInfoActivity> screen = info(base);
        // copy_code must put the base's code on the clipboard as the first item of its primary
        // clip.
        screen.get().findViewById(R.id.copy_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(base.getCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((EditText) screen.get().findViewById(R.id.base_name_et)).setText("Renamed");
        // As on the home tab, the new name is sent when the screen is torn down.
        screen.pause().stop().destroy();
        waitFor(() -> "Renamed".equals(byCode(base).name));
        assertTrue(byCode(base).authPublic); // leaving the visibility as it was keeps it

        screen = info(base);
        screen.get().findViewById(R.id.tv_privacy).performClick();
        ((ListView) top(screen.get()).findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        screen.get().findViewById(R.id.tv_permission).performClick();
        ((ListView) top(screen.get()).findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
        screen.pause().stop().destroy();
        waitFor(() -> !byCode(base).authPublic && !byCode(base).authUpload);

        BaseInfoActivity last = info(base).get();
        // For the owner the first item deletes the base; the screen finishes and the code no
        // longer resolves.
        menu(last, 0);
        waitFor(last::isFinishing);
        assertTrue(byCode(base) == null);
    }

    @Test
    public void aMemberReportsTheBaseAndQuitsIt() {
        MyBaseBean base = newBase();
        login(unique("member") + "@example.com");
        join(base.getId());
        BaseInfoActivity info = info(base).get();
        // For a member the first item opens the report dialog, and its first reason brings the
        // report_thanks toast.
        menu(info, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        waitFor(() -> app().getString(R.string.report_thanks).equals(ShadowToast.getTextOfLatestToast()));
        // The second item quits the base, bringing the server's count back to the owner alone, and
        // then starts another screen.
        menu(info, 1);
        waitFor(() -> members(base.getId()) == 1);
        waitFor(() -> shadowOf(info).getNextStartedActivity() != null);
    }

    @Test
    public void aMemberPageShowsTheirBasesAsksForAPrivateCodeAndSendsAMessage() {
        MyBaseBean open = newBase();
        // Read while the owner is still signed in, before login switches to the viewer.
        String owner = AccountManager.getInstance().getUserId();
        MyBaseBean hidden = myNewBase(false);
        login(unique("viewer") + "@example.com");
        BaseDetailActivity detail = open(open);
        final RecyclerView members = detail.membersFragment.getRecyclerView();
        waitFor(() -> members.getAdapter().getItemCount() == 2);
        row(members, 0).performClick();
        final MembersAccountActivity page = Robolectric.buildActivity(MembersAccountActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.base_item_list);
        // The owner's page lists a header row and the two bases, newest first: row 0 is the
        // header, row 1 the private base and row 2 the public one.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        row(list, 1).findViewById(R.id.ask_for_base_code).performClick();
        // Asking for a private base's code, once the dialog is confirmed, opens a message screen
        // flagged as a code request for that base.
        ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_right_button).performClick();
        Intent ask = shadowOf(page).getNextStartedActivity();
        assertTrue(ask.getBooleanExtra("extra_is_askcode", false));
        assertEquals(hidden.getId(), ask.getStringExtra("extra_base_id"));
        row(list, 0).findViewById(R.id.send_message).performClick();
        assertEquals(owner, shadowOf(page).getNextStartedActivity().getStringExtra("extra_uid"));
        row(list, 2).performClick();
        assertEquals(open.getId(), ((MyBaseBean) shadowOf(page).getNextStartedActivity().getSerializableExtra("baseInfo")).getId());
    }

    @Test
    public void aBaseSharedOnFacebookOrWhatsAppIsRecorded() {
        MyBaseBean first = newBase();
        MyBaseBean second = newBase();
        AccountManager.getInstance().logout();
        BaseDetailActivity detail = open(first);
        // With no session the option button opens the login guide instead of the info screen.
        detail.findViewById(R.id.option_button).performClick(); // signed out: the login guide
        Intent guide = shadowOf(detail).getNextStartedActivity();
        login(unique("sharer") + "@example.com");
        String me = AccountManager.getInstance().getUserId();
        // A successful login returned to the base screen must not count as a share.
        shadowOf(detail).receiveResult(guide, Activity.RESULT_OK, new Intent());
        assertFalse(BaseRecords.Instance.contains(first.getId(), me)); // a login is no share
        detail.findViewById(R.id.share_facebook_button).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertTrue(BaseRecords.Instance.contains(first.getId(), me));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp makes the WhatsApp button aim its send intent
        // there. The chooser wraps that intent in EXTRA_INTENT, and its text holds the base's
        // code.
        shadowOf(app().getPackageManager()).installPackage(whatsapp);
        detail = open(second);
        detail.findViewById(R.id.share_whatsapp_button).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(second.getCode()));
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertTrue(BaseRecords.Instance.contains(second.getId(), me));
    }

    @Test
    public void theUploadButtonOffersTheGalleriesAndTheBadgeOpensTheQueue() {
        MyBaseBean base = newBase();
        BaseDetailActivity detail = open(base);
        // Paired by index: hide_pic opens SystemGalleryActivity and hide_vid opens
        // GalleryActivity. Both get the base's id, and "extra_admin" is true because the owner is
        // signed in.
        String[] screens = {SystemGalleryActivity.class.getName(), GalleryActivity.class.getName()};
        int[] items = {R.id.hide_pic, R.id.hide_vid};
        for (int i = 0; i < 2; i++) {
            detail.findViewById(R.id.upload_button).performClick();
            top(detail).findViewById(items[i]).performClick();
            Intent picker = shadowOf(detail).getNextStartedActivity();
            assertEquals(screens[i], picker.getComponent().getClassName());
            assertEquals(base.getId(), picker.getStringExtra("base_id"));
            assertTrue(picker.getBooleanExtra("extra_admin", false));
        }
        UploadTask task = new UploadTask();
        task.setBaseId(base.getId());
        // A queued task for this base makes the screen's upload badge visible; the task is removed
        // at the end so BaseCache does not keep it for later checks.
        BaseCache.getInstance().addTask(task);
        shadowOf(Looper.getMainLooper()).idle();
        View badge = detail.findViewById(R.id.upload_layout);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        assertEquals(UploadActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        BaseCache.getInstance().remove(task);
    }
}
