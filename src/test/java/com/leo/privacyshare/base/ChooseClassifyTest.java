/*
 * Exercises ChooseClassifyActivity, the album chooser, in the modes picked by the "extra_from"
 * extra: 1 and 2 hide a phone photo or video into an album, 3 and 4 move already hidden files
 * between albums, and a "base_resource" extra saves a shared base's file. Albums are made through
 * FileClassifyManager and hidden files are recorded by the LocalPrivacyManager from
 * ManagerRegistry. After each run the test refetches the records and reads the album a file ended
 * up in. Rows are found by laying out the chooser's RecyclerView by hand and indexing its children
 * by their shown names.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.basesecret.R;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fileclassify.FileClassifyManager;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.ManagerRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import static com.leo.privacyshare.base.ViewerKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseClassifyTest {

    /**
     * Both managers are process-wide, so albums and hidden files made in one test are still there
     * in the next; the statically imported unique helper is used for album names.
     */
    private final FileClassifyManager folders = FileClassifyManager.getInstance();
    private final LocalPrivacyManager vault = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");

    /**
     * The caller's intent is re-aimed at the chooser. The idle runs work the activity posted
     * during setup, so the list is filled before rows() reads it.
     */
    private ChooseClassifyActivity open(Intent intent) {
        intent.setClass(app(), ChooseClassifyActivity.class);
        ChooseClassifyActivity activity = Robolectric.buildActivity(ChooseClassifyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The chooser's rows, laid out: album name to row. */
    private Map<String, View> rows(ChooseClassifyActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.classify_recycler_view);
        // The list is measured and laid out by hand, because a RecyclerView creates child views
        // only when laid out. The 4000-pixel height lets every album row be attached at once,
        // since getChildCount only sees attached rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are keyed by their shown name; if two rows shared a name, the later one would
            // replace the earlier in the map.
            rows.put(((TextView) list.getChildAt(i).findViewById(R.id.classify_name)).getText().toString(), list.getChildAt(i));
        }
        return rows;
    }

    private void choose(ChooseClassifyActivity activity, String name) {
        rows(activity).get(name).performClick();
    }

    /** Hides a phone photo into an album as the hide screens do; returns the hidden path. */
    private String hidden(String album) throws Exception {
        // The photo is copied into hidden storage with the .xtmi suffix and then filed under the
        // album. The refresh and fetch that follow rebuild the folder list from the recorded
        // assets, so the chooser sees the album's contents.
        String path = FileUtil.copyToHidden(app(), png("m.png").getPath(), ".xtmi");
        FileUtil.hideToClassify(path, album, app(), null);
        vault.refresh();
        vault.fetchAssets(new LocalPrivacyManager.FetchListener() {
            public void onFetchDone(List<AssetBean> assets) {
                folders.buildFolders(assets);
            }
        }, true);
        return path;
    }

    private AssetBean recorded(String hiddenPath) {
        final List<AssetBean> all = new ArrayList<>();
        vault.fetchAssets(new LocalPrivacyManager.FetchListener() {
            public void onFetchDone(List<AssetBean> assets) {
                all.addAll(assets);
            }
        }, true);
        // A probe bean carrying only the path is matched through indexOf. The list is read
        // straight after fetchAssets returns, so its listener has to have run by then, and a path
        // with no record gives -1 and get throws.
        return all.get(all.indexOf(new AssetBean(0, false, hiddenPath, 0, "")));
    }

    private String classifyOf(String hiddenPath) {
        return recorded(hiddenPath).getClassifyName();
    }

    @Test
    public void hidesPhonePhotosAndVideosIntoTheChosenAlbum() throws Exception {
        String album = unique("Trip");
        folders.addClassify(album, folders.getClassifyItems(), 2);
        File photo = png("a.png");
        // The bytes form a minimal MP4 ftyp header, enough for a file to pass as a video.
        File video = file("b.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String[] suffixes = {".xtmi", ".xtmv"};
        File[] files = {photo, video};
        // Mode 1 hides the photo and mode 2 the video; each bean's type argument is mode - 1 and
        // each hidden copy's suffix is picked the same way.
        for (int mode = 1; mode <= 2; mode++) {
            ArrayList<AssetBean> beans = new ArrayList<>();
            beans.add(new AssetBean(0, false, files[mode - 1].getPath(), mode - 1, ""));
            beans.get(0).setDuration("0:03");
            final ChooseClassifyActivity activity = open(new Intent().putExtra("extra_from", mode).putExtra("extra_choose_list", beans));
            choose(activity, album);
            activity.findViewById(R.id.download_btn).performClick();
            waitFor(activity::isFinishing);
            // Hiding ends with result code 2003: the original is gone, and the copy named name
            // plus suffix sits in the hidden dir under the chosen album.
            assertEquals(2003, shadowOf(activity).getResultCode());
            assertFalse(files[mode - 1].exists());
            File hidden = new File(FileUtil.getHiddenDir(), files[mode - 1].getName() + suffixes[mode - 1]);
            assertTrue(hidden.exists());
            assertEquals(album, classifyOf(hidden.getPath()));
        }
        // The duration set on the bean before hiding is carried into the vault record.
        assertEquals("0:03", recorded(new File(FileUtil.getHiddenDir(), "b.mp4.xtmv").getPath()).getDuration());

        // a video that can't be hidden, then one already encrypted: that one is not encrypted and filed again
        String encrypted = unique("e") + ".mp4";
        File done = file(encrypted, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        assertTrue(new ImageCryptor().encrypt(done.getPath()));
        ArrayList<AssetBean> beans = new ArrayList<>();
        beans.add(new AssetBean(0, false, new File(done.getParentFile(), "gone.mp4").getPath(), 1, ""));
        beans.add(new AssetBean(0, false, done.getPath(), 1, ""));
        ChooseClassifyActivity activity = open(new Intent().putExtra("extra_from", 2).putExtra("extra_choose_list", beans));
        choose(activity, album);
        activity.findViewById(R.id.download_btn).performClick();
        // A dialog appears after the press, and its right button lets the run go on.
        ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_right_button).performClick();
        waitFor(activity::isFinishing);
        assertFalse(new File(FileUtil.getHiddenDir(), encrypted + ".xtmv").exists());
    }

    @Test
    public void movesHiddenFilesToAnotherAlbumButNotThePrivateOne() throws Exception {
        String first = unique("A");
        String second = unique("B");
        folders.addClassify(first, folders.getClassifyItems(), 2);
        folders.addClassify(second, folders.getClassifyItems(), 2);
        String path = hidden(first);
        AssetBean bean = new AssetBean(0, false, path, 0, first);

        ChooseClassifyActivity activity = open(new Intent().putExtra("extra_from", 3).putExtra("extra_choose_bean", bean));
        // When moving hidden files, "Private Album" is not offered as a target.
        assertFalse(rows(activity).containsKey("Private Album"));
        choose(activity, second);
        activity.findViewById(R.id.download_btn).performClick();
        waitFor(activity::isFinishing);
        // A move ends with RESULT_OK, not the 2003 that hiding returns.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(second, classifyOf(path));

        ArrayList<AssetBean> list = new ArrayList<>();
        list.add(bean);
        // Mode 4 takes the same bean in list form and moves it back to the first album.
        activity = open(new Intent().putExtra("extra_from", 4).putExtra("extra_choose_list", list));
        choose(activity, first);
        activity.findViewById(R.id.download_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals(first, classifyOf(path));
    }

    @Test
    public void createsAnAlbumWithANewNonEmptyName() throws Exception {
        String taken = unique("Taken");
        folders.addClassify(taken, folders.getClassifyItems(), 2);
        ArrayList<AssetBean> beans = new ArrayList<>();
        beans.add(new AssetBean(0, false, png("c.png").getPath(), 0, ""));
        ChooseClassifyActivity activity = open(new Intent().putExtra("extra_from", 1).putExtra("extra_choose_list", beans));
        // Laying out the list first makes the screen usable before the create dialogs open.
        rows(activity);
        String name = unique("New");
        // Three inputs are tried in turn: a name already taken, a blank name, and a new name. Only
        // the new one creates an album; a later success does not replace the earlier
        // folder_name_illegal toast.
        for (String input : new String[]{taken, "  ", name}) {
            activity.findViewById(R.id.tv_option_image_content).performClick();
            EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
            dialog.getInputBox().setText(input);
            dialog.findViewById(R.id.rv_dialog_right_button).performClick();
        }
        assertEquals(app().getString(R.string.folder_name_illegal), ShadowToast.getTextOfLatestToast());
        assertEquals(1, java.util.Collections.frequency(folders.getFolderNames(), taken));
        assertTrue(folders.getFolderNames().contains(name));
        // The album just created becomes the chooser's current choice and shows up as a row.
        assertEquals(name, activity.getCurrentClassify().name);
        assertTrue(rows(activity).containsKey(name));

        // with no album of one's own to move a file into, the first one made is chosen and takes it
        while (folders.deleteFolder(2)) {
        }
        String path = hidden("");
        activity = open(new Intent().putExtra("extra_from", 3).putExtra("extra_choose_bean", new AssetBean(0, false, path, 0, "")));
        activity.findViewById(R.id.tv_option_image_content).performClick();
        String first = unique("First");
        EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
        dialog.getInputBox().setText(first);
        dialog.findViewById(R.id.rv_dialog_right_button).performClick();
        // The new album's row is ticked without being clicked, so OK moves the file straight into
        // it.
        assertEquals(View.VISIBLE, rows(activity).get(first).findViewById(R.id.iv_check).getVisibility());
        activity.findViewById(R.id.download_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals(first, classifyOf(path));
    }

    @Test
    public void savesABaseImageIntoTheVaultAndAsksForAVideoDownload() throws Exception {
        MyBaseBean base = newBase();
        final BaseResource image = upload(base.getId(), png("s.png"), 0);
        BaseResource video = upload(base.getId(), file("v.mp4", new byte[]{1, 2, 3}), 1);
        login(unique("saver") + "@example.com");
        // the viewer has shown the image: the loader's disk cache holds it
        final String key = "networkcrypto" + image.url.substring(image.url.indexOf(':'));
        final List<Object> loaded = new ArrayList<>();
        ImageLoader.getInstance().loadImage(key, new ImageLoadListener() {
            public void onLoadingStarted(String uri, View view) {}
            public void onLoadingFailed(String uri, View view, FailReason reason) { loaded.add(reason); }
            public void onLoadingComplete(String uri, View view, android.graphics.Bitmap bitmap) { loaded.add(bitmap); }
            public void onLoadingCancelled(String uri, View view) {}
        });
        // Either outcome ends the wait, since the listener records a failure reason as well as a
        // bitmap.
        waitFor(() -> !loaded.isEmpty());

        Intent intent = new Intent().putExtra("base_name", base.getShareBaseName()).putExtra("base_id", base.getId());
        ChooseClassifyActivity activity = open(new Intent(intent).putExtra("base_resource", image));
        // The chooser opens with the base's own name as the current album.
        assertEquals(base.getShareBaseName(), activity.getCurrentClassify().name);
        activity.findViewById(R.id.download_btn).performClick();
        // For an image the result is set synchronously on the press, with need_download false, so
        // no wait is needed.
        assertEquals(2003, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("need_download", false));
        // The image is saved encrypted under .XBaseGallery/Download, named after the resource with
        // .png.xtmi added, and filed under the base's name.
        String saved = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/" + image.fileName + ".png.xtmi";
        assertTrue(ImageCryptor.isEncrypted(saved));
        assertEquals(base.getShareBaseName(), classifyOf(saved));
        // The server's download count for the file has to reach 1 after the save.
        waitFor(() -> XbaseRequestClient.Instance.getXBaseApiService()
                .getFile(XBaseHeader.Instance.getHeadersMap(), image.fileId).toBlocking().first().data.downloadCount == 1);

        // A video is not saved here; the result asks the caller to download it, carrying the
        // resource and the album name.
        activity = open(new Intent(intent).putExtra("base_resource", video));
        activity.findViewById(R.id.download_btn).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("need_download", false));
        assertEquals(video.fileId, ((BaseResource) result.getSerializableExtra("base_resource")).fileId);
        assertEquals(base.getShareBaseName(), result.getStringExtra("classify_name"));
    }
}
