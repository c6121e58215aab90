/*
 * Carries one photo or video between the gallery, the vault and the screens. Only the path decides
 * equality and hashing, so two beans built separately for the same file match each other in lists
 * and sets. The id, selected flag and type are fixed at construction. The folder, gallery folder,
 * duration and share source are filled in later through setters.
 */
package com.leo.privacyshare.data.model;

import java.io.File;
import java.io.Serializable;

/**
 * One photo or video, either in the phone's gallery (id is its MediaStore id) or hidden in the
 * vault (path is the hidden file, classifyName its folder). Type: 0 image, 1 video, 3 gif. Two
 * beans are equal when their paths are.
 */
public class AssetBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_GIF = 3;

    private long id;
    private boolean selected;
    private String path;
    private int type;
    private String classifyName;
    private String categoryPath;
    private String duration;
    private int shareFrom;

    public AssetBean(long id, boolean selected, String path, int type, String classifyName) {
        this.id = id;
        this.selected = selected;
        this.path = path;
        this.type = type;
        this.classifyName = classifyName;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    /**
     * The file's name, e.g. "a.jpg" for "/sdcard/DCIM/a.jpg".
     */
    public String getName() {
        // new File(null) throws NullPointerException, so this needs a non-null path; the result is
        // the part after the last separator.
        return new File(path).getName();
    }

    /**
     * The folder (classify) the asset is filed under in the vault; "" when none.
     */
    public String getClassifyName() {
        // A null folder is turned into "", so callers such as FileClassifyManager.buildFolders can
        // call isEmpty without a null check.
        return classifyName == null ? "" : classifyName;
    }

    public void setClassifyName(String classifyName) {
        this.classifyName = classifyName;
    }

    /**
     * The gallery folder the file is (or was, before hiding) in.
     */
    public String getCategoryPath() {
        return categoryPath;
    }

    public void setCategoryPath(String categoryPath) {
        this.categoryPath = categoryPath;
    }

    /**
     * A video's length as shown, e.g. "1:05"; "" for images.
     */
    public String getDuration() {
        // A null duration is turned into "" in the same way, so the value can be put straight into
        // a TextView.
        return duration == null ? "" : duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setShareFrom(int shareFrom) {
        this.shareFrom = shareFrom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AssetBean)) {
            return false;
        }
        AssetBean other = (AssetBean) o;
        // Only paths are compared; id, type, selection and folder are ignored, so a bean carrying
        // just a path can find its match in a list.
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal beans land in the same hash bucket;
        // a null path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }
}
