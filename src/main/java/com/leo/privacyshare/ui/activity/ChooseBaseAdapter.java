/*
 * Binds each base in the activity's baseList to a row with an admin badge, the base name and a
 * thumbnail loaded through the activity's imageLoader. The adapter keeps no list of its own, so
 * the item count and positions follow baseList. Each thumbnail view is tagged with the url it is
 * waiting for, and a finished load is shown only while that tag still matches.
 */
package com.leo.privacyshare.ui.activity;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.basesecret.R;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.utils.Logger;

final class ChooseBaseAdapter extends RecyclerView.Adapter<ChooseBaseActivity.AssetViewHolder> {
    final ChooseBaseActivity activity;

    ChooseBaseAdapter(ChooseBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBindViewHolder(final ChooseBaseActivity.AssetViewHolder holder, int position) {
        MyBaseBean base = activity.baseList.get(position);
        // INVISIBLE rather than GONE keeps the badge's space in the layout for non-admin rows.
        if (base.getAuthRole() == MyBaseBean.AUTHROLE_ADMIN) {
            holder.adminIcon.setVisibility(View.VISIBLE);
        } else {
            holder.adminIcon.setVisibility(View.INVISIBLE);
        }
        holder.nameText.setText(base.getShareBaseName());
        String url = base.getThumb();
        if (!TextUtils.isEmpty(url)) {
            // swap the scheme so the thumbnail goes through the encrypted network loader
            url = "networkcrypto" + url.substring(url.indexOf(':'));
            Logger.log("qrtz","uri:"+url);
            holder.thumbView.setTag(url);
            activity.imageLoader.loadImage(url, activity.thumbSize, new ImageLoadListener() {

                @Override
                public void onLoadingStarted(String uri, View view) {
                        holder.thumbView.setImageResource(R.drawable.photo_bg_loading);
                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingCancelled(String uri, View view) {
                }

                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                    // A recycled holder may have been rebound to another url before this load
                    // ended. Its tag then differs and the bitmap is dropped.
                    if (uri.equals(holder.thumbView.getTag() )) {
                        holder.thumbView.setImageBitmap(loadedImage);
                    }

                }
            });
        } else {
            // A fresh timestamp tag matches no pending url, since all of those start with
            // networkcrypto, so earlier loads cannot overwrite the placeholder.
            holder.thumbView.setTag(String.valueOf(System.currentTimeMillis()));
            holder.thumbView.setImageResource(R.drawable.photo_bg_loading);
        }
    }

    @Override
    public final ChooseBaseActivity.AssetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_base, null);
        return activity.new AssetViewHolder(view);
    }

    @Override
    public final int getItemCount() {
        return activity.baseList == null ? 0 : activity.baseList.size();
    }
}
