/*
 * Stand-in for the xBase client library's model of a discovery-square category: its name, an
 * icon URL and its code (the content type it gathers: 0 image, 1 video, 3 gif).
 */
package com.leo.network.model;

import java.io.Serializable;

public class ClassifyBean implements Serializable {
    public String mClassifyName;
    public String mClassifyUrl;
    public int mCategory;

    public String getmClassifyName() {
        return mClassifyName;
    }

    public String getmClassifyUrl() {
        return mClassifyUrl;
    }

    public int getmCategory() {
        return mCategory;
    }
}
