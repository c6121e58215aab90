/*
 * Manages the vault's files on shared storage. Hiding has two steps: getTargetPath picks a free
 * name in the hidden folder, then moveToHidden renames the file there, or copyToHidden copies it
 * and deletes the original. Both record the hidden path, its folder and its origin through
 * recordOrigin, and hideToClassify later adds the vault folder to the same row. The other methods
 * keep the phone's MediaStore in step, copy or decrypt files, and tell file kinds, sizes and video
 * lengths. hideStatus is the one piece of shared state, read and written across threads.
 */
package com.leo.privacyshare.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.privacyshare.AppConstants;
import com.leo.privacyshare.provider.PrivacyProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The vault's file helper: storage paths, moving or copying files into the hidden folder
 * (<storage root>/.XBaseGallery, as "<name>.xtmi" / "<name>.xtmv") and recording them, the
 * phone's MediaStore entries, and file kinds, sizes and lengths.
 */
public final class FileUtil {

    public static final String HIDDEN_DIR = "/.XBaseGallery";
    /**
     * freePath checks every suffix, so a name used by any hidden file is never reused;
     * stripHiddenSuffix removes the first suffix that matches.
     */
    public static final String[] HIDDEN_SUFFIXES = {".xtmi", ".xtmv", ".leotmi", ".leotmv"};

    /**
     * The state of the current hide run: callers set -1 before it, 0 after a file was moved,
     * and copyToHidden sets 1 when a file had to be copied.
     */
    private static volatile int hideStatus = -1;

    private FileUtil() {
    }

    /**
     * All hidden paths are built from this root, so finding a hidden file depends on it being the
     * same as when the file was hidden.
     */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getHiddenDir() {
        return getStorageRoot() + HIDDEN_DIR;
    }

