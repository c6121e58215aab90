/*
 * Row holder for a private base: the ask-for-code button reports the row's position to the item
 * listener, while tapping the image only shows a short toast.
 */
package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.PrivacyImageView;
import com.leo.privacyshare.widget.ItemClickListener;

/**
 * 看不到内容的私有文件夹
 */

public final class PrivateBaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private View askButton;
	private ItemClickListener listener;
	public PrivateBaseHolder(View view) {
		super(view);
		imageView = (PrivacyImageView) view.findViewById(R.id.image);
		description = (TextView) view.findViewById(com.leo.basesecret.R.id.description);
		askButton = view.findViewById(com.leo.basesecret.R.id.ask_for_base_code);
		askButton.setOnClickListener(this);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(view.getContext(), com.leo.basesecret.R.string.only_if_you_got__, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * With no listener set, taps on the ask button are ignored.
	 */
	public final void setListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public PrivacyImageView imageView;
	public TextView description;

	@Override
	public final void onClick(View view) {
		if (listener != null) {
			// The position counts the header row that MyBaseAdapter adds at 0, so the matching
			// bean sits one index lower.
			listener.onItemClick(getPosition());
		}
	}
}
