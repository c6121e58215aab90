/*
 * Robolectric tests that build real activities against a live backend and check the notification
 * list and the content pager. Messages are posted straight through api() by send(), which stamps
 * the signed-in account as the sender, so each test signs in as the sender before sending and as
 * the recipient before reading. The static ts counter is shared by every send in the run. user()
 * leaves the new account signed in, which sets who sends the next message.
 */
package com.leo.privacyshare.basedetail;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.network.XBaseHeader;
import com.leo.network.model.MessageBean;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.*;
import com.leo.privacyshare.chat.message.MessageFetcher;
import com.leo.privacyshare.chat.message.MessageListActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.videoplayer.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static com.leo.privacyshare.base.ViewerKit.*;
import static com.leo.privacyshare.basedetail.BaseDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notifications of likes, saves and reports (list, badge) and the content pager. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /**
     * send() pre-increments this before each use, so every message in a run gets a distinct,
     * rising timestamp even when two are sent within the same millisecond. Because it is static,
     * the sequence carries on across tests.
     */
    private static long ts = System.currentTimeMillis();

    /** Signs up a new user; returns its id. */
    static String user(String email) {
        login(email);
        // The id is read after login returns, so it belongs to whichever account login left signed
        // in.
        return AccountManager.getInstance().getUserId();
    }

    /** The signed-in user notifies uid as the base screens do (type 1 like, 2 save, 3 report). */
    static void send(String uid, int type, String name, int assetType) {
        SendMessageParam p = new SendMessageParam();
        // mUid is the recipient, while mContent.mUid below is the sender, taken from the account
        // currently signed in.
        p.mUid = uid;
        p.mTs = ++ts;
        p.mMessageType = type;
        p.mContent = new MessageContent();
        p.mContent.mUid = AccountManager.getInstance().getUserId();
        p.mContent.mName = name;
        // The file id is derived from the name; for example, "vid" becomes "fvid", which the tap
        // test expects on the video player intent.
        p.mContent.mFileId = "f" + name;
        p.mContent.mAssetType = assetType;
        // toBlocking().first() waits for the server reply, so the message exists before the
        // caller's next step.
        api().sendMessage(XBaseHeader.Instance.getHeadersMap(), p).toBlocking().first();
    }

    static RecyclerView openList() {
        // setup() runs create, start and resume, so the list has begun loading when this returns.
        Activity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        return (RecyclerView) list.findViewById(R.id.message_recycler);
    }

    static String name(RecyclerView list, int i) {
        return text(row(list, i), R.id.nick_name_tv);
    }

    @Test
    public void notificationsShowUnreadFirstAndPageOnScroll() {
        String owner = unique("o") + "@example.com";
        String ownerId = user(owner);
        String viewer = unique("v") + "@example.com";
        user(viewer);
        // The type cycles 1, 2, 3 through i % 3, so i = 21 gives 21 % 3 = 0, which is type 1, a
        // like. That is why "n21" at row 0 is checked as a like. The viewer is still signed in
        // from user(viewer), so the viewer sends all 22 messages.
        for (int i = 0; i < 22; i++) {
            send(ownerId, 1 + i % 3, "n" + i, 0);
        }
        signIn(owner);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TextView badge = (TextView) home.findViewById(R.id.notice_badge);
        waitFor(() -> text(badge, 0).equals(home.getString(R.string.notices_unread, 22)));
        badge.performClick();
        ActivityController<MessageListActivity> first = Robolectric.buildActivity(MessageListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        final RecyclerView list = (RecyclerView) first.get().findViewById(R.id.message_recycler);
        // The adapter reports one more item than the 22 messages sent.
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        assertEquals("n21", name(list, 0));
        assertEquals(2, list.getAdapter().getItemViewType(0)); // an unread like
        // The list is taken down, and then the badge must drop its unread count, so viewing the
        // list is what clears the unread state.
        first.pause().stop().destroy();
        waitFor(() -> text(badge, 0).equals(home.getString(R.string.notification)));

        signIn(viewer);
        // new0 is a like and new1 is a save, both with asset type 1. new1 is newer, so it lands at
        // row 0.
        send(ownerId, 1, "new0", 1);
        send(ownerId, 2, "new1", 1);
        signIn(owner);
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> text(badge, 0).equals(home.getString(R.string.notices_unread, 2)));
        final RecyclerView again = openList();
        // There are now 24 messages, but only 21 items appear before any scrolling.
        waitFor(() -> again.getAdapter().getItemCount() == 21);
        assertEquals("new1", name(again, 0));
        assertEquals(2, again.getAdapter().getItemViewType(1)); // the unread save and like first
        assertEquals("n21", name(again, 2));
        assertEquals(4, again.getAdapter().getItemViewType(2)); // then the read ones
        // A RecyclerView with no size lays out nothing and cannot scroll. Giving it a 600 px tall
        // frame and then scrolling 5000 px reaches the end, which must load the rest.
        again.layout(0, 0, 1080, 600);
        again.scrollBy(0, 5000);
        // 25 items are the 24 messages plus the same one extra item, and the oldest, "n0", sits
        // last at index 23.
        assertEquals(25, again.getAdapter().getItemCount());
        assertEquals("n0", name(again, 23));
    }

    @Test
    public void aLongPressDeletesThePressedNotification() {
        String owner = unique("o") + "@example.com";
        String ownerId = user(owner);
        String viewer = unique("v") + "@example.com";
        user(viewer);
        send(ownerId, 1, "a0", 0);
        send(ownerId, 1, "a1", 0);
        signIn(owner);
        final RecyclerView list = openList();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // This keeps the View object of row 1, which is a0, the older message below a1.
        View pressed = row(list, 1);
        assertEquals("a0", text(pressed, R.id.nick_name_tv));
        signIn(viewer);
        send(ownerId, 1, "a2", 0);
        signIn(owner);
        // a2 is inserted on top, so a0's row moves to index 2 while pressed still refers to the
        // same view.
        MessageFetcher.Instance.fetch(); // arrives while the list is open: rows move down
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        pressed.performLongClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        // The count drops to 3 and a1 stays at index 1, which shows the deletion followed the
        // pressed view's current row, a0, and not its old index.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("a1", name(list, 1));
        // A freshly opened list reloads from the server, so this checks the deletion was stored
        // there too.
        final RecyclerView reopened = openList();
        waitFor(() -> reopened.getAdapter().getItemCount() == 3);
        assertEquals("a1", name(reopened, 1));
    }

    @Test
    public void tappingANotificationOpensItsSenderAndItsFile() {
        String owner = unique("o") + "@example.com";
        String ownerId = user(owner);
        // user() leaves this account signed in, so both messages below come from viewerId.
        String viewerId = user(unique("v") + "@example.com");
        send(ownerId, 2, "img", 0);
        // "vid" is sent last, so it is row 0, and asset type 1 makes the file tap open the video
        // player.
        send(ownerId, 1, "vid", 1);
        signIn(owner);
        final RecyclerView list = openList();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        Activity host = (Activity) list.getContext();
        row(list, 0).findViewById(R.id.user_head_iv).performClick();
        Intent member = shadowOf(host).getNextStartedActivity();
        assertEquals(MembersAccountActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(viewerId, ((com.leo.network.model.BaseMemberBean) member.getSerializableExtra("bean")).uid);
        row(list, 0).findViewById(R.id.share_img).performClick();
        Intent video = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals("fvid", video.getStringExtra("extra_file_id"));
        // Row 1 is "img" with asset type 0, which opens the content detail screen.
        row(list, 1).findViewById(R.id.share_img).performClick();
        assertEquals(ContentDetailActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /** The pager from its intent's extras, over the files the base screen loaded, on file i. */
    static ContentsDetailViewPager pager(MyBaseBean base, int i) {
        // open(base) must run first, because the extras below read base's item list and next URL
        // from BaseCache. isOwner is true only when the auth role is 2.
        BaseDetailActivity detail = open(base);
        Intent intent = new Intent(detail, ContentsDetailViewPager.class)
                .putExtra("pos", i).putExtra("base_name", base.getShareBaseName()).putExtra("base_id", base.getId())
                .putExtra("base_next_url", BaseCache.getInstance().getBase(base.getId()).getNextUrl())
                .putExtra("isOwner", base.getAuthRole() == 2);
        return Robolectric.buildActivity(ContentsDetailViewPager.class, intent).setup().get();
    }

    @Test
    public void thePagerSwipesLikesSharesAndReports() throws Exception {
        String owner = unique("o") + "@example.com";
        MyBaseBean base = baseOf(owner);
        put(base.getId(), png("a.png"), 0);
        put(base.getId(), png("b.png"), 0);
        login(unique("v") + "@example.com");
        ContentsDetailViewPager pager = pager(base, 0);
        ((ViewPager) pager.findViewById(R.id.picture_view_pager)).setCurrentItem(1);
        // This is the file at pager position 1, the one just selected, so every action below
        // applies to it.
        final BaseResource second = BaseCache.getInstance().getItems().get(1);
        pager.findViewById(R.id.like).performClick();
        waitFor(() -> onServer(second).liked);
        assertEquals("1", text(pager, R.id.like_count));
        pager.findViewById(R.id.share_button).performClick();
        top(pager).findViewById(R.id.share_facebook).performClick();
        waitFor(() -> onServer(second).shareCount == 1);
        pager.findViewById(R.id.option_button).performClick();
        top(pager).findViewById(R.id.report).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        Intent chat = shadowOf(pager).getNextStartedActivity();
        // Earlier clicks may also have started activities. The loop skips queued intents until it
        // reaches the one flagged as a report chat.
        while (!chat.getBooleanExtra("extra_is_report", false)) {
            chat = shadowOf(pager).getNextStartedActivity();
        }
        assertEquals(base.getOwnerId(), chat.getStringExtra("extra_uid"));
        assertEquals(second.fileId, chat.getStringExtra("extra_is_file_id"));

        signIn(owner);
        List<MessageBean> inbox = api().getMessages(XBaseHeader.Instance.getHeadersMap(), 0).toBlocking().first().data;
        // The newest message in the uploader's inbox names this file.
        assertEquals(second.fileId, inbox.get(0).mContent.mFileId); // the like reached the uploader
    }

    @Test
    public void thePagerDownloadsAVideoPlaysAndSavesIt() throws Exception {
        MyBaseBean base = baseOf(unique("o") + "@example.com");
        final BaseResource video = put(base.getId(), file("v.mp4", new byte[]{1, 2, 3}), 1);
        login(unique("v") + "@example.com");
        final ContentsDetailViewPager pager = pager(base, 0);
        // The play button appears only once the file is ready.
        waitFor(() -> pager.findViewById(R.id.vid_play_button).getVisibility() == View.VISIBLE);
        pager.findViewById(R.id.vid_play_button).performClick();
        Intent play = shadowOf(pager).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        // The played file has the 3 bytes uploaded, so the whole file came down.
        assertEquals(3, new File(play.getStringExtra("filepath")).length());

        pager.findViewById(R.id.download_btn).performClick();
        Intent choose = shadowOf(pager).getNextStartedActivity();
        ChooseClassifyActivity chooser = Robolectric.buildActivity(ChooseClassifyActivity.class, choose).setup().get();
        chooser.findViewById(R.id.download_btn).performClick();
        // The chooser's result is fed back to the pager under request code 2003, as Robolectric
        // would not deliver it by itself.
        shadowOf(pager).receiveResult(choose, 2003, shadowOf(chooser).getResultIntent());
        assertEquals("1", text(pager, R.id.download_count));
        waitFor(() -> onServer(video).downloadCount == 1);
    }

    @Test
    public void theOwnerDeletesAFileFromThePager() throws Exception {
        MyBaseBean base = baseOf(unique("o") + "@example.com");
        // No other account signs in after baseOf, unlike the viewer tests.
        final BaseResource file = put(base.getId(), png("a.png"), 0);
        final ContentsDetailViewPager pager = pager(base, 0);
        pager.findViewById(R.id.option_button).performClick();
        top(pager).findViewById(R.id.delete).performClick();
        waitFor(pager::isFinishing);
        // After the pager finishes, the server no longer returns the file.
        assertNull(onServer(file));
    }
}
