/*
 * Wraps an Intent, passed at construction, in a distinct final type.
 */
package com.leo.bus.model;

import android.content.Intent;

/**
 * Intent 实体类.
 */
public final class ResultIntentHolder {

    private Intent intent;

    public ResultIntentHolder(Intent intent) {
        this.intent = intent;
    }
}
