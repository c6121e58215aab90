/*
 * Exercises uploads from start to finish under Robolectric. Files written to the emulated external
 * storage are sent to bases from the share screen, the system gallery picker, the vault gallery
 * and the upload queue screen. The network is switched on and off through the ConnectivityManager
 * shadow. Each test signs in a fresh user, creates bases through BaseCache and starts uploads
 * through a screen or BatchUploader. It then polls with await until the base's tasks in
 * BaseCache.loadUploads empty out or fail, and finally reloads the base to count its files. Names
 * come from unique() so tests sharing the app singletons and server data stay apart; tests that
 * inspect the whole queue first cancel and remove what earlier tests left there.
 */
package com.leo.privacyshare.ui.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.param.BanParam;
import com.leo.privacyshare.ActionPanelListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.UploadManager;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.cloud.upload.BatchUploader;
import com.leo.privacyshare.core.upload.UploadTask;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fileclassify.FileClassifyManager;
import com.leo.privacyshare.fragment.GalleryFragment;
import com.leo.privacyshare.fragment.GridFragment;
import com.leo.privacyshare.fragment.LocalPhotoFragment;
import com.leo.privacyshare.fragment.UploadPhotoFragment;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    /** The phone's gallery for the test: the photos listed in {@code photos}, no videos. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so a test can fill it before Robolectric creates the provider;
         * severalGalleryPhotosGoInOneBatch clears and refills it before registering.
         */
        static final List<String> photos = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // URIs without "images" in them get null instead of a cursor.
            if (!u.toString().contains("images")) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "mime_type"});
            for (int i = 0; i < photos.size(); i++) {
                // Ids start at 1 in list order, _data holds the file's path, and every row is
                // typed as a JPEG.
                cursor.addRow(new Object[]{i + 1, photos.get(i), "image/jpeg"});
            }
            return cursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return u; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final App app = App.getInstance();
    private final BaseCache cache = BaseCache.Instance;
    private BaseCache.DataCallback dataCallback;

    @Test
    public void oneGalleryPhotoIsUploadedWithItsDescription() throws IOException {
        login(unique("a"));
        MyBaseBean base = createBase(true, true);
        File photo = file("DCIM/" + unique("d") + "/a.jpg");
        // The intent names the single asset to share, by the photo's path, and the target base's
        // id.
        Intent intent = new Intent(app, ShareActivity.class)
                .putExtra("share_activity_assetbean", new AssetBean(1, false, photo.getPath(), 0, ""))
                .putExtra("extra_base_id", base.getId()).putExtra("extra_share_isfromlocal", true);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        ((EditText) share.findViewById(R.id.et_desc)).setText("sunset");
        assertEquals("134", ((TextView) share.findViewById(R.id.tv_count)).getText().toString());

        // With no network, pressing the send control shows the no-network toast, leaves the screen
        // open and queues nothing for the base.
        network(false);
        share.findViewById(R.id.tv_option_image_content).performClick();
        assertEquals(app.getString(R.string.no_net_toupload), ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        assertTrue(uploadsOf(base).isEmpty());

        network(true);
        // Once back online, the same press closes the screen at once; the upload continues
        // afterwards, and the base ends up with one file carrying the typed description.
        share.findViewById(R.id.tv_option_image_content).performClick();
        assertTrue(share.isFinishing());
        awaitUploaded(base);
        List<BaseResource> files = files(base);
        assertEquals(1, files.size());
        assertEquals("sunset", files.get(0).description);
        assertTrue(files.get(0).url.startsWith("file:"));
    }

    @Test
    public void severalGalleryPhotosGoInOneBatch() throws IOException {
        login(unique("b"));
        MyBaseBean base = createBase(true, true);
        String dir = "DCIM/" + unique("d");
        // Cleared before filling because the list is static and keeps entries from earlier runs.
        Gallery.photos.clear();
        Gallery.photos.addAll(Arrays.asList(file(dir + "/a.jpg").getPath(), file(dir + "/b.jpg").getPath()));
        // Registered before the activity is built so the album query already finds these two
        // photos.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Intent intent = new Intent(app, SystemGalleryActivity.class).putExtra("base_id", base.getId());
        SystemGalleryActivity gallery = Robolectric.buildActivity(SystemGalleryActivity.class, intent).setup().get();

        ListView albums = list(gallery, LocalPhotoFragment.class);
        // Both photos sit in one directory, and the test expects exactly one album for them.
        await(() -> albums.getAdapter().getCount() == 1);
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        RecyclerView grid = grid(gallery, UploadPhotoFragment.class, 2);
        // Tapping both cells selects them, and the upload button's label counts the selection.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        TextView upload = (TextView) gallery.findViewById(R.id.upload_btn);
        assertEquals("Upload (2)", upload.getText().toString());
        upload.performClick();
        // The picker closes once the batch is handed off, before the files arrive, so the queue is
        // awaited separately.
        await(gallery::isFinishing);
        awaitUploaded(base);
        assertEquals(2, files(base).size());
    }

    @Test
    public void vaultFilesUploadAndThePrivateAlbumAsksForTheLock() throws IOException {
        login(unique("c"));
        MyBaseBean base = createBase(true, false);
        String folder = unique("Trip");
        FileClassifyManager.getInstance().addClassify(folder, FileClassifyManager.getInstance().getClassifyItems(), 2);
        // Files are written straight into the vault directory with the .xtmi suffix and then
        // filed: one in the private album, two in the new folder.
        FileUtil.hideToClassify(file(".XBaseGallery/" + unique("p") + ".jpg.xtmi").getPath(), FileClassifyManager.PRIVATE_ALBUM, app, null);
        FileUtil.hideToClassify(file(".XBaseGallery/" + unique("f") + ".jpg.xtmi").getPath(), folder, app, null);
        FileUtil.hideToClassify(file(".XBaseGallery/" + unique("g") + ".jpg.xtmi").getPath(), folder, app, null);
        LockManager lock = (LockManager) ManagerRegistry.getManager("mgr_lock");
        // A password is set and the lock engaged, so opening the private album has to go through
        // the lock screen first.
        lock.setPassword(LockManager.TYPE_PASSWD, "1234");
        lock.lock();
        Intent intent = new Intent(app, GalleryActivity.class).putExtra("base_id", base.getId())
                .putExtra("isPrivate", true).putExtra("extra_admin", true);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ListView folders = list(gallery, GalleryFragment.class);
        // Waits until the list has one row for each folder FileClassifyManager knows.
        await(() -> folders.getAdapter().getCount() == FileClassifyManager.getInstance().getClassifyItems().size());

        tapFolder(folders, FileClassifyManager.PRIVATE_ALBUM);
        ShadowActivity shadow = shadowOf(gallery);
        // The lock screen is started for a result; returning RESULT_OK to it opens the album,
        // whose grid holds its one file.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(LockScreenActivity.class.getName(), asked.intent.getComponent().getClassName());
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
        // One file is selected in the private album.
        grid(gallery, GridFragment.class, 1).getChildAt(0).performClick();

        // Going back to the folder list keeps that selection, so picking one file in the second
        // folder brings the count to 2.
        gallery.onBackPressed();
        tapFolder(folders, folder);
        grid(gallery, GridFragment.class, 2).getChildAt(0).performClick();
        TextView upload = (TextView) gallery.findViewById(R.id.upload_btn);
        assertEquals("Upload (2)", upload.getText().toString());
        upload.performClick();
        // The press answers with the share_finish toast before the files have arrived.
        assertEquals(app.getString(R.string.share_finish), ShadowToast.getTextOfLatestToast());
        awaitUploaded(base);
        List<BaseResource> files = files(base);
        assertEquals(2, files.size());
        // Sent under the name without the vault's suffix.
        assertTrue(files.get(0).url.endsWith(".jpg"));
    }

    @Test
    public void chooseABaseToShareAVaultFileTo() throws IOException {
        login(unique("d"));
        MyBaseBean open = createBase(true, true);
        createBase(false, true);
        // The user's bases as the server has them (the cache still holds earlier tests' bases).
        final List<Boolean> refreshed = new ArrayList<>();
        dataCallback = new BaseCache.DataCallback() {
            public void onSuccess(boolean ok) { refreshed.add(ok); }
            public void onError(int code) { }
        };
        cache.addDataCallback(dataCallback);
        // The first onSuccess after the callback is added marks the refresh as done; its ok value
        // is not checked.
        await(() -> !refreshed.isEmpty());
        AssetBean asset = new AssetBean(0, false, file(".XBaseGallery/" + unique("h") + ".jpg.xtmi").getPath(), 0, "");
        ChooseBaseActivity choose = Robolectric.buildActivity(ChooseBaseActivity.class,
                new Intent(app, ChooseBaseActivity.class).putExtra("choosebase_share_assetbean", asset)).setup().get();
        RecyclerView bases = (RecyclerView) choose.findViewById(R.id.choose_base_recyclerview);
        // Of the user's two bases, only the one created with authUpload true is offered, so the
        // chooser shows a single row.
        await(() -> bases.getChildCount() == 1);
        bases.getChildAt(0).performClick();
        // The share screen is started for a result with the chosen base's id and extra_from set to
        // 1; returning RESULT_OK from it closes the chooser.
        ShadowActivity.IntentForResult share = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(open.getId(), share.intent.getStringExtra("extra_base_id"));
        assertEquals(1, share.intent.getIntExtra("extra_from", 0));
        shadowOf(choose).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertTrue(choose.isFinishing());
    }

    @Test
    public void theQueueShowsAFailureCancelsAndUploadsAgain() throws IOException {
        login(unique("e"));
        MyBaseBean base = createBase(true, true);
        File photo = file("DCIM/" + unique("d") + "/a.jpg");
        File other = file("DCIM/" + unique("d") + "/b.jpg");
        // The queue holds earlier tests' failed uploads.
        for (UploadTask left : cache.loadUploads()) {
            left.cancel();
            // Each leftover task is both cancelled and removed from the cache, so uploadsOf sees
            // only this test's tasks.
            cache.remove(left);
        }
        network(false);
        // Offline, both uploads fail and stay queued in the order given; the first one is kept for
        // the retry.
        batch(base, photo, other);
        await(() -> uploadsOf(base).get(0).isFailed() && uploadsOf(base).get(1).isFailed());
        UploadTask task = uploadsOf(base).get(0);

        Intent intent = new Intent(app, UploadActivity.class).putExtra("base_id", base.getId());
        UploadActivity queue = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        RecyclerView rows = (RecyclerView) queue.findViewById(R.id.recycler_view);
        await(() -> rows.getChildCount() == 2);
        // Each failed row shows the failure text and a visible retry button.
        assertEquals("Upload failed", ((TextView) rows.getChildAt(0).findViewById(R.id.progress_tv)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.reupload_iv).getVisibility());

        // Cancelling the second row takes its task out of the queue, leaving only the first.
        rows.getChildAt(1).findViewById(R.id.cancel_iv).performClick();
        assertEquals(Arrays.asList(task), uploadsOf(base));

        network(true);
        // The screen hears the upload go from pending through its progress to done.
        final List<Integer> states = new ArrayList<>();
        // Each state is passed on to the screen's onUploadStateChanged as well, so the screen
        // still follows the task while the test records the sequence.
        task.setListener((t, state) -> {
            states.add(state);
            queue.onUploadStateChanged(t, state);
        });
        // Retrying with the network back finishes the screen with toFresh set in its result; the
        // task reports uploading twice, then done, and its uploaded bytes equal the photo's 100
        // KiB.
        rows.getChildAt(0).findViewById(R.id.reupload_iv).performClick();
        await(queue::isFinishing);
        assertTrue(shadowOf(queue).getResultIntent().getBooleanExtra("toFresh", false));
        assertEquals(Arrays.asList(UploadTask.STATE_UPLOADING, UploadTask.STATE_UPLOADING, UploadTask.STATE_DONE), states);
        assertEquals(photo.length(), task.getUploadedBytes());
        assertEquals(1, files(base).size());
    }

    @Test
    public void theQueueClosesWhenUploadsWhoseRowsWereNotShownAreDone() throws IOException {
        login(unique("g"));
        MyBaseBean base = createBase(true, true);
        for (UploadTask left : cache.loadUploads()) {
            left.cancel();
            cache.remove(left);
        }
        File[] photos = new File[12]; // more rows than the screen shows
        for (int i = 0; i < photos.length; i++) {
            photos[i] = file("DCIM/" + unique("d") + "/p.jpg");
        }
        // All twelve uploads start before the screen opens; it must still finish once all are
        // done, including rows it never laid out, and the base then holds twelve files.
        batch(base, photos);
        Intent intent = new Intent(app, UploadActivity.class).putExtra("base_id", base.getId());
        UploadActivity queue = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        await(queue::isFinishing);
        assertEquals(12, files(base).size());
    }

    @Test
    public void aDeletedBasesUploadsAreDropped() throws IOException {
        login(unique("f"));
        MyBaseBean gone = createBase(true, true);
        MyBaseBean kept = createBase(true, true);
        final List<String> heard = new ArrayList<>();
        // The listener only counts change notices; they are cleared once the kept base's upload
        // has failed, so the next notice comes from the deletion.
        ActionPanelListener listener = () -> heard.add("change");
        UploadManager.Instance.addListener(listener);
        network(false);
        // Offline, so all three uploads fail and are still queued when the base is deleted.
        batch(gone, file("DCIM/" + unique("d") + "/a.jpg"), file("DCIM/" + unique("d") + "/b.jpg"));
        batch(kept, file("DCIM/" + unique("d") + "/c.jpg"));
        await(() -> uploadsOf(kept).size() == 1 && uploadsOf(kept).get(0).isFailed());
        heard.clear();

        // Deleting the base drops its two tasks from the cache, while the kept base's task stays
        // there and in getUploads.
        UploadManager.Instance.onBaseDeleted(gone.getId());
        await(() -> !heard.isEmpty());
        UploadManager.Instance.removeListener(listener);
        assertTrue(uploadsOf(gone).isEmpty());
        assertEquals(1, uploadsOf(kept).size());
        assertTrue(UploadManager.Instance.getUploads().containsAll(uploadsOf(kept)));
    }

    @Test
    public void whoMayNotUploadIsRefused() throws IOException {
        String ownerEmail = unique("owner");
        login(ownerEmail);
        MyBaseBean adminsOnly = createBase(false, true);
        MyBaseBean open = createBase(true, true);
        File photo = file("DCIM/" + unique("d") + "/a.jpg");

        // Not a member.
        login(unique("stranger"));
        // The photo, made under the owner's login, is sent by a user who has not joined the open
        // base.
        batch(open, photo);
        awaitFailed(open);

        // A member of a base only its owner uploads to.
        String memberEmail = unique("member");
        // login returns the signed-in user's id, which the ban below names.
        String member = login(memberEmail);
        join(adminsOnly);
        join(open);
        batch(adminsOnly, photo);
        awaitFailed(adminsOnly);
        // hasFailed reports true once a queued upload has failed.
        assertTrue(UploadManager.Instance.hasFailed());

        // Banned from uploading by the owner.
        login(ownerEmail);
        // The owner makes the ban directly through the API and checks its ok flag before signing
        // back in as the member.
        BanParam ban = new BanParam();
        ban.mBaseId = open.getId();
        ban.mUid = member;
        ban.mDays = 1;
        ban.mFlag = 1;
        assertTrue(XbaseRequestClient.Instance.getXBaseApiService().banMember(XBaseHeader.Instance.getHeadersMap(), ban).toBlocking().first().ok);
        login(memberEmail);
        batch(open, photo);
        awaitFailed(open);
        // None of the refused uploads leaves a file in either base.
        assertEquals(0, files(open).size());
        assertEquals(0, files(adminsOnly).size());
    }

    // Helpers

    private void awaitFailed(MyBaseBean base) {
        // Only the base's last task is checked because the base can still hold an earlier failed
        // task, as the open base does when the banned member's upload is added after the
        // stranger's.
        await(() -> !uploadsOf(base).isEmpty() && uploadsOf(base).get(uploadsOf(base).size() - 1).isFailed());
    }

    private void batch(MyBaseBean base, File... photos) {
        List<AssetBean> assets = new ArrayList<>();
        for (File photo : photos) {
            assets.add(new AssetBean(0, false, photo.getPath(), 0, ""));
        }
        // The completion callback does nothing; tests watch the queue through uploadsOf instead.
        BatchUploader.Instance.upload(assets, base.getId(), () -> { }, true);
    }

    private void tapFolder(ListView folders, String name) {
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // Each row is built anew with getView(i, null, ...) to read its album_name; the first
            // match is clicked, and a missing name fails the test.
            if (name.equals(((TextView) folders.getAdapter().getView(i, null, folders).findViewById(R.id.album_name)).getText().toString())) {
                folders.performItemClick(folders.getAdapter().getView(i, null, folders), i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Polls until a fragment of the type is attached and has created its view, then looks it
        // up again to return it.
        await(() -> find(activity, type) != null && find(activity, type).getView() != null);
        return find(activity, type);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static ListView list(FragmentActivity activity, Class<? extends Fragment> type) {
        return (ListView) fragment(activity, type).getView().findViewById(R.id.album_list);
    }

    private static RecyclerView grid(FragmentActivity activity, Class<? extends Fragment> type, int items) {
        RecyclerView grid = (RecyclerView) fragment(activity, type).getView().findViewById(R.id.recycler_view);
        // Waits for exactly the expected number of bound cells before returning the grid.
        await(() -> grid.getChildCount() == items);
        return grid;
    }

    private List<UploadTask> uploadsOf(MyBaseBean base) {
        List<UploadTask> tasks = new ArrayList<>();
        // Filters the whole queue read from the cache by base id, keeping the cache's order.
        for (UploadTask task : cache.loadUploads()) {
            if (task.getBaseId().equals(base.getId())) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    private void awaitUploaded(MyBaseBean base) {
        // A base counts as finished once none of its tasks remain queued, so this also passes at
        // once for a base that never had any.
        await(() -> uploadsOf(base).isEmpty());
    }

    /** The base's files as listed with its contents; the base's file count agrees. */
    private List<BaseResource> files(MyBaseBean base) {
        final List<List<BaseResource>> loaded = new ArrayList<>();
        // Loads the base together with its file list; a failed load throws inside the callback,
        // and only the first answer is returned.
        cache.loadBase(base.getId(), "", true, "", new BaseCache.BaseLoadCallback() {
            @Override
            public void onLoaded(MyBaseBean info, List<BaseResource> list) {
                assertEquals(list.size(), info.getShareBaseFileCount());
                loaded.add(list);
            }

            @Override
            public void onFailed(int code) {
                throw new AssertionError("load failed: " + code);
            }
        });
        await(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    /** Signs the user in, opening the account on first use. */
    private String login(String email) {
        final List<Boolean> done = new ArrayList<>();
        // Sign-up fails for an address that already has an account, in which case the same address
        // and password log in instead; either way the final answer must be success.
        AccountManager.getInstance().signup(email + "@example.com", "pw", (status, ok, code) -> done.add(ok));
        await(() -> !done.isEmpty());
        if (!done.get(0)) {
            done.clear();
            AccountManager.getInstance().login(email + "@example.com", "pw", (status, ok, code) -> done.add(ok));
            await(() -> !done.isEmpty());
        }
        assertTrue(done.get(0));
        return AccountManager.getInstance().getUserId();
    }

    private MyBaseBean createBase(boolean authUpload, boolean isPublic) {
        final List<MyBaseBean> made = new ArrayList<>();
        // Blocks until the create callback answers and returns the bean it delivered; the name is
        // unique per call.
        cache.createBase(unique("base"), "", authUpload, isPublic, (success, message, bean, error) -> made.add(bean));
        await(() -> !made.isEmpty());
        return made.get(0);
    }

    private void join(MyBaseBean base) {
        final List<Boolean> done = new ArrayList<>();
        // Only onNext is handled, and the join must answer ok.
        cache.joinBase(base.getId(), new com.leo.network.XbaseSubscriber<com.leo.network.OkJson<String>>() {
            @Override
            public void onNext(com.leo.network.OkJson<String> json) {
                done.add(json.ok);
            }
        });
        await(() -> !done.isEmpty());
        assertTrue(done.get(0));
    }

    private File file(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Every file is 100 KiB of zero bytes, the size the retry test compares the uploaded bytes
        // with.
        Files.write(file.toPath(), new byte[100 * 1024]);
        return file;
    }

    private void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On installs a connected Wi-Fi network as the active one; off removes the active network
        // entirely, which the app treats as having no connection.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static String unique(String prefix) {
        // The nanoTime suffix keeps names distinct across calls and tests sharing one server.
        return prefix + System.nanoTime();
    }

    private static void await(BooleanSupplier done) {
        // Polls for up to 30 seconds: each round advances the main looper by 10 ms so posted
        // callbacks and delayed messages run, then sleeps 5 ms so background threads can progress,
        // and fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
