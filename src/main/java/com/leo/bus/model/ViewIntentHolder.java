/*
 * Carries an Intent, set at construction, under its own final type.
 */
package com.leo.bus.model;

import android.content.Intent;

/**
 * Intent 实体类.
 */
public final class ViewIntentHolder {

    private Intent intent;

    public ViewIntentHolder(Intent intent) {
        this.intent = intent;
    }
}
