/*
 * Stand-in for the maker's ad library (not rebuilt): one ad asked for. The stand-in never has an
 * ad to show, so the item carries no view.
 */
package com.leo.ad.model;

import android.view.View;

public class AdItem {

    public View getAdView() {
        return null;
    }
}
