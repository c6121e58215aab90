/*
 * Robolectric tests for the full-screen picture viewer that pages through a base: page titles, the
 * seek bar, likes, saving into an album and sharing. open builds the fixture every test starts
 * from: a fresh base of 22 uploaded pictures with its first page loaded into BaseCache, then the
 * viewer launched on a chosen position with the total count passed in. Assertions read on-screen
 * labels through text and check the server's own copy of a file through onServer, which fetches a
 * fresh copy instead of reading cached objects. Reply-order tests hold requests on a TestScheduler
 * and reset RxJava hooks in finally.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.leo.basesecret.R;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.privacyshare.basedetail.BaseResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static com.leo.privacyshare.base.ViewerKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphMovieTest {

    /**
     * Also passed as the viewer's file count, so the title's denominator is 22 however many files
     * are cached.
     */
    private static final int FILES = 22;
    /**
     * Kept from the last open so the save test can compare the chooser's album name with the
     * base's share name.
     */
    private MyBaseBean base;

    /** A base of 22 pictures (p0 oldest), its first page loaded as the base screen does, shown from pos. */
    private GraphMovieDetailActivity open(int pos) throws Exception {
        base = newBase();
        for (int i = 0; i < FILES; i++) {
            upload(base.getId(), png("p" + i + ".png"), 0);
        }
        loadFiles(base.getId());
        Intent intent = new Intent(app(), GraphMovieDetailActivity.class).putExtra("pos", pos)
                .putExtra("base_name", base.getShareBaseName()).putExtra("base_id", base.getId())
                .putExtra("base_file_count", FILES);
        GraphMovieDetailActivity activity = Robolectric.buildActivity(GraphMovieDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Blocking fetch from the server, so the counts checked are the stored ones, not the fields of
     * the cached object.
     */
    private static BaseResource onServer(BaseResource file) {
        return XbaseRequestClient.Instance.getXBaseApiService()
                .getFile(XBaseHeader.Instance.getHeadersMap(), file.fileId).toBlocking().first().data;
    }

    @Test
    public void pagesWithTheSeekBarAndTheEdgeTaps() throws Exception {
        final GraphMovieDetailActivity activity = open(0);
        // Titles are one-based: position 0 shows "1/22".
        assertEquals("1/22", text(activity, R.id.page_title));
        activity.findViewById(R.id.next).performClick();
        assertEquals("2/22", text(activity, R.id.page_title));
        activity.findViewById(R.id.previous).performClick();
        assertEquals("1/22", text(activity, R.id.page_title));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
        // Progress is zero-based, so 21 is the last picture and is labelled 22 while dragging. The
        // page title changes only when the drag stops.
        bar.setProgress(21);
        assertEquals("22", text(activity, R.id.tv_page_index));
        // No touch events are sent here, so the stop callback is called directly to commit the
        // jump.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("22/22", text(activity, R.id.page_title));
        // the last page comes from the server; its last picture is the oldest, p0
        waitFor(() -> text(activity, R.id.explain_text).equals("p0.png"));
    }

    @Test
    public void likesAndUnlikesAPicture() throws Exception {
        GraphMovieDetailActivity activity = open(0);
        final BaseResource first = BaseCache.getInstance().getItems().get(0);
        login(unique("fan") + "@example.com");
        final View like = activity.findViewById(R.id.like);
        like.performClick();
        // Waits until the button is enabled again and the server's count has reached 1.
        waitFor(() -> like.isEnabled() && onServer(first).likeCount == 1);
        assertEquals("1", text(activity, R.id.like_count));
        like.performClick();
        // Advances the main looper's clock by 150 ms so that work the click posted with a delay
        // runs before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        waitFor(() -> like.isEnabled() && onServer(first).likeCount == 0);
        assertEquals("0", text(activity, R.id.like_count));
    }

    @Test
    public void aLikeAnsweredAfterASwipeOrNeverStaysWithItsPicture() throws Exception {
        GraphMovieDetailActivity activity = open(0);
        BaseResource first = BaseCache.getInstance().getItems().get(0);
        BaseResource second = BaseCache.getInstance().getItems().get(1);
        login(unique("fan") + "@example.com");
        final View like = activity.findViewById(R.id.like);
        TestScheduler server = holdRequests();
        try {
            like.performClick();
            activity.findViewById(R.id.next).performClick(); // swiped before the answer
            server.triggerActions();
            waitFor(like::isEnabled);
            // The late reply updates the picture where the like was made; the second picture,
            // shown at that moment, keeps its zero count.
            assertTrue(first.liked);
            assertEquals(1, first.likeCount);
            assertFalse(second.liked);
            assertEquals(0, second.likeCount);

            // the unlike gets no answer: the network drops
            activity.findViewById(R.id.previous).performClick();
            like.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            // Remembers the active network so it can be restored after the held reply is delivered
            // offline.
            ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            // Releases the held unlike while no network is active.
            server.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(cm).setActiveNetworkInfo(network);
            // After the failed unlike, the button is usable again and the picture keeps its like.
            assertTrue(like.isEnabled());
            assertTrue(first.liked);
        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void savesAPictureIntoAnAlbum() throws Exception {
        GraphMovieDetailActivity activity = open(3);
        activity.findViewById(R.id.download_btn).performClick();
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        BaseResource picked = (BaseResource) save.intent.getSerializableExtra("base_resource");
        // The save request carries the file being shown, matched by fileId.
        assertEquals(BaseCache.getInstance().getItems().get(3).fileId, picked.fileId);
        ChooseClassifyActivity chooser = Robolectric.buildActivity(ChooseClassifyActivity.class, save.intent).setup().get();
        // The chooser preselects an album named after the base.
        assertEquals(base.getShareBaseName(), chooser.getCurrentClassify().name);
        chooser.findViewById(R.id.download_btn).performClick();
        // The saved copy sits under the storage root in the gallery's Download folder, named by
        // the file name with ".png.xtmi" appended.
        String saved = com.leo.privacyshare.utils.FileUtil.getStorageRoot() + "/.XBaseGallery/Download/" + picked.fileName + ".png.xtmi";
        assertTrue(new java.io.File(saved).exists());
        // Hands the chooser's result back to the viewer as if the chooser had returned, which
        // updates the download count shown.
        shadowOf(activity).receiveResult(save.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("1", text(activity, R.id.download_count));
        waitFor(() -> onServer(picked).downloadCount == 1);
    }

    @Test
    public void sharesTheLinkToFacebookOrWhatsapp() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registers a package named com.whatsapp with the shadow package manager, giving that
        // share option a target.
        shadowOf(app().getPackageManager()).installPackage(whatsapp);
        GraphMovieDetailActivity activity = open(0);
        activity.findViewById(R.id.next).performClick();
        // The shared link names the current file, here item 1 after one step forward.
        String link = "fid=" + BaseCache.getInstance().getItems().get(1).fileId;

        activity.findViewById(R.id.share_button).performClick();
        // The share options appear in a popup window, whose view is taken from the application
        // shadow.
        View menu = shadowOf(app()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.share_facebook).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShareDialog.REQUEST_CODE, facebook.requestCode);
        assertEquals(Intent.ACTION_SEND, facebook.intent.getAction());
        assertTrue(facebook.intent.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        // Returns an OK result for the Facebook share before the second option is tried from the
        // same menu.
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_OK, null);

        menu.findViewById(R.id.share_whatapp).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The WhatsApp choice starts a chooser whose wrapped send intent targets that package.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }
}
