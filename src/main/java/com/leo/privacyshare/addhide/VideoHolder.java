/*
 * Holds the views of one video grid cell: the thumbnail, the select check, the duration text and
 * the touch container. Clicks on the root view go to the Listener set through setListener, with
 * the position read at tap time; the adapter's touch listener on the container consumes touches
 * inside the container.
 */
package com.leo.privacyshare.addhide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;

public final class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

	ImageView thumbnail;
	ImageView selectIcon;
	View container;
	TextView durationText;
	private VideoHolder.Listener listener;
	

	public VideoHolder(View view) {
		super(view);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		container = view.findViewById(R.id.video_container_layout);
		thumbnail = (ImageView) view.findViewById(R.id.image);
		selectIcon = (ImageView) view.findViewById(R.id.video_select);
		durationText = (TextView) view.findViewById(R.id.video_duration);
	}

	public interface Listener {
		void onItemClick(int position);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (null != listener) {
			int position = getPosition();
			listener.onItemClick(position);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (null != listener) {
			int position = getPosition();
		}
		// Returning true consumes the long press, so it never also ends as a click.
		return true;
	}
}
