/*
 * Holds the views of one media grid cell, looked up once in the constructor so binding code can
 * set them directly, and turns taps on the whole cell into position callbacks. A caller registers
 * click and long-click listeners through the two setters; each tap is forwarded with the holder's
 * current position, and a listener left unset gets nothing.
 */
package com.leo.privacyshare.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.basesecret.R;

public final class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public View cardView;
    public ImageView thumbnail;
    public ImageView gifFlag;

    public ImageView checkButton;
    public RelativeLayout videoInfoBar;
    public TextView videoDuration;

    public ImageView shareGrayCover;
    public TextView shareExpireText;

    public RelativeLayout shareCover;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public MediaViewHolder(View itemView) {
        super(itemView);

        // The holder handles both gestures on the root view, so a tap anywhere in the cell reaches
        // onClick or onLongClick below.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        cardView = itemView.findViewById(R.id.card_view);
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        gifFlag = (ImageView) itemView.findViewById(R.id.gif_flag_iv);
        checkButton = (ImageView) itemView.findViewById(R.id.check_button);
        videoInfoBar = (RelativeLayout) itemView.findViewById(R.id.video_info_bar);
        videoDuration = (TextView) itemView.findViewById(R.id.video_duration);

        shareGrayCover = (ImageView) itemView.findViewById(R.id.share_gray_cover);
        shareCover = (RelativeLayout) itemView.findViewById(R.id.share_cover);
        shareExpireText = (TextView) itemView.findViewById(R.id.tv_share_expire);
    }

    public final void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public final void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public final void onClick(View v) {
        if (itemClickListener != null) {
            // getPosition gives the row's current layout position, which is NO_POSITION (-1) for a
            // row being removed, so listeners must handle that value.
            itemClickListener.onItemClick(getPosition());
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(getPosition());
        }

        // Returning true consumes the long press even with no listener set, so a plain click is
        // not also delivered after it.
        return true;
    }


    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

}
