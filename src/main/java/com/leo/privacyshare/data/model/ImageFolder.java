/*
 * A plain holder whose name and image list start as null and are filled through setters; getImages
 * returns the very list it was given.
 */
package com.leo.privacyshare.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * One of the phone's photo folders: its name and its images, newest first.
 */
public class ImageFolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<AssetBean> images;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AssetBean> getImages() {
        return images;
    }

    public void setImages(List<AssetBean> images) {
        this.images = images;
    }
}
