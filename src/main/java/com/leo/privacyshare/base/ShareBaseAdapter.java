/*
 * Binds a list of bases to share-base rows with no header, so row n shows bean n. Beside the name
 * and counts, each row shows how many files were added since an earlier snapshot of the list,
 * found by matching bean ids between the current and previous lists. Thumbnails load through the
 * shared image loader, with a view tag guarding against stale results on recycled rows. GIF
 * thumbnails are decoded from the loader's disk cache and kept in a soft-reference map that
 * getGifCache exposes.
 */
package com.leo.privacyshare.base;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageSize;
import com.leo.basesecret.R;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.Logger;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ShareBaseAdapter extends RecyclerView.Adapter {

    private static final String TAG = ShareBaseAdapter.class.getSimpleName();

    private ImageLoader imageLoader;

    private List<MyBaseBean> beans = new ArrayList<>();
    /**
     * Snapshot compared against beans to work out the new-file badge; while it is empty, no row
     * shows a badge.
     */
    private List<MyBaseBean> previousBeans = new ArrayList<>();
    Map<String, SoftReference<GifDrawable>> gifCache = new HashMap<>();

    ShareBaseHolder.ItemActionListener itemListener;
    /**
     * Passed to each holder for the move action, kept separate from the row listener.
     */
    private ShareBaseHolder.ItemActionListener moveListener;

    public ShareBaseAdapter(ShareBaseHolder.ItemActionListener itemListener, ShareBaseHolder.ItemActionListener moveListener) {
        this.itemListener = itemListener;
        this.moveListener = moveListener;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareBaseHolder shareBaseHolder = (ShareBaseHolder) holder;
        if (position < beans.size()) {
            MyBaseBean bean = beans.get(position);

            shareBaseHolder.baseName.setText(bean.getShareBaseName());
            shareBaseHolder.fileTotal.setText(String.valueOf(bean.getShareBaseFileCount()));
            shareBaseHolder.userTotal.setText(String.valueOf(bean.getShareBaseUserCount()));

            // The move layout is hidden on every bind, so a recycled row never carries it over
            // from its previous bean.
            shareBaseHolder.moveLayout.setVisibility(View.GONE);
            // The badge text is worked out twice, once to test it and once to show it, and each
            // call scans previousBeans.
            if (!TextUtils.isEmpty(getNewCountText(position))) {
            	shareBaseHolder.newCount.setText(getNewCountText(position));
            	shareBaseHolder.newCount.setVisibility(View.VISIBLE);
                Logger.debug(TAG, "mNewCount VISIBLE  ; position = " + position);
            } else {
            	shareBaseHolder.newCount.setVisibility(View.GONE);
                Logger.debug(TAG, "mNewCount gone ; position = " + position);
            }
            
            // The else branch matters because a recycled row may have shown the admin icon for its
            // previous bean.
            if (bean.getAuthRole() == MyBaseBean.AUTHROLE_ADMIN) {
            	shareBaseHolder.adminIcon.setVisibility(View.VISIBLE);
            } else {
            	shareBaseHolder.adminIcon.setVisibility(View.GONE);
            }

            String uri = bean.getThumb();
            Logger.e(TAG, "url = " + bean.getThumb());
            // Same key rules as MyBaseAdapter: a thumb "s:x" becomes "networkcrypto:x", and an
            // empty one or one without ':' gets a time-based key.
            if (uri != null && uri.indexOf(':') >= 0) {
                uri = "networkcrypto" + uri.substring(uri.indexOf(':'));
            } else {
                uri = String.valueOf(System.currentTimeMillis());
            }
            final GifImageView iconIv = shareBaseHolder.thumbView;
            bean.getId();
            iconIv.setTag(uri);
            iconIv.setImageResource(R.drawable.photo_bg_loading);
            ImageSize size = new ImageSize(232, 232);
            imageLoader.loadImage(uri, size, ImageOptions.createRoundedOptions(),
                    new ImageLoadListener() {
                        @Override
                        public void onLoadingStarted(String uri, View view) {
                            iconIv.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadingFailed(String uri, View view, FailReason failReason) {
                            // Unlike MyBaseAdapter, the scale type is reset only while the view
                            // still waits for this key.
                            if (uri.equals(iconIv.getTag())) {
                                iconIv.setImageResource(R.drawable.photo_bg_loading);
                                iconIv.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String uri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                            // Draws only while the view's tag still equals this key, so a result
                            // for a row rebound in the meantime is dropped.
                            if (uri.equals(iconIv.getTag())) {
                                iconIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                // The disk cache file decides the path: a GIF is decoded again so
                                // it animates and is cached under the key, while a missing file or
                                // any other format shows the loader's bitmap.
                                File file = ImageLoader.getInstance().getDiskCache().get(uri);

                                if (file != null && FileUtil.isGif(file.getAbsolutePath())) {
                                    GifDrawable gifDrawable = GifLoader.load(file);
                                    if (gifDrawable != null) {
                                        gifCache.put(uri, new SoftReference<>(gifDrawable));
                                        iconIv.setImageDrawable(gifDrawable);
                                    }
                                } else {
                                    iconIv.setImageBitmap(loadedImage);
                                }
                            }
                        }
                    });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, and each holder gets both listeners once, here.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_base_item, null);
        ShareBaseHolder shareBaseHolder = new ShareBaseHolder(v);
        shareBaseHolder.setListeners(itemListener, moveListener);
        return shareBaseHolder;
    }

    @Override
    public int getItemCount() {
        // Exactly the bean count, since this list has no header row.
        return beans == null ? 0 : beans.size();
    }

    public final void setBeans(List<MyBaseBean> list) {
        beans.clear();
        beans.addAll(list);
    }

    /**
     * Copies the list and, like setBeans, does not notify the view, so badges change only on the
     * next bind.
     */
    public final void setPreviousBeans(List<MyBaseBean> list) {
        previousBeans.clear();
        previousBeans.addAll(list);
    }

    /**
     * Finds the bean with the same id in previousBeans and returns how much its file count grew.
     * Example: previous 5 and current 8 give "3"; previous 10 and current 150 give 140, shown as
     * "99+". An empty id, no matching id, or a count that stayed equal or fell gives the empty
     * string, which hides the badge.
     */
    private String getNewCountText(int position) {
        String shareBaseBeanId = beans.get(position).getId();
        String newCountText = "";

        if (TextUtils.isEmpty(shareBaseBeanId)) {
            return newCountText;
        }
        if(previousBeans.size() > 0 && beans.size() > 0) {
	        for (int i = 0; i < previousBeans.size(); i++) {
	            String previousId = previousBeans.get(i).getId();
	            // A match whose count did not rise does not return, so the scan goes on in case a
	            // later snapshot entry with the same id did rise.
	            if (beans.get(position).getId().equals(previousId)) {
	                int previousCount = previousBeans.get(i).getShareBaseFileCount();
	                int currentCount = beans.get(position).getShareBaseFileCount();
	                if (currentCount  > previousCount) {
	                    int newCount = currentCount - previousCount;
	                    return newCount > 99 ? "99+" : String.valueOf(newCount);
	                }
	            }
	        }
        }
        return newCountText;
    }
    
    public final Map<String, SoftReference<GifDrawable>> getGifCache() {
    	return gifCache;
    }
}
