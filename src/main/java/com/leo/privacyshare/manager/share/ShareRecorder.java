/*
 * The single enum instance keeps no state of its own. Each share is passed on as a base id and
 * user id pair to BaseRecords.Instance.add.
 */
package com.leo.privacyshare.manager.share;

import com.leo.privacyshare.BaseRecords;

/**
 * Records that a user shared a base (to Facebook or WhatsApp), which opens a needShare base for
 * them; kept in BaseRecords.
 */
public enum ShareRecorder {
    Instance;

    public void recordShare(String baseId, String uid) {
        BaseRecords.Instance.add(baseId, uid);
    }
}
