/*
 * Queries MediaStore images for id, file path and MIME type, newest first, and turns each row into
 * an AssetBean. The folder filter runs in code on each row, not in the query.
 */
package com.leo.privacyshare.Settings;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's photos, read from MediaStore.
 */
public final class AlbumManager {

    private AlbumManager() {
    }

    /**
     * The photos in {@code folderPath}, or all of them for null, newest first; each with its
     * MediaStore id and folder.
     */
    public static List<AssetBean> loadPhotoFromGalleryAll(Context context, String folderPath) {
        List<AssetBean> photos = new ArrayList<>();
        // No selection is passed, so every image row comes back. The column order here fixes the
        // indexes 0, 1 and 2 that are read below.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE},
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // The query can return null; that case gives an empty list.
        if (cursor == null) {
            return photos;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows with no path are skipped. When a folder is given, a row is kept only when
                // folderPath equals FileUtil.getParentPath of its path, an exact equality test and
                // not a prefix test.
                if (path == null || (folderPath != null && !folderPath.equals(FileUtil.getParentPath(path)))) {
                    continue;
                }
                // A row counts as GIF when the MIME type is image/gif or the name ends in .gif in
                // any case, so a GIF whose MIME type is missing is still caught.
                int type = "image/gif".equals(cursor.getString(2)) || path.toLowerCase().endsWith(".gif") ? AssetBean.TYPE_GIF : AssetBean.TYPE_IMAGE;
                AssetBean photo = new AssetBean(cursor.getLong(0), false, path, type, "");
                photo.setCategoryPath(FileUtil.getParentPath(path));
                photos.add(photo);
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return photos;
    }
}