    /**
     * The roots of the phone's storage volumes, the primary one first.
     */
    public static String[] getStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        // The primary root goes in first, so it leads the list and the duplicate check below never
        // adds it again.
        paths.add(getStorageRoot());
        // Each entry is the app's own folder on one volume, under "<volume>/Android/data/"; an
        // entry can be null when that volume is unavailable.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                // Cutting at "/Android/data/" leaves the volume root; end is -1 for a null entry
                // or a path without that part, and such entries are skipped.
                int end = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/data/");
                if (end > 0 && !paths.contains(dir.getAbsolutePath().substring(0, end))) {
                    paths.add(dir.getAbsolutePath().substring(0, end));
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Whether {@code size} bytes fit on the volume of {@code dir} with {@code reserveMb} MB left.
     */
    public static boolean hasEnoughSpace(long size, String dir, int reserveMb) {
        // Long arithmetic keeps the reserve from overflowing int: a 5242880-byte file with a 10 MB
        // reserve needs 15728640 usable bytes.
        return new File(dir).getUsableSpace() >= size + reserveMb * 1024L * 1024L;
    }

    public static int getHideStatus() {
        return hideStatus;
    }

    public static void setHideStatus(int status) {
        hideStatus = status;
    }

    /**
     * Where a file goes in the hidden folder, before its hidden suffix: ".../.XBaseGallery/a.jpg",
     * or "a (1).jpg" when that name is taken.
     */
    public static String getTargetPath(String path) {
        // Only the base name is kept, so same-named files from different folders become "a.jpg",
        // "a (1).jpg" and so on; with the suffixes passed, a hidden "a.jpg.xtmi" also marks
        // "a.jpg" as taken.
        return freePath(combinePath(getHiddenDir(), getBaseName(path)), HIDDEN_SUFFIXES);
    }

    /**
     * Moves a file to {@code target} (from getTargetPath plus its suffix) and records where it
     * came from. Returns the new path, or "" when it can't be renamed there.
     */
    public static String moveToHidden(Context context, String src, String target) {
        File dest = new File(target);
        // The result of mkdirs is not checked; a folder that can't be made shows up as a failed
        // rename.
        dest.getParentFile().mkdirs();
        // File.renameTo does not move across filesystems, so a file on another volume gives ""
        // here and stays where it was.
        if (!new File(src).renameTo(dest)) {
            return "";
        }
        // The row is written only after the rename succeeded, so a failed move leaves no record.
        recordOrigin(context, dest.getAbsolutePath(), src);
        return dest.getAbsolutePath();
    }

    public static String normalizePath(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * Hides a file that can't be renamed into the hidden folder by copying it there under its
     * hidden name, then deletes the original (and its gallery entry) if it can. Records where it
     * came from. Returns the new path, "-1" when the file can't be read or "-2" when the copy
     * can't be written; sets the hide status to 1 on success.
     */
    public static String copyToHidden(Context context, String src, String suffix) {
        File source = new File(src);
        // Checked first so that an unreadable source gives "-1", apart from the copy failure "-2".
        if (!source.isFile() || !source.canRead()) {
            return "-1";
        }
        // Unlike moveToHidden, which takes its target, this picks the name itself: getTargetPath
        // plus the suffix passed in.
        File dest = new File(getTargetPath(src) + suffix);
        dest.getParentFile().mkdirs();
        // copyFile deletes a partial destination, so "-2" leaves no half-written file in the
        // hidden folder.
        if (!copyFile(source, dest)) {
            return "-2";
        }
        recordOrigin(context, dest.getAbsolutePath(), src);
        // The original is deleted only after the copy is recorded; if that delete fails, the
        // original and its gallery entry stay, yet the hide still returns the new path and sets
        // status 1.
        if (source.delete()) {
            removeFromMediaStore(src, context);
        }
        hideStatus = 1;
        return dest.getAbsolutePath();
    }

    /**
     * The hidden copy of {@code path} under {@code hiddenName}, if one was made before; else "".
     */
    public static String findHiddenPath(Context context, String path, String hiddenName) {
        // The hidden file must exist, and its row must name path as its origin, compared exactly
        // as passed.
        String hidden = combinePath(getHiddenDir(), hiddenName);
        if (!new File(hidden).exists()) {
            return "";
        }
        Cursor cursor = context.getContentResolver().query(AppConstants.HIDE_IMAGE_URI,
                new String[]{PrivacyProvider.ORIGIN_PATH}, PrivacyProvider.IMAGE_PATH + "=?", new String[]{hidden}, null);
        try {
            // Only the first matching row is read; a null cursor, no row or another origin all
            // give "".
            return cursor != null && cursor.moveToFirst() && path.equals(cursor.getString(0)) ? hidden : "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Files a hidden file under a vault folder, recording it if it is not yet recorded.
     * {@code extra} is kept with it (a video's duration as shown); null keeps the one it has.
     */
    public static void hideToClassify(String path, String classify, Context context, String extra) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Made absolute so it matches IMAGE_PATH as recordOrigin wrote it from getAbsolutePath.
        String hidden = normalizePath(path);
        ContentValues values = new ContentValues();
        values.put(PrivacyProvider.CLASSIFY, classify);
        if (extra != null) {
            values.put(PrivacyProvider.EXTRA, extra);
        }
        // Update first, so a row made while hiding keeps its origin and only gains the folder and
        // extra.
        if (context.getContentResolver().update(AppConstants.HIDE_IMAGE_URI, values,
                PrivacyProvider.IMAGE_PATH + "=?", new String[]{hidden}) > 0) {
            return;
        }
        // When no row matched, a new one is inserted with the path and its parent but no origin,
        // so findHiddenPath never returns it.
        values.put(PrivacyProvider.IMAGE_PATH, hidden);
        values.put(PrivacyProvider.IMAGE_DIR, getParentPath(hidden));
        context.getContentResolver().insert(AppConstants.HIDE_IMAGE_URI, values);
    }

    private static void recordOrigin(Context context, String hidden, String src) {
        ContentValues values = new ContentValues();
        values.put(PrivacyProvider.IMAGE_PATH, hidden);
        values.put(PrivacyProvider.IMAGE_DIR, getParentPath(hidden));
        values.put(PrivacyProvider.ORIGIN_PATH, normalizePath(src));
        // Any row for the same hidden path is deleted first, which keeps one row per hidden file.
        context.getContentResolver().delete(AppConstants.HIDE_IMAGE_URI, PrivacyProvider.IMAGE_PATH + "=?", new String[]{hidden});
        context.getContentResolver().insert(AppConstants.HIDE_IMAGE_URI, values);
    }

    /**
     * The file's name: "a.jpg" for "/sdcard/DCIM/a.jpg".
     */
    public static String getBaseName(String path) {
        return new File(path).getName();
    }

    public static String combinePath(String dir, String name) {
        // No double slash: "/a/" and "/a" with "b" both give "/a/b".
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    /**
     * The path without its hidden suffix: "a.jpg" for "a.jpg.xtmi".
     */
    public static String stripHiddenSuffix(String path) {
        for (String suffix : HIDDEN_SUFFIXES) {
            if (path.endsWith(suffix)) {
                return path.substring(0, path.length() - suffix.length());
            }
        }
        return path;
    }

    /**
     * {@code path}, or "name (n).ext" when the path, or it with one of the suffixes, is taken.
     */
    public static String freePath(String path, String... suffixes) {
        String base = path;
        String ext = "";
        int dot = path.lastIndexOf('.');
        // A dot counts only after the last slash, so "/x.y/file" has no extension; "/x/a.jpg"
        // splits into "/x/a" and ".jpg", so the second try is "/x/a (1).jpg".
        if (dot > path.lastIndexOf('/')) {
            base = path.substring(0, dot);
            ext = path.substring(dot);
        }
        // There is no upper bound: n grows until a candidate is free both plain and with every
        // suffix.
        for (int n = 0; ; n++) {
            String candidate = n == 0 ? path : base + " (" + n + ")" + ext;
            boolean taken = new File(candidate).exists();
            for (String suffix : suffixes) {
                taken |= new File(candidate + suffix).exists();
            }
            if (!taken) {
                return candidate;
            }
        }
    }

    public static boolean copyFile(File src, File dest) {
        return copy(src, dest, false);
    }

    /**
     * Copies a vault file out as plain bytes: decrypted when it is in ImageCryptor's format.
     */
    public static boolean copyDecrypted(File src, File dest) {
        return copy(src, dest, true);
    }

    private static boolean copy(File src, File dest, boolean decrypt) {
        // try-with-resources closes both streams whether the copy succeeds or fails.
        try (InputStream in = decrypt ? ImageCryptor.openDecrypted(src.getPath()) : new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            // read gives -1 at the end, which ends the loop; it gives 0 only for an empty buffer,
            // which never occurs here.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            // A failed copy removes the destination so no partial file remains; the caller only
            // sees false.
            dest.delete();
            return false;
        }
    }

    public static void addImageToMediaStore(String path, Context context) {
        String name = getBaseName(path).toLowerCase(Locale.US);
        // The MIME type comes from the lowercase extension; anything not gif, png or webp is
        // recorded as JPEG.
        String mime = name.endsWith(".gif") ? "image/gif" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".webp") ? "image/webp" : "image/jpeg";
        addToMediaStore(path, context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mime);
    }

    public static void addVideoToMediaStore(String path, Context context) {
        // Only .3gp is told apart; every other video is recorded as MP4.
        String mime = getBaseName(path).toLowerCase(Locale.US).endsWith(".3gp") ? "video/3gpp" : "video/mp4";
        addToMediaStore(path, context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mime);
    }

    private static void addToMediaStore(String path, Context context, Uri table, String mime) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        // DATA holds the absolute path, the key that removeFromMediaStore matches on.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // MediaStore dates are in seconds, so both millisecond clocks are divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        // Insert failures are logged and dropped; callers never see them.
        try {
            context.getContentResolver().insert(table, values);
        } catch (RuntimeException e) {
            Logger.warn("FileUtil", "add to media store failed: " + e);
        }
    }

    public static void removeFromMediaStore(String path, Context context) {
        try {
            // The Files table covers every media kind, so one delete by DATA path clears an image
            // or a video entry; no match deletes nothing.
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (RuntimeException e) {
            Logger.warn("FileUtil", "remove from media store failed: " + e);
        }
    }

    /**
     * A size as "512 B", "1.5 KB", "3.2 MB" or "1.1 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // unit starts at -1, and since bytes is at least 1024 the loop divides at least once,
        // landing on KB: 1536 gives "1.5 KB" and 1073741824 gives "1.0 GB".
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * A video's length in milliseconds; 0 when it can't be read.
     */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is a millisecond string; a bad value throws NumberFormatException, a
            // RuntimeException, and so gives 0 like an unreadable file.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Any error from release is swallowed, because an exception thrown in finally
                // would replace the returned value.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A GIF by its name (hidden suffix aside) or, for a file without one (a cache file), by its
     * "GIF8" header.
     */
    public static boolean isGif(String path) {
        if (path == null) {
            return false;
        }
        // The hidden suffix is stripped first, so "a.gif.xtmi" counts as a GIF by name.
        if (stripHiddenSuffix(path).toLowerCase(Locale.US).endsWith(".gif")) {
            return true;
        }
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(path)) {
            // A file shorter than four bytes, a short read or an unreadable file counts as not a
            // GIF.
            return in.read(head) == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A plain (not hidden) image file, by its extension.
     */
    public static boolean isImage(String path) {
        // Null becomes "" and so false; hidden names end in a vault suffix and never match.
        String name = path == null ? "" : path.toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
    }

    /**
     * The file behind a file: or content: Uri; null when there is none.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: Uri already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Other Uris are asked for the DATA column; a provider without it, or a failed query,
            // gives null instead of an exception.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
