/*
 * Holds an Intent, given at construction, under a type of its own.
 */
package com.leo.bus.model;

import android.content.Intent;

/**
 * Intent 实体类.
 */
public final class ActionIntentHolder {

    private Intent intent;

    public ActionIntentHolder(Intent intent) {
        this.intent = intent;
    }
}
