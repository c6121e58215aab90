/*
 * Builds the loading row from its layout and keeps its image view, so the list adapter can reach
 * the animation.
 */
package com.leo.privacyshare.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;

/**
 * The "loading more" row at the end of a list; its image is a frame animation.
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder {

    public final ImageView loadingImage;

    private LoadingViewHolder(View itemView) {
        super(itemView);
        // findViewById gives null if item_loading has no loading_image view.
        loadingImage = (ImageView) itemView.findViewById(R.id.loading_image);
    }

    public static LoadingViewHolder create() {
        // The layout is inflated with a null parent and the App context, so the root's layout_
        // attributes from the XML are not applied.
        return new LoadingViewHolder(LayoutInflater.from(App.getInstance()).inflate(R.layout.item_loading, null, false));
    }
}
