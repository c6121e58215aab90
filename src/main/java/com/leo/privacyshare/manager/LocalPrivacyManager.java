/*
 * Keeps a cached, newest-first list of hidden assets read from the HIDE_IMAGE_URI records. The
 * cache is guarded by lock and reread when stale or when asked. refresh marks it stale and,
 * outside a batch, notifies HIDE_IMAGE_URI observers. Unhide, delete and share work on the files
 * directly; unhide and delete drop the record and the FileClassifyManager entry through forget,
 * which does not mark the cache stale. The static helpers read the phone's media (videos from
 * MediaStore, photos through AlbumManager) and group files by parent directory.
 */
package com.leo.privacyshare.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppConstants;
import com.leo.privacyshare.Settings.AlbumManager;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.data.model.FolderBean;
import com.leo.privacyshare.data.model.ImageFolder;
import com.leo.privacyshare.fileclassify.FileClassifyManager;
import com.leo.privacyshare.provider.PrivacyProvider;
import com.leo.privacyshare.utils.DateUtil;
import com.leo.privacyshare.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The vault: the hidden photos and videos recorded under AppConstants.HIDE_IMAGE_URI (fetched,
 * unhidden back to where they came from, deleted, copied out for sharing) and the phone's photo
 * and video folders to hide from. Changes made between beginBatch and endBatch are announced
 * once, at endBatch; refresh announces them at once (a change on HIDE_IMAGE_URI) and makes the
 * next fetch read the records again.
 */
public class LocalPrivacyManager {

    public interface FetchListener {
        /**
         * Called on the thread that fetched.
         */
        void onFetchDone(List<AssetBean> assets);
    }

    /**
     * Guards assets, stale and batchDepth; fetchAssets reads the database while holding it, so a
     * concurrent fetch waits.
     */
    private final Object lock = new Object();
    /**
     * Null until the first fetch, and only replaced, never changed in place.
     */
    private List<AssetBean> assets;
    /**
     * Starts true so the first fetch reads the records.
     */
    private boolean stale = true;
    /**
     * Nesting count of beginBatch calls; notifications are held back while it is above zero.
     */
    private int batchDepth;

    /**
     * Hands all hidden assets, newest first, to the listener; {@code reload} reads the records
     * again even if nothing changed since the last fetch.
     */
    public void fetchAssets(FetchListener listener, boolean reload) {
        List<AssetBean> result;
        synchronized (lock) {
            if (reload || stale || assets == null) {
                assets = loadHiddenAssets();
                stale = false;
            }
            // Each listener gets its own copy, so callers may change it without touching the
            // cache.
            result = new ArrayList<>(assets);
        }
        // Called after the lock is released, on the calling thread.
        listener.onFetchDone(result);
    }

    public void beginBatch() {
        synchronized (lock) {
            batchDepth++;
        }
    }

    public void endBatch() {
        synchronized (lock) {
            // An unmatched endBatch does not go negative, and it still refreshes.
            if (batchDepth > 0) {
                batchDepth--;
            }
        }
        // Every endBatch marks the cache stale, but only the outermost notifies. For example:
        // begin, begin, end (depth 1, stale only), end (depth 0, notify).
        refresh();
    }

    public void refresh() {
        synchronized (lock) {
            // Stale is set even inside a batch, so a fetch during the batch already reads fresh
            // records.
            stale = true;
            if (batchDepth > 0) {
                return;
            }
        }
        // Sent after the lock is released.
        App.getInstance().getContentResolver().notifyChange(AppConstants.HIDE_IMAGE_URI, null);
    }

    /**
     * Makes sure the folders unhidden files go back to exist.
     */
    public void prepareUnhide() {
        // The mkdirs results are not checked here; unhide checks its own destination folder.
        new File(FileUtil.getHiddenDir()).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
    }

    public String unhideImage(String path) {
        return unhide(path);
    }

    /**
     * Puts a hidden video back where it came from. See unhide for the results.
     */
    public static String unhideVideo(String path) {
        return unhide(path);
    }

