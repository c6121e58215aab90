/*
 * A plain holder for one vault folder; the name can change and the asset list starts empty, and
 * FileClassifyManager changes both in place.
 */
package com.leo.privacyshare.fileclassify;

import com.leo.privacyshare.data.model.AssetBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One vault folder: its name and its hidden assets, newest first.
 */
public class ClassifyItem {

    public String name;
    public List<AssetBean> assets = new ArrayList<>();

    public ClassifyItem(String name) {
        this.name = name;
    }
}
