/*
 * Runs a hidden photo through the vault from start to finish under Robolectric. A picture is
 * written under the emulated external storage, then moved or copied into hidden storage, filed
 * under a folder and dropped from the media index. It is then fetched, unhidden, deleted or found
 * again by a scan. The Media provider, registered before each test, records the paths deleted from
 * the media index so the removal can be checked. Every check on folder contents first calls
 * vault.refresh() and then fetch(), whose listener rebuilds the folder lists. Folder names and
 * paths carry System.nanoTime() so runs that share the singletons do not collide.
 */
package com.leo.privacyshare.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.leo.privacyshare.App;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fileclassify.FileClassifyManager;
import com.leo.privacyshare.manager.media.MediaScanner;
import com.leo.privacyshare.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    /** MediaStore for the test: it only notes the paths removed from it. */
    public static class Media extends ContentProvider {
        /**
         * Static so the test can read it without a handle on the provider instance Robolectric
         * creates; nothing here clears it, so checks use contains rather than exact contents.
         */
        static final List<String> removed = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return u; }
        /**
         * Records the first selection argument, which the test compares with the photo's path, and
         * reports one row deleted.
         */
        public int delete(Uri u, String s, String[] a) { removed.add(a[0]); return 1; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final App app = App.getInstance();
    private final FileClassifyManager folders = FileClassifyManager.getInstance();
    private final LocalPrivacyManager vault = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");

    @Before
    public void setUp() {
        // Registered under the MediaStore authority before every test so that removal requests
        // sent to the media index arrive at Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private File photo(String name) throws IOException {
        // A fresh nanoTime directory on each call keeps equal file names from clashing across
        // calls and tests; the file's content is its own name, so it is never empty.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + System.nanoTime() + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return file;
    }

    private List<AssetBean> fetch() {
        final List<AssetBean> result = new ArrayList<>();
        // The list is returned right after fetchAssets, so it holds assets only if onFetchDone has
        // already run by then when the last argument is false.
        vault.fetchAssets(new LocalPrivacyManager.FetchListener() {
            public void onFetchDone(List<AssetBean> assets) {
                result.addAll(assets);
                // Rebuilding the folders from the same fetched assets is what makes later
                // getClassify calls reflect the vault's records.
                folders.buildFolders(assets);
            }
        }, false);
        return result;
    }

    @Test
    public void hideIntoFolderThenUnhideAndDelete() throws IOException {
        File photo = photo("a.jpg");
        String folder = "Trip" + System.nanoTime();
        // The new folder is inserted at position 2 of the current list; folderRules checks that
        // this index is what a successful add returns.
        folders.addClassify(folder, folders.getClassifyItems(), 2);

        // as the hide screen does it: move, file under the folder, drop from the gallery
        String hidden = FileUtil.moveToHidden(app, photo.getPath(), FileUtil.getTargetPath(photo.getPath()) + ".xtmi");
        // The hidden target is the path FileUtil derives for the photo plus the .xtmi suffix; the
        // checks below compare against the path moveToHidden returns, not the requested one.
        FileUtil.hideToClassify(hidden, folder, app, photo.getParent());
        FileUtil.removeFromMediaStore(photo.getPath(), app);
        vault.refresh();
        assertFalse(photo.exists());
        assertTrue(Media.removed.contains(photo.getPath()));
        fetch();
        assertEquals(hidden, folders.getClassify(folder).assets.get(0).getPath());
        // The hidden file appears both in its own folder and in the All list.
        assertEquals(hidden, folders.getClassify("All").assets.get(0).getPath());

        // Unhiding returns the original path, restores the file there and empties the folder; a
        // second unhide of the same hidden path returns "-1".
        assertEquals(photo.getPath(), vault.unhideImage(hidden));
        assertTrue(photo.exists());
        assertTrue(folders.getClassify(folder).assets.isEmpty());
        assertEquals("-1", vault.unhideImage(hidden));

        // hidden by copying (when it can't be renamed), then deleted for good
        FileUtil.setHideStatus(-1);
        // The status is set to -1 first, so the 1 read afterwards comes from this copyToHidden
        // call and not from an earlier one.
        String copy = FileUtil.copyToHidden(app, photo.getPath(), ".xtmi");
        assertEquals(1, FileUtil.getHideStatus());
        assertFalse(photo.exists());
        FileUtil.hideToClassify(copy, folder, app, null);
        assertTrue(LocalPrivacyManager.deleteHiddenFile(copy));
        assertFalse(new File(copy).exists());
        vault.refresh();
        // The AssetBean values built here share only the path with the real ones, so these
        // contains checks match only if equality goes by path.
        assertFalse(fetch().contains(new AssetBean(0, false, copy, 0, "")));

        // a hidden file with no record is found, recorded and offered
        File orphan = new File(FileUtil.getTargetPath("b.jpg") + ".xtmi");
        // An .xtmi file created directly, with no hide step, has no record until the scan finds
        // it.
        orphan.createNewFile();
        // Reset before the scan so the pending list checked afterwards comes from this scan alone.
        folders.reset();
        new MediaScanner(app).scan();
        assertTrue(folders.getPendingAssets().contains(new AssetBean(0, false, orphan.getPath(), 0, "")));
        assertTrue(LocalPrivacyManager.isRecorded(orphan.getPath()));
    }

    @Test
    public void folderRules() throws IOException {
        String name = "Pets" + System.nanoTime();
        // Private Album is refused just as a name already taken is; a new name returns its
        // insertion index 2, and getFolderNames then lists it at 2, after Private Album at 1.
        assertEquals(-1, folders.addClassify("Private Album", folders.getClassifyItems(), 2));
        assertEquals(2, folders.addClassify(name, folders.getClassifyItems(), 2));
        assertEquals(-1, folders.addClassify(name, folders.getClassifyItems(), 2));
        assertEquals(name, folders.getFolderNames().get(2));
        assertEquals("Private Album", folders.getFolderNames().get(1));

        File photo = photo("c.jpg");
        String hidden = FileUtil.copyToHidden(app, photo.getPath(), ".xtmi");
        FileUtil.hideToClassify(hidden, name, app, null);
        String second = FileUtil.copyToHidden(app, photo("d.jpg").getPath(), ".xtmi");
        FileUtil.hideToClassify(second, name, app, null);
        vault.refresh();
        fetch();

        // Index 1 (Private Album) can be neither renamed nor deleted, and no folder may take the
        // name All; a valid rename returns the folder's index.
        assertEquals(-1, folders.renameFolder(1, "x" + name));
        assertEquals(-1, folders.renameFolder(2, "All"));
        assertEquals(2, folders.renameFolder(2, "New" + name));
        assertFalse(folders.deleteFolder(1));
        // Moving the folder's assets to Private Album empties the folder at once; after refresh
        // and fetch, both files are recorded under Private Album.
        folders.moveToClassify(folders.getClassify("New" + name).assets, "Private Album");
        assertTrue(folders.getClassify("New" + name).assets.isEmpty());
        vault.refresh();
        fetch();
        assertTrue(folders.getClassify("Private Album").assets.contains(new AssetBean(0, false, hidden, 0, "")));
        assertTrue(folders.getClassify("Private Album").assets.contains(new AssetBean(0, false, second, 0, "")));
        assertTrue(folders.getClassify("New" + name).assets.isEmpty());

        // One file is moved back before the folder is deleted; after deletion its record keeps no
        // folder name, so getClassifyName returns an empty string.
        folders.moveToClassify(Collections.singletonList(new AssetBean(0, false, hidden, 0, "")), "New" + name);
        assertTrue(folders.deleteFolder(2));
        vault.refresh();
        List<AssetBean> all = fetch();
        assertFalse(folders.getFolderNames().contains("New" + name));
        assertEquals("", all.get(all.indexOf(new AssetBean(0, false, hidden, 0, ""))).getClassifyName());
    }
}
