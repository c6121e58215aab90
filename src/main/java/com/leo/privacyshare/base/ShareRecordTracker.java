/*
 * Counts the distinct files opened since the last dismissed share dialog and says when the dialog
 * is due; hasShared asks BaseRecords whether the share is already recorded.
 */
package com.leo.privacyshare.base;

import com.leo.privacyshare.BaseRecords;

import java.util.HashSet;
import java.util.Set;

/**
 * The share gate of a needShare base for a user who has not shared it: the first FREE_VIEWS
 * files open freely, then opening asks for a share; a closed share dialog gives the same number
 * of views again.
 */
public final class ShareRecordTracker {

    static final int FREE_VIEWS = 3;

    /**
     * A set, so opening the same file twice counts once: views a, b, a leave size 2, and no dialog
     * is due yet.
     */
    private final Set<String> viewed = new HashSet<>();

    public static boolean hasShared(String baseId, String uid) {
        return BaseRecords.Instance.contains(baseId, uid);
    }

    public boolean shouldShowShareDialog() {
        return viewed.size() >= FREE_VIEWS;
    }

    public void recordView(String fileId) {
        viewed.add(fileId);
    }

    public void onDialogDismissed() {
        viewed.clear();
    }
}
