/*
 * Holds a video folder whose name, path and cover id are fixed at construction; only the count can
 * change, through setCount, and it stays 0 until it is set.
 */
package com.leo.privacyshare.data.model;

import java.io.Serializable;

/**
 * One of the phone's video folders: name, path, how many videos it holds and the MediaStore id of
 * the newest (its cover, shown as "thumbnail://<id>"). Its videos come from
 * LocalPrivacyManager.getVideos.
 */
public class FolderBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String path;
    private int count;
    private final long coverId;

    public FolderBean(String name, String path, long coverId) {
        this.name = name;
        this.path = path;
        this.coverId = coverId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getCoverId() {
        return coverId;
    }
}
