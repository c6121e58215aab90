/*
 * A plain holder the cache fills: mList is one page of files, and mPageInfo is the base's total
 * file count.
 */
package com.leo.privacyshare.base;

import com.leo.privacyshare.basedetail.BaseResource;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a base's files from BaseCache.loadFiles, with the number of files the base holds.
 */
public class BaseShowInfo {

    public List<BaseResource> mList = new ArrayList<>();
    public PageInfo mPageInfo = new PageInfo();

    public static class PageInfo {
        /**
         * Package-private, so only code in this package sets it; readers outside use
         * getTotalCount.
         */
        int totalCount;

        public int getTotalCount() {
            return totalCount;
        }
    }
}
