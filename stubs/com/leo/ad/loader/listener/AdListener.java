/*
 * Stand-in for the maker's ad library (not rebuilt): hears the answer to AdLoader.loadAd.
 */
package com.leo.ad.loader.listener;

import com.leo.ad.model.AdError;
import com.leo.ad.model.AdItem;

public class AdListener {

    public void onResult(AdItem item, AdError error) {
    }
}
