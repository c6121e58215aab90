/*
 * Robolectric tests for the single-file viewer and the swipeable file pager, run against the
 * server through the shared helpers. Each test creates a base and uploads files, and some delete a
 * file on the server before a screen opens. Screens are built with setup(), which runs create,
 * start and resume, and then the main looper is idled so work posted in those callbacks has run
 * before any assertion. Tests that must order a reply against a user action hold requests on a
 * TestScheduler and release them with triggerActions. RxJavaHooks.reset in a finally block
 * restores RxJava's default hooks so later tests run normally.
 */
package com.leo.privacyshare.base;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.ValueHolder;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.param.FileParam;
import com.leo.privacyshare.basedetail.BaseResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import pl.droidsonroids.gif.GifImageView;
import uk.co.senab.photoview.PhotoView;

import static com.leo.privacyshare.base.ViewerKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailTest {

    /**
     * Opens the viewer on one file, passed under the "extra_base_resource" key, and returns it
     * once pending main-thread work has run.
     */
    private ContentDetailActivity open(BaseResource file) {
        Intent intent = new Intent(app(), ContentDetailActivity.class).putExtra("extra_base_resource", file);
        ContentDetailActivity activity = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The pager over the files loaded from base, on file i, as the base screen opens it. */
    private static ContentsDetailViewPager pager(MyBaseBean base, int i) {
        // The next-page URL is read from the cached base, so the base's first page must already be
        // loaded into BaseCache before this is called.
        Intent intent = new Intent(app(), ContentsDetailViewPager.class).putExtra("pos", i)
                .putExtra("base_name", base.getShareBaseName()).putExtra("base_id", base.getId())
                .putExtra("base_next_url", BaseCache.getInstance().getBase(base.getId()).getNextUrl());
        ContentsDetailViewPager pager = Robolectric.buildActivity(ContentsDetailViewPager.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    @Test
    public void thePagerLikesTheFileLikedSkipsADeletedOneAndAddsOnlyNewCachedFiles() throws Exception {
        MyBaseBean base = newBase();
        for (int i = 0; i < 22; i++) {
            upload(base.getId(), png("p" + i + ".png"), 0);
        }
        loadFiles(base.getId());
        // Copies the references, not the files: the pager flags and counts on these same objects,
        // and a later loadMore cannot shift their indexes.
        final List<BaseResource> files = new ArrayList<>(BaseCache.getInstance().getItems());
        FileParam param = new FileParam();
        param.mFileId = files.get(1).fileId;
        // Deletes file 1 directly on the server without telling the cache, so the pager has to
        // find out for itself.
        XbaseRequestClient.Instance.getXBaseApiService().deleteFile(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first();
        login(unique("fan") + "@example.com");
        ContentsDetailViewPager pager = pager(base, 0);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.picture_view_pager);
        // The pager marks the stale entry deleted; waiting for that makes the refused like below
        // deterministic.
        waitFor(() -> files.get(1).deleted);
        final View like = pager.findViewById(R.id.like);
        // From here on, requests wait on this scheduler until triggerActions, so each reply can be
        // made to arrive after a swipe.
        TestScheduler server = holdRequests();
        try {
            like.performClick();
            pages.setCurrentItem(1); // swiped before the answer
            server.triggerActions();
            // Once the held reply for file 0 is applied, the button shows file 1, which nobody
            // liked.
            waitFor(() -> !like.isSelected());
            // The like is counted on file 0, where it was made, not on the page shown when the
            // answer came.
            assertEquals(1, files.get(0).likeCount);
            assertEquals(0, files.get(1).likeCount);
            like.performClick(); // deleted: refused
            assertFalse(like.isSelected());
            pages.setCurrentItem(2);
            like.performClick();
            server.triggerActions();
            waitFor(() -> !like.isSelected());
            assertTrue(files.get(2).liked);
        } finally {
            RxJavaHooks.reset();
        }

        // the base screen loaded the next page meanwhile: the pager adds only its new files
        final List<Object> more = new ArrayList<>();
        // Loads the next page outside the pager, as the base screen would. The callback records
        // either the list or the error code, so the wait also ends on failure.
        BaseCache.getInstance().loadMore(BaseCache.getInstance().getBase(base.getId()).getNextUrl(), new BaseCache.BaseLoadCallback() {
            public void onLoaded(MyBaseBean bean, List<BaseResource> list) { more.add(list); }
            public void onFailed(int code) { more.add(code); }
        });
        waitFor(() -> !more.isEmpty());
        // Moving near the end of the loaded files lets the pager pick up what the cache gained,
        // and equal counts show that no file was added twice.
        pages.setCurrentItem(19);
        assertEquals(BaseCache.getInstance().getItems().size(), pages.getAdapter().getCount());
    }

    @Test
    public void aVideoWhoseDownloadFailedCanBeSavedAndItsAuthorsPageLeavesTheBusWhenClosed() throws Exception {
        MyBaseBean base = newBase();
        upload(base.getId(), file("v.mp4", new byte[]{1, 2, 3}), 1);
        loadFiles(base.getId());
        // With the cache directory emptied and a plain file created at its path, the download has
        // no directory to write into and fails.
        File cache = new File(Environment.getExternalStorageDirectory(), ".XBaseGallery/cache");
        File[] old = cache.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        cache.delete();
        cache.getParentFile().mkdirs();
        assertTrue(cache.createNewFile()); // the download cannot write its file
        try {
            ContentsDetailViewPager pager = pager(base, 0);
            // Task 0 disappears once the failed download has ended; clicking save before then
            // would race it.
            waitFor(() -> BaseCache.getInstance().getDownloadTask(0) == null);
            pager.findViewById(R.id.download_btn).performClick();
            // Even without a local copy, saving opens the album chooser.
            assertEquals(ChooseClassifyActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

            pager.findViewById(R.id.user_image).performClick();
            Intent author = shadowOf(pager).getNextStartedActivity();
            // Opens the author's page from the exact intent the pager sent, as the system would.
            ActivityController<MembersAccountActivity> page = Robolectric.buildActivity(MembersAccountActivity.class, author).setup();
            final RecyclerView list = (RecyclerView) page.get().findViewById(R.id.base_item_list);
            waitFor(() -> list.getAdapter().getItemCount() == 2);
            // Takes the page through the rest of its lifecycle. After destroy, a bus event that
            // would refresh the list must leave it alone.
            page.pause().stop().destroy();
            RxBus.getInstance().post(new ValueHolder(base.getId()));
            shadowOf(Looper.getMainLooper()).idle();
            // The unchanged count shows the destroyed page no longer reacts to bus events.
            assertEquals(2, list.getAdapter().getItemCount());

            Intent noMember = new Intent(author);
            // Without the "bean" extra, the page finishes itself during setup.
            noMember.removeExtra("bean");
            assertTrue(Robolectric.buildActivity(MembersAccountActivity.class, noMember).setup().get().isFinishing());
        } finally {
            // Removes the blocking file so that later runs can create the cache directory.
            cache.delete();
        }
    }

    @Test
    public void showsASharedImageZoomableAndAGifAnimated() throws Exception {
        String baseId = newBase().getId();
        final ContentDetailActivity image = open(upload(baseId, png("wide.png"), 0));
        final PhotoView wide = (PhotoView) image.findViewById(R.id.zoom_image_view2);
        waitFor(() -> wide.getDrawable() != null);
        // A decoded PNG is shown in the zoomable view, and the view with id sv stays hidden.
        assertTrue(wide.canZoom());
        assertEquals(View.GONE, image.findViewById(R.id.sv).getVisibility());

        File gif = new File(app().getCacheDir(), unique("g") + ".gif");
        // Writes a real 8x8 GIF so the GIF decoder gets valid data.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif);
        ContentDetailActivity animated = open(upload(baseId, gif, 3));
        final GifImageView view = (GifImageView) animated.findViewById(R.id.gif_iv);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        assertTrue(view.getDrawable() instanceof GifDrawable);
        // Tapping the animation closes the viewer.
        view.performClick();
        assertTrue(animated.isFinishing());
    }

    @Test
    public void aFileDeletedOnTheServerShowsTheDeletedView() throws Exception {
        BaseResource file = upload(newBase().getId(), png("gone.png"), 0);
        FileParam param = new FileParam();
        param.mFileId = file.fileId;
        XbaseRequestClient.Instance.getXBaseApiService().deleteFile(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first();
        // The file object from upload still looks live, so the deleted view can only come from
        // what the viewer learns after it opens.
        final ContentDetailActivity activity = open(file);
        waitFor(() -> activity.findViewById(R.id.delete_content).getVisibility() == View.VISIBLE);
    }
}
