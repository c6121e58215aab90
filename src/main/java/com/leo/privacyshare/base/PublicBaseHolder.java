/*
 * Row holder for a public base: it finds the row's views for the adapter to fill, and routes taps
 * and long presses on the whole row to the item listener along with the row's position.
 */
package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.ItemClickListener;

import pl.droidsonroids.gif.GifImageView;

public class PublicBaseHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = PublicBaseHolder.class.getSimpleName();

    /**
     * item点击监听
     */
    private ItemClickListener listener;

    /**
     * These view fields are package-private so the adapter can set text and images on them
     * directly.
     */
    View container;

    /**
     * A GifImageView, so the adapter can show either a bitmap or an animated GIF drawable here.
     */
    GifImageView thumbView;

    TextView fileTotal;
    TextView userTotal;
    TextView baseName;
    TextView newCount;
    ImageView adminIcon;

    public final void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public PublicBaseHolder(View v) {
        super(v);
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        container = v.findViewById(R.id.container_layout);
        thumbView = (GifImageView) v.findViewById(R.id.image);
        fileTotal = (TextView) v.findViewById(R.id.file_total);
        userTotal = (TextView) v.findViewById(R.id.user_total);
        baseName = (TextView) v.findViewById(R.id.base_name);
        newCount = (TextView) v.findViewById(R.id.new_count);
        adminIcon = (ImageView) v.findViewById(R.id.icon_admin);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(getPosition());
        }
    }

    /**
     * Returns true even with no listener, so a long press is always consumed and never followed by
     * a click.
     */
    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            Logger.debug(TAG, "onLongClick");
            listener.onItemLongClick(getPosition(), itemView);
        }
        return true;
    }
}