    /**
     * Puts a hidden file back where it came from (or in Pictures/Movies when it came from no
     * folder of the phone) and drops its record; an encrypted one (ImageCryptor) goes back
     * decrypted. Returns the restored path, or null for no path, "-1" when the hidden file is
     * gone, "0" when it has no record, "4" when there is no room for the copy a rename can't do,
     * "-2" when it can't be written.
     */
    private static String unhide(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File hidden = new File(path);
        // isFile is false both for a missing path and for a directory, and either gives "-1".
        if (!hidden.isFile()) {
            return "-1";
        }
        // A file without a record is left where it is.
        String[] record = queryRecord(path);
        if (record == null) {
            return "0";
        }
        // Checked before moving, since after a rename the hidden path no longer exists.
        boolean encrypted = ImageCryptor.isEncrypted(path);
        // restorePath picks a free name, so an existing file at the origin is not overwritten.
        File dest = new File(restorePath(path, record[0]));
        File dir = dest.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "-2";
        }
        // An encrypted file is never renamed and always goes through copyDecrypted. A plain file
        // tries a rename first, which can fail for example across storage volumes, and then falls
        // back to copying.
        if (encrypted || !hidden.renameTo(dest)) {
            // Checks room for the hidden file's length in the destination folder before copying.
            if (!FileUtil.hasEnoughSpace(hidden.length(), dir.getPath(), 10)) {
                return "4";
            }
            if (!FileUtil.copyDecrypted(hidden, dest)) {
                return "-2";
            }
            // If the hidden original can't be deleted after copying, the restored path is still
            // returned, but forget is skipped, so the record and the hidden file remain.
            if (!hidden.delete()) {
                return dest.getAbsolutePath();
            }
        }
        // Reached after a successful rename, or after a copy whose original was deleted.
        forget(path);
        return dest.getAbsolutePath();
    }

    /**
     * Where a hidden file goes when it leaves the vault: its old place, or Pictures (Movies for a
     * video) when it has none; a free name next to it when that is taken.
     */
    public static String restorePath(String hiddenPath, String originPath) {
        String target = originPath;
        if (TextUtils.isEmpty(target)) {
            // Decided only by the hidden file's video suffixes.
            String dir = isVideo(hiddenPath) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            target = FileUtil.combinePath(Environment.getExternalStoragePublicDirectory(dir).getAbsolutePath(),
                    FileUtil.stripHiddenSuffix(new File(hiddenPath).getName()));
        }
        // Also applied to a recorded origin, so an origin now taken by another file gets a
        // different free name.
        return FileUtil.freePath(target);
    }

    /**
     * Deletes a hidden file and its record.
     */
    public static boolean deleteHiddenFile(String path) {
        File file = new File(path);
        // A file already gone still counts as deleted: its record is dropped and true is returned.
        if (file.exists() && !file.delete()) {
            return false;
        }
        forget(path);
        return true;
    }

    /**
     * A plain (decrypted) copy of a hidden file for sharing, under its own name. Returns its
     * path, or "" for no path, "-1" when the file is gone, "4" when there is no room, "-2" when
     * the copy can't be written.
     */
    public String decryptForShare(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File hidden = new File(path);
        if (!hidden.isFile()) {
            return "-1";
        }
        // Copies go to a share folder inside the hidden directory.
        File dir = new File(FileUtil.getHiddenDir(), "share");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "-2";
        }
        if (!FileUtil.hasEnoughSpace(hidden.length(), dir.getPath(), 10)) {
            return "4";
        }
        // The name drops the hidden suffix, so repeated shares of the same file use the same name.
        File copy = new File(dir, FileUtil.stripHiddenSuffix(hidden.getName()));
        return FileUtil.copyDecrypted(hidden, copy) ? copy.getAbsolutePath() : "-2";
    }

    /**
     * Whether a file can be moved away from where it is.
     */
    public static boolean isFileAccessible(String path) {
        File file = new File(path);
        // A move needs read access to the file and write access to its folder.
        return file.isFile() && file.canRead() && file.getParentFile().canWrite();
    }

    public static boolean isEncrypted(String path) {
        return ImageCryptor.isEncrypted(path);
    }

    public static boolean isVideo(String path) {
        // Matched case-sensitively, unlike the ".mp4" check in typeOf.
        return path.endsWith(".xtmv") || path.endsWith(".leotmv");
    }

    /**
     * The type of a file kept in the vault: 1 video, 3 gif, 0 image.
     */
    public static int typeOf(String path) {
        // For example, "a.MP4" and "b.xtmv" are videos, while "c.XTMV" is not and falls through to
        // the gif/image check.
        if (isVideo(path) || path.toLowerCase(Locale.US).endsWith(".mp4")) {
            return AssetBean.TYPE_VIDEO;
        }
        return FileUtil.isGif(path) ? AssetBean.TYPE_GIF : AssetBean.TYPE_IMAGE;
    }

    /**
     * The recorded hidden files that are still there, newest first.
     */
    private static List<AssetBean> loadHiddenAssets() {
        List<AssetBean> list = new ArrayList<>();
        // Sorted by hide time, newest first, with a higher id first on ties.
        Cursor cursor = App.getInstance().getContentResolver().query(AppConstants.HIDE_IMAGE_URI,
                new String[]{PrivacyProvider.ID, PrivacyProvider.IMAGE_PATH, PrivacyProvider.IMAGE_DIR,
                        PrivacyProvider.ORIGIN_PATH, PrivacyProvider.CLASSIFY, PrivacyProvider.EXTRA},
                null, null, PrivacyProvider.HIDE_TIME + " DESC, " + PrivacyProvider.ID + " DESC");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 id, 1 path, 2 dir, 3 origin, 4 classify,
                // 5 extra.
                String path = cursor.getString(1);
                // Records whose file is gone are skipped, but they stay in the database.
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                int type = typeOf(path);
                AssetBean asset = new AssetBean(cursor.getLong(0), false, path, type, cursor.getString(4));
                String origin = cursor.getString(3);
                // The folder shown is the origin's parent when there is an origin, otherwise the
                // stored directory column.
                asset.setCategoryPath(origin != null ? FileUtil.getParentPath(origin) : cursor.getString(2));
                if (type == AssetBean.TYPE_VIDEO) {
                    // For videos the extra column is taken as the duration text.
                    asset.setDuration(cursor.getString(5));
                }
                list.add(asset);
            }
        } finally {
            // Closed even if reading throws.
            cursor.close();
        }
        return list;
    }

    public static boolean isRecorded(String path) {
        return queryRecord(path) != null;
    }

    /**
     * {origin path} of a recorded hidden file, or null when it has no record.
     */
    private static String[] queryRecord(String path) {
        // Matched on the normalized path, the same form forget deletes by, so both reach the same
        // row.
        Cursor cursor = App.getInstance().getContentResolver().query(AppConstants.HIDE_IMAGE_URI,
                new String[]{PrivacyProvider.ORIGIN_PATH}, PrivacyProvider.IMAGE_PATH + "=?",
                new String[]{FileUtil.normalizePath(path)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first match is read. A null origin still counts as recorded and gives
            // {null}, which restorePath treats as having no origin.
            return cursor.moveToFirst() ? new String[]{cursor.getString(0)} : null;
        } finally {
            cursor.close();
        }
    }

    private static void forget(String path) {
        App.getInstance().getContentResolver().delete(AppConstants.HIDE_IMAGE_URI,
                PrivacyProvider.IMAGE_PATH + "=?", new String[]{FileUtil.normalizePath(path)});
        // Also drops it from FileClassifyManager's folders.
        FileClassifyManager.getInstance().removeAsset(path);
    }

    /**
     * The phone's photo folders, each with its images, newest first.
     */
    public static List<ImageFolder> getImageFolders(Context context) {
        // LinkedHashMap keeps folders in the order their first image appears in AlbumManager's
        // list.
        Map<String, List<AssetBean>> byDir = new LinkedHashMap<>();
        for (AssetBean image : AlbumManager.loadPhotoFromGalleryAll(context, null)) {
            List<AssetBean> images = byDir.get(image.getCategoryPath());
            if (images == null) {
                images = new ArrayList<>();
                byDir.put(image.getCategoryPath(), images);
            }
            images.add(image);
        }
        List<ImageFolder> folders = new ArrayList<>();
        for (Map.Entry<String, List<AssetBean>> entry : byDir.entrySet()) {
            ImageFolder folder = new ImageFolder();
            // Named by the last path segment, so two directories with the same last name show the
            // same name.
            folder.setName(new File(entry.getKey()).getName());
            folder.setImages(entry.getValue());
            folders.add(folder);
        }
        return folders;
    }

    /**
     * The phone's photo folder at {@code position} in getImageFolders, or null.
     */
    public static ImageFolder loadImageFolder(int position, Context context) {
        List<ImageFolder> folders = getImageFolders(context);
        // Rebuilds the whole list on each call; an out-of-range position gives null.
        return position >= 0 && position < folders.size() ? folders.get(position) : null;
    }

    /**
     * The phone's video folders, the one with the newest video first.
     */
    public static List<FolderBean> getVideoFolders(Context context) {
        // Videos come newest-modified first, so each folder is created by its newest video, whose
        // id becomes the cover id.
        Map<String, FolderBean> byDir = new LinkedHashMap<>();
        for (AssetBean video : queryVideos(context, null)) {
            FolderBean folder = byDir.get(video.getCategoryPath());
            if (folder == null) {
                folder = new FolderBean(new File(video.getCategoryPath()).getName(), video.getCategoryPath(), video.getId());
                byDir.put(video.getCategoryPath(), folder);
            }
            // Each video in the directory adds one to its folder's count.
            folder.setCount(folder.getCount() + 1);
        }
        return new ArrayList<>(byDir.values());
    }

    /**
     * The videos of one of the phone's video folders, newest first.
     */
    public static List<AssetBean> getVideos(FolderBean folder) {
        // Uses the application context, so no activity is needed; UploadVideoFragment calls this
        // off the main thread.
        return queryVideos(App.getInstance(), folder.getPath());
    }

    private static List<AssetBean> queryVideos(Context context, String dir) {
        List<AssetBean> list = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Reads every video and filters by directory in Java, not in the query.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION},
                null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // A null dir means all videos; otherwise only files whose parent path equals dir
                // exactly.
                if (path == null || (dir != null && !dir.equals(FileUtil.getParentPath(path)))) {
                    continue;
                }
                // Phone videos get an empty classify name.
                AssetBean video = new AssetBean(cursor.getLong(0), false, path, AssetBean.TYPE_VIDEO, "");
                video.setCategoryPath(FileUtil.getParentPath(path));
                // DURATION is read as a long and formatted by DateUtil.
                video.setDuration(DateUtil.formatDuration(cursor.getLong(2)));
                list.add(video);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
