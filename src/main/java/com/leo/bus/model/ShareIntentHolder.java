/*
 * Holds an Intent under a final class distinct from the other holders.
 */
package com.leo.bus.model;

import android.content.Intent;

/**
 * Intent 实体类.
 */
public final class ShareIntentHolder {

    private Intent intent;

    public ShareIntentHolder(Intent intent) {
        this.intent = intent;
    }
}
