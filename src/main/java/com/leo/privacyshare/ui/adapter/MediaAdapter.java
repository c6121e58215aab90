package com.leo.privacyshare.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;

import com.leo.basesecret.R;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.ImageSource;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.ui.activity.MediaViewHolder;
import com.leo.privacyshare.utils.ImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * One vault folder's hidden files as a grid of MediaViewHolder cells (picture, GIF flag, a video's
 * duration). In edit mode each cell shows a check; the selection is kept here in tap order.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaViewHolder> {

    private final Context context;
    private final List<AssetBean> items;
    /**
     * Selection is kept by bean, not by position, so it stays with a file if items are reordered.
     */
    private final ArrayList<AssetBean> selected = new ArrayList<>();
    private boolean editMode;
    private final MediaViewHolder.OnItemClickListener clickListener;
    private final MediaViewHolder.OnItemLongClickListener longClickListener;

    public MediaAdapter(Context context, List<AssetBean> items, boolean editMode,
                        MediaViewHolder.OnItemClickListener clickListener,
                        MediaViewHolder.OnItemLongClickListener longClickListener) {
        this.context = context;
        // items is kept by reference, so the caller's later changes show after a notify.
        this.items = items;
        this.editMode = editMode;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * This is the live list, not a copy, so the caller sees every later change.
     */
    public ArrayList<AssetBean> getSelectedList() {
        return selected;
    }

    /**
     * Selects the file at position, or unselects it when it was selected; true when it now is.
     */
    public boolean toggleSelection(int position) {
        AssetBean asset = items.get(position);
        // remove returns true when the asset was already selected. For example, a second tap on a
        // selected cell drops it and returns false, and the rest keep their order.
        if (selected.remove(asset)) {
            return false;
        }
        selected.add(asset);
        return true;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void clearSelection() {
        selected.clear();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MediaViewHolder holder = new MediaViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false));
        holder.setItemClickListener(clickListener);
        holder.setItemLongClickListener(longClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        AssetBean asset = items.get(position);
        boolean video = asset.getType() == AssetBean.TYPE_VIDEO;
        // The URI scheme tells the image loader how to read the file.
        String uri = video ? "voidefile://" + asset.getPath() : ImageSource.Scheme.CRYPTO.wrap(asset.getPath());
        ImageLoader.getInstance().displayImage(uri, holder.thumbnail, ImageOptions.createCenterCropOptions());
        holder.gifFlag.setVisibility(asset.getType() == AssetBean.TYPE_GIF ? View.VISIBLE : View.GONE);
        // Every flag is set on each bind because holders are reused. Otherwise a recycled cell
        // could keep an old GIF flag, video bar or check.
        holder.videoInfoBar.setVisibility(video ? View.VISIBLE : View.GONE);
        holder.videoDuration.setText(asset.getDuration());
        holder.checkButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // contains scans the selection once per bound cell.
        holder.checkButton.setImageResource(selected.contains(asset) ? R.drawable.check : R.drawable.uncheck);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
