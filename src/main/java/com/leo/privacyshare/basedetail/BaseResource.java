/*
 * A data record with public fields whose defaults are IMAGE type, zero counts and false flags;
 * fromList copies lists of it.
 */
package com.leo.privacyshare.basedetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One file of a base as the xBase server describes it, plus the screen's own like state (liking,
 * likeMessageSent). It travels in intent extras, so every field stays Serializable. url and
 * thumbUrl are where the file and its thumbnail are fetched from; uid is the uploader.
 */
public class BaseResource implements Serializable {

    public enum ContentType {
        IMAGE, VIDEO, GIF
    }

    public String fileId;
    public String fileName;
    public ContentType type = ContentType.IMAGE;
    public String url;
    public String thumbUrl;
    public String uid;
    public String nickName;
    public String avatar;
    public String description;
    public long uploadTime;
    public long likeCount;
    public long downloadCount;
    public long shareCount;
    public boolean liked;
    public boolean liking;
    public boolean likeMessageSent;
    public boolean deleted;
    public int width;
    public int height;
    public long duration;
    public long size;

    /**
     * Returns a new list holding the same objects and never null, since a null input gives an
     * empty list; callers may add to the result without changing the source list.
     */
    public static List<BaseResource> fromList(List<BaseResource> list) {
        List<BaseResource> resources = new ArrayList<>();
        if (list != null) {
            resources.addAll(list);
        }
        return resources;
    }
}
