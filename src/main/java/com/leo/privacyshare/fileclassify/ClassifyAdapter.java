/*
 * Binds ClassifyItem albums to RecyclerView rows and picks one of two layouts by whether a Context
 * was given. The same binding code fills both layouts and uses null checks to skip the views a
 * layout lacks. The album list and the count flag are held by reference and replaced through
 * setters. Row taps are routed back through the holder to the listener with the current adapter
 * position. release drops the data and the listener so the adapter holds nothing once its screen
 * is gone.
 */
package com.leo.privacyshare.fileclassify;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.ImageSource;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.widget.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The vault's albums. Built with a Context it is the album chooser's list: one row per album
 * (name, file count) with a check on ChooseClassifyActivity's current album. Built without one it
 * is the vault tab's grid: a cover (the album's first file), the name and a count that shows
 * once setCountVisible(true) is called. Taps go to the ItemClickListener with the position.
 */
public class ClassifyAdapter extends RecyclerView.Adapter<ClassifyAdapter.MyViewHolder> {

    /**
     * Also decides the layout, and whether the chooser's current album can be looked up; it is
     * null for the grid.
     */
    private final Context context;
    private List<ClassifyItem> items;
    private boolean countVisible;
    private ItemClickListener listener;

    public ClassifyAdapter(Context context, List<ClassifyItem> items, boolean countVisible, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.countVisible = countVisible;
        this.listener = listener;
    }

    public ClassifyAdapter(List<ClassifyItem> items, ItemClickListener listener) {
        this(null, items, false, listener);
    }

    /**
     * Neither this nor setData notifies the RecyclerView, so the caller must trigger a rebind for
     * the change to show.
     */
    public void setCountVisible(boolean visible) {
        countVisible = visible;
    }

    public void setData(List<ClassifyItem> items) {
        this.items = items;
    }

    /**
     * Lets go of the albums and the listener once the screen is gone.
     */
    public void release() {
        // An empty list rather than null keeps getItemCount and binding valid if the RecyclerView
        // lays out again afterwards.
        items = new ArrayList<>();
        listener = null;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = context != null ? R.layout.item_choose_classify : R.layout.item_classify_folder;
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ClassifyItem item = items.get(position);
        holder.classifyName.setText(item.name);
        // The count text is set even when hidden, so turning it on later needs only a rebind.
        holder.tv_count.setText(String.valueOf(item.assets.size()));
        holder.tv_count.setVisibility(countVisible ? View.VISIBLE : View.GONE);
        // findViewById gives null when the inflated layout has no iv_check view, so this block
        // runs only for rows that have one.
        if (holder.ivCheck != null) {
            // Identity comparison: only the very ClassifyItem object the activity holds gets the
            // check, not another item with the same name.
            boolean current = context instanceof ChooseClassifyActivity
                    && ((ChooseClassifyActivity) context).getCurrentClassify() == item;
            holder.ivCheck.setVisibility(current ? View.VISIBLE : View.GONE);
            holder.classifyName.setSelected(current);
            holder.tv_count.setSelected(current);
        }
        if (holder.cover != null) {
            if (item.assets.isEmpty()) {
                // Cleared so a recycled row doesn't keep the cover of the album it showed before.
                holder.cover.setImageDrawable(null);
            } else {
                AssetBean first = item.assets.get(0);
                // Videos go through the voidefile scheme with their raw path; images and gifs are
                // wrapped in the CRYPTO scheme, the same choice AssetGridFragment.uriOf makes for
                // hidden files.
                String uri = first.getType() == AssetBean.TYPE_VIDEO ? "voidefile://" + first.getPath()
                        : ImageSource.Scheme.CRYPTO.wrap(first.getPath());
                ImageLoader.getInstance().displayImage(uri, holder.cover, ImageOptions.createCenterCropOptions());
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tv_count;
        TextView classifyName;
        ImageView ivCheck;
        ImageView cover;

        MyViewHolder(View itemView) {
            super(itemView);
            tv_count = (TextView) itemView.findViewById(R.id.file_count);
            classifyName = (TextView) itemView.findViewById(R.id.classify_name);
            ivCheck = (ImageView) itemView.findViewById(R.id.iv_check);
            cover = (ImageView) itemView.findViewById(R.id.iv_cover);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes up while a row is being removed or before a data change is laid
            // out; such taps are dropped.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemLongClick(getAdapterPosition(), v);
            }
            // Always true, so the long press is consumed even with no listener and isn't also
            // taken as a click.
            return true;
        }
    }
}
