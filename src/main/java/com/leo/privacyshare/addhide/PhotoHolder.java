/*
 * Holds the views of one photo grid cell and passes taps on the root view to a Listener with the
 * holder's position. The listener is a public field that the owner sets directly, and while it is
 * null taps do nothing.
 */
package com.leo.privacyshare.addhide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.leo.basesecret.R;

public final class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

	public PhotoHolder.Listener listener;
	public View container;
	public ImageView thumbnail;
	public ImageView selectIcon;
	public ImageView gifFlag;
	

	public PhotoHolder(View view) {
		super(view);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		container = view.findViewById(R.id.container_layout);
		thumbnail = (ImageView) view.findViewById(R.id.image);
		selectIcon = (ImageView) view.findViewById(R.id.photo_select);
		gifFlag = (ImageView) view.findViewById(R.id.gif_flag_iv);
	}

	public interface Listener {
		void onItemClick(int position);
	}

	@Override
	public void onClick(View v) {
		if (null != listener) {
			// The position is read at tap time, so a recycled holder reports the item it shows
			// now.
			int position = getPosition();
			listener.onItemClick(position);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (null != listener) {
			int position = getPosition();
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
