/*
 * Walks the hidden folder tree depth first, skips subfolders named cache and share, and picks out
 * files whose path carries the hidden suffix but has no record. Each such file goes to
 * FileUtil.hideToClassify with an empty folder name and is collected as an AssetBean. The batch is
 * handed to FileClassifyManager only when at least one file was found. scan blocks for the whole
 * walk.
 */
package com.leo.privacyshare.manager.media;

import android.content.Context;

import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fileclassify.FileClassifyManager;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks through the vault's hidden folder for hidden files that have no record (left from an
 * earlier install, or by an interrupted hide), records them in no folder and hands them to
 * FileClassifyManager as pending assets, so the user can be offered to move them.
 */
public class MediaScanner {

    private final Context context;

    public MediaScanner(Context context) {
        this.context = context;
    }

    public void scan() {
        List<AssetBean> found = new ArrayList<>();
        scanDir(new File(FileUtil.getHiddenDir()), found);
        if (!found.isEmpty()) {
            FileClassifyManager.getInstance().addPendingAssets(found);
        }
    }

    private void scanDir(File dir, List<AssetBean> found) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable folder, so a missing hidden folder
        // simply yields nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (file.isDirectory()) {
                if (!"cache".equals(file.getName()) && !"share".equals(file.getName())) {
                    scanDir(file, found);
                }
            } else if (!FileUtil.stripHiddenSuffix(path).equals(path) && !LocalPrivacyManager.isRecorded(path)) {
                FileUtil.hideToClassify(path, "", context, null);
                found.add(new AssetBean(0, false, path, LocalPrivacyManager.typeOf(path), ""));
            }
        }
    }
}
