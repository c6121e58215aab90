/*
 * Keeps the vault's folder list in memory as a singleton, and every public method except the copy
 * is synchronized on the instance. Folder names are read from a JSON array in the preferences on
 * first use and written back whenever a user folder is added, renamed or removed. An asset's
 * folder is written to its hide record through the content resolver. The usual cycle is reset,
 * then buildFolders with freshly fetched assets, then addPendingAssets for files that have no
 * record. Moves, renames and deletes then update the records, the names and the in-memory lists
 * together.
 */
package com.leo.privacyshare.fileclassify;

import android.content.ContentValues;

import com.leo.privacyshare.App;
import com.leo.privacyshare.AppConstants;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.provider.PrivacyProvider;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The vault's folders: "All" (every hidden asset) first, "Private Album" second, then the
 * user's folders, the newest first. Their names are kept in the preferences; an asset's folder
 * is kept in its hide record. The list handed out is the one kept here, changed in place.
 */
public final class FileClassifyManager {

    public static final String ALL = "All";
    public static final String PRIVATE_ALBUM = "Private Album";
    private static final String KEY_FOLDERS = "vault_folders";

    private static FileClassifyManager instance;

    /**
     * Index 0 is All and index 1 is Private Album once buildFolders has run, and user folders
     * start at 2; that is why the position checks below reject anything under 2.
     */
    private final List<ClassifyItem> items = new ArrayList<>();
    /**
     * Only the user folders' names, the newest first, in the order they are listed after the two
     * fixed folders.
     */
    private final List<String> folderNames = new ArrayList<>();
    /**
     * Files found without a record; they are shown in All and dropped from here once
     * moveToClassify files them.
     */
    private final List<AssetBean> pendingAssets = new ArrayList<>();

    private FileClassifyManager() {
        try {
            // An empty stored value is parsed as an empty array, and malformed JSON drops every
            // saved name instead of failing.
            JSONArray saved = new JSONArray(PrefsUtil.getString(KEY_FOLDERS).isEmpty() ? "[]" : PrefsUtil.getString(KEY_FOLDERS));
            for (int i = 0; i < saved.length(); i++) {
                folderNames.add(saved.getString(i));
            }
        } catch (JSONException e) {
            folderNames.clear();
        }
        // Built with no assets so that All and Private Album exist from the first call, and
        // getClassify(ALL) never returns null.
        buildFolders(new ArrayList<AssetBean>());
    }

    public static synchronized FileClassifyManager getInstance() {
        if (instance == null) {
            instance = new FileClassifyManager();
        }
        return instance;
    }

    public synchronized List<ClassifyItem> getClassifyItems() {
        return items;
    }

