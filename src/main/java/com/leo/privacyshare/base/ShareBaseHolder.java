/*
 * Row holder for share-base lists with three tap targets: the move text, the move layout and the
 * rest of the row. The move text reports the row's position to the move listener, and a tap on the
 * move layout hides that layout. Any other tap, and every long press, goes to the item listener.
 */
package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.utils.Logger;

import pl.droidsonroids.gif.GifImageView;

public final class ShareBaseHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = PublicBaseHolder.class.getSimpleName();

    /**
     * One interface serves both listeners: onPositionAction receives the row position, and
     * onViewAction receives the whole item view.
     */
    public interface ItemActionListener {
        void onPositionAction(int position);
        void onViewAction(View view);
    }

    /**
     * item点击监听
     */
    private ItemActionListener itemListener;
    private ItemActionListener moveListener;

    View container;

    GifImageView thumbView;

    TextView fileTotal;
	TextView userTotal;
	TextView baseName;
	TextView newCount;
	ImageView adminIcon;
    View moveLayout;
    TextView moveText;

    public final void setListeners(ItemActionListener itemListener,
                                   ItemActionListener moveListener) {
        this.itemListener = itemListener;
        this.moveListener = moveListener;
    }

    public ShareBaseHolder(View v) {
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
        moveLayout = v.findViewById(R.id.move_layout);
        moveText = (TextView) v.findViewById(R.id.tv_move);
        // The move views use this holder as their click listener too, so onClick must tell them
        // apart by view id.
        moveText.setOnClickListener(this);
        moveLayout.setOnClickListener(this);
    }

    @Override
	public final void onClick(View v) {
        if(v.getId() == R.id.tv_move) {
            if (moveListener != null) {
                moveListener.onPositionAction(getPosition());
            }
        } else if(v.getId() == R.id.move_layout) {
            moveLayout.setVisibility(View.GONE);
        } else {
            if (itemListener != null) {
                itemListener.onPositionAction(getPosition());
            }
        }
	}

	@Override
	public final boolean onLongClick(View v) {
        if (itemListener != null) {
            Logger.debug(TAG, "onLongClick");
            
            getPosition();
            itemListener.onViewAction(itemView);
        }
        // The long press is consumed even without a listener, so no click follows it.
        return true;
	}
}