    /**
     * The folders' names, in the order of getClassifyItems.
     */
    public synchronized List<String> getFolderNames() {
        // A fresh copy on each call, so callers can't change the folder list through it.
        List<String> names = new ArrayList<>();
        for (ClassifyItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    public synchronized ClassifyItem getClassify(String name) {
        for (ClassifyItem item : items) {
            // Names are matched exactly and case-sensitively, and the first match wins.
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Hidden files the vault found with no record (see MediaScanner), to offer for the private
     * album.
     */
    public synchronized List<AssetBean> getPendingAssets() {
        // A copy, so callers can iterate it while moveToClassify removes filed assets.
        return new ArrayList<>(pendingAssets);
    }

    public synchronized void addPendingAssets(List<AssetBean> assets) {
        pendingAssets.addAll(assets);
        ClassifyItem all = getClassify(ALL);
        for (AssetBean asset : assets) {
            // Path equality keeps a file already listed in All from appearing twice; new files go
            // to the front.
            if (!all.assets.contains(asset)) {
                all.assets.add(0, asset);
            }
        }
    }

    /**
     * Empties the folders (and the pending assets) before the assets are fetched again.
     */
    public synchronized void reset() {
        // The ClassifyItem objects stay in place; only their contents go.
        for (ClassifyItem item : items) {
            item.assets.clear();
        }
        pendingAssets.clear();
    }

    /**
     * Fills the folders from the fetched assets; a folder named by an asset and not yet kept is
     * added at the end.
     */
    public synchronized void buildFolders(List<AssetBean> assets) {
        // Starts over: new ClassifyItem objects replace the old ones, so items an adapter held
        // from before are not refilled.
        items.clear();
        ClassifyItem all = new ClassifyItem(ALL);
        all.assets.addAll(assets);
        // Pending files stay at the front of All through a rebuild, unless the fetched list
        // already has them by path.
        for (AssetBean pending : pendingAssets) {
            if (!all.assets.contains(pending)) {
                all.assets.add(0, pending);
            }
        }
        items.add(all);
        items.add(new ClassifyItem(PRIVATE_ALBUM));
        for (String name : folderNames) {
            items.add(new ClassifyItem(name));
        }
        for (AssetBean asset : assets) {
            String name = asset.getClassifyName();
            // Unfiled assets, and any filed as All, are listed only in All.
            if (name.isEmpty() || ALL.equals(name)) {
                continue;
            }
            ClassifyItem item = getClassify(name);
            // Example: an asset filed as "Trips" with no kept name makes a Trips folder at the end
            // of the list and stores the name, so the folder survives the next start.
            if (item == null) {
                item = new ClassifyItem(name);
                items.add(item);
                folderNames.add(name);
                saveNames();
            }
            item.assets.add(asset);
        }
    }

    /**
     * Makes folder {@code name} (kept at position 2, the user's newest) and puts it into
     * {@code list} at {@code position}. Returns that position, or -1 for an empty or taken name.
     */
    public synchronized int addClassify(String name, List<ClassifyItem> list, int position) {
        // A null name, a name that is blank after trimming, or a name equal to an existing folder,
        // All and Private Album included, gives -1.
        if (name == null || name.trim().isEmpty() || getClassify(name) != null) {
            return -1;
        }
        ClassifyItem item = new ClassifyItem(name);
        folderNames.add(0, name);
        saveNames();
        // Position 2 puts the folder right after the two fixed folders; min guards a list shorter
        // than two.
        items.add(Math.min(2, items.size()), item);
        // When the caller passes the kept list itself, the item is already in it and adding again
        // would list it twice; a null list just skips this step.
        if (list != null && list != items) {
            list.add(position, item);
        }
        // Example: addClassify("Trips", getClassifyItems(), 5) inserts at 2 and returns 2, while
        // passing an adapter's own list and 3 inserts there and returns 3.
        return list == items ? 2 : position;
    }

    /**
     * Renames one of the user's folders; its assets follow. Returns its position, or -1 for "All",
     * "Private Album", a bad position or an empty or taken name.
     */
    public synchronized int renameFolder(int position, String name) {
        // A name held by any folder is rejected, including this folder's own current name.
        if (position < 2 || position >= items.size() || name == null || name.trim().isEmpty() || getClassify(name) != null) {
            return -1;
        }
        ClassifyItem item = items.get(position);
        // The records are updated first, matched by the old folder name, so every hidden file
        // filed there follows and not just the ones loaded in memory.
        setRecordsClassify(item.name, name);
        folderNames.set(folderNames.indexOf(item.name), name);
        saveNames();
        item.name = name;
        for (AssetBean asset : item.assets) {
            asset.setClassifyName(name);
        }
        return position;
    }

    /**
     * Deletes one of the user's folders; its assets stay hidden, in "All" only. "All" and
     * "Private Album" can't be deleted.
     */
    public synchronized boolean deleteFolder(int position) {
        if (position < 2 || position >= items.size()) {
            return false;
        }
        // The files themselves are not touched; All's list is left as it is, so they still show
        // there.
        ClassifyItem item = items.remove(position);
        setRecordsClassify(item.name, "");
        folderNames.remove(item.name);
        saveNames();
        for (AssetBean asset : item.assets) {
            asset.setClassifyName("");
        }
        return true;
    }

    /**
     * Files hidden assets under folder {@code name}, made if it is new (taking them out of the
     * one they were in).
     */
    public synchronized void moveToClassify(List<AssetBean> assets, String name) {
        // A new name is created as a user folder first. An empty or blank name fails there, and
        // the lookup below then returns null and ends the call.
        if (getClassify(name) == null) {
            addClassify(name, null, 0);
        }
        ClassifyItem target = getClassify(name);
        // Filing into All changes nothing, since every asset is already listed there.
        if (target == null || ALL.equals(name)) {
            return;
        }
        // Iterates a copy because the passed list may be one of the folders' own lists, which this
        // loop shrinks.
        for (AssetBean asset : new ArrayList<>(assets)) {
            ContentValues values = new ContentValues();
            values.put(PrivacyProvider.CLASSIFY, name);
            // Only the record with this exact path is refiled.
            App.getInstance().getContentResolver().update(AppConstants.HIDE_IMAGE_URI, values,
                    PrivacyProvider.IMAGE_PATH + "=?", new String[]{asset.getPath()});
            pendingAssets.remove(asset);
            for (ClassifyItem item : items) {
                int index = item.assets.indexOf(asset);
                // The asset leaves every other folder, Private Album included, but stays in All.
                // Where it stays, the stored bean gets the new name too, since it may be a
                // different object that is equal by path.
                if (index >= 0 && item != target && !ALL.equals(item.name)) {
                    item.assets.remove(index);
                } else if (index >= 0) {
                    item.assets.get(index).setClassifyName(name);
                }
            }
            asset.setClassifyName(name);
            if (!target.assets.contains(asset)) {
                // Added at the front, matching the newest-first order.
                target.assets.add(0, asset);
            }
        }
    }

    /**
     * Takes a hidden asset that left the vault out of every folder.
     */
    public synchronized void removeAsset(String path) {
        // A bean with only the path is enough, because equality looks at nothing else.
        AssetBean gone = new AssetBean(0, false, path, 0, "");
        for (ClassifyItem item : items) {
            item.assets.remove(gone);
        }
        pendingAssets.remove(gone);
    }

    /**
     * Whether a copy of the folder's files fits on the phone's storage.
     */
    public synchronized boolean hasEnoughSpace(ClassifyItem item) {
        long size = 0;
        for (AssetBean asset : item.assets) {
            // File.length returns 0 for a missing file, so such files add nothing to the total.
            size += new File(asset.getPath()).length();
        }
        return FileUtil.hasEnoughSpace(size, FileUtil.getStorageRoot(), 10);
    }

    /**
     * Copies the folder's files, still hidden in the vault, back into the phone's gallery
     * (decrypted when encrypted). True when every file was copied.
     */
    public boolean copyToSystemGallery(ClassifyItem item) {
        List<AssetBean> assets;
        // Only the snapshot is taken under the lock. The slow copying runs unlocked, so other
        // calls aren't blocked meanwhile, and changes to the folder don't affect this run.
        synchronized (this) {
            assets = new ArrayList<>(item.assets);
        }
        boolean copied = true;
        for (AssetBean asset : assets) {
            String path = asset.getPath();
            // The gallery destination comes from LocalPrivacyManager.restorePath given the vault
            // path; its parent folder is created when missing.
            File dest = new File(LocalPrivacyManager.restorePath(path, null));
            if (!(dest.getParentFile().isDirectory() || dest.getParentFile().mkdirs())
                    || !FileUtil.copyDecrypted(new File(path), dest)) {
                // A failure marks the result false, but the loop goes on with the remaining files.
                copied = false;
            } else if (asset.getType() == AssetBean.TYPE_VIDEO) {
                // Only files that were copied are registered with the MediaStore; gifs take the
                // image route.
                FileUtil.addVideoToMediaStore(dest.getPath(), App.getInstance());
            } else {
                FileUtil.addImageToMediaStore(dest.getPath(), App.getInstance());
            }
        }
        return copied;
    }

    private void setRecordsClassify(String from, String to) {
        ContentValues values = new ContentValues();
        values.put(PrivacyProvider.CLASSIFY, to);
        // Refiles every record whose folder column equals from, in a single update.
        App.getInstance().getContentResolver().update(AppConstants.HIDE_IMAGE_URI, values,
                PrivacyProvider.CLASSIFY + "=?", new String[]{from});
    }

    private void saveNames() {
        // Saved as a JSON array of strings, the shape the constructor parses back.
        PrefsUtil.putString(KEY_FOLDERS, new JSONArray(folderNames).toString());
    }
}
