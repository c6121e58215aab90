/*
 * Binds a list of MyBaseBean entries to square rows in a RecyclerView, with an optional loading
 * footer after them. Each row's thumbnail is requested from ImageLoader under a key derived from
 * the bean's thumb string. A ThumbLoadListener writes the result back into the row's image only
 * while the view still carries that key as its tag. GIF thumbnails decoded by the listener are
 * kept as soft references in gifCache, which the adapter exposes. The footer's AnimationDrawable
 * is captured at bind time so that startAnimation and stopAnimation can drive it later.
 */
package com.leo.privacyshare.square;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.ImageSize;
import com.leo.basesecret.R;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.ui.ItemClickListener;
import com.leo.privacyshare.ui.LoadingViewHolder;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SquareBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String tag = SquareBaseAdapter.class.getSimpleName();
    /**
     * The adapter reads this list directly, so the count and view types are worked out from it on
     * every call.
     */
    private List<MyBaseBean> data;
    private ItemClickListener<SquareBaseViewHolder> clickListener;
    /**
     * Drawable of the most recently bound loading footer; null until a footer has been bound,
     * which the start and stop methods check.
     */
    private AnimationDrawable animation;
    /**
     * Filled by ThumbLoadListener with each decoded GIF thumbnail; soft references let the garbage
     * collector reclaim them under memory pressure.
     */
    List<SoftReference<GifDrawable>> gifCache = new ArrayList<SoftReference<GifDrawable>>();

    public SquareBaseAdapter(List<MyBaseBean> data) {
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            // Type 1 is a square row and type 2 the loading footer, matching getItemViewType; any
            // other type throws.
            case 1:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_square, parent, false);
                holder = new SquareBaseViewHolder(itemView);
                break;
            case 2:
                holder = LoadingViewHolder.create();
                break;
            default:
                throw new RuntimeException("a Illegal type");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                final SquareBaseViewHolder viewHolder = (SquareBaseViewHolder) holder;
                final MyBaseBean base = data.get(position);
                viewHolder.title.setText(base.getShareBaseName());
                viewHolder.baseTitle.setVisibility(View.GONE);
                viewHolder.fileCount.setText(String.valueOf(base.getShareBaseFileCount()));
                viewHolder.userCount.setText(String.valueOf(base.getShareBaseUserCount()));
                String thumb = base.getThumb();
                Logger.e(tag,"url = "+base.getThumb());
                String key = System.currentTimeMillis() + "";
                if (thumb != null && thumb.length() > 0)
                    key = "networkcrypto" + thumb.substring(thumb.indexOf(':'));
                final GifImageView image = viewHolder.image;
                // The tag lets ThumbLoadListener ignore a result for a key this recycled view no
                // longer shows; the placeholder is set first so an earlier thumbnail does not
                // linger meanwhile.
                image.setTag(key);
                image.setImageResource(R.drawable.photo_bg_loading);
                ImageLoader.getInstance().loadImage(key, new ImageSize(232, 232), ImageOptions.createPlainOptions(), new
                        ThumbLoadListener(this,image));
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setClickListener must have been called before a row is tapped; the
                        // position reported is the one captured at bind time.
                        clickListener.onItemClick(viewHolder, position);
                    }
                });
                break;
            case 2:
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                // Binding the footer only hands its drawable over; the animation runs once
                // startAnimation is called.
                animation = (AnimationDrawable) loadingViewHolder.loadingImage.getDrawable();
                break;
            default:
                throw new RuntimeException("a Illegal type");
        }
    }

    @Override
    public int getItemCount() {
        if (data == null)
            return 0;
        // A footer slot is added only once the list holds 20 or more items: 19 items give 19
        // slots, while 25 items give 26, the last being the footer.
        return data.size() < 20 ? data.size() : data.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The slot just past the last item is the footer; with fewer than 20 items getItemCount
        // never reaches it, so every position is a row.
        return position == data.size() ? 2 : 1;
    }

    public final void setClickListener(ItemClickListener<SquareBaseViewHolder> clickListener) {
        this.clickListener = clickListener;
    }

    public final List<SoftReference<GifDrawable>> getGifCache() {
        return gifCache;
    }

    public final void startAnimation() {
        if (animation != null)
            animation.start();
    }

    public final void stopAnimation() {
        if (animation != null)
            animation.stop();
    }

    final class SquareBaseViewHolder extends RecyclerView.ViewHolder {

        TextView title, fileCount, userCount, baseTitle;
        GifImageView image;
        View contentView;

        public SquareBaseViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            image = (GifImageView) itemView.findViewById(R.id.base_img);
            fileCount = (TextView) itemView.findViewById(R.id.file_count);
            userCount = (TextView) itemView.findViewById(R.id.user_count);
            contentView = itemView.findViewById(R.id.content_view);
            baseTitle = (TextView) itemView.findViewById(R.id.base_title);
        }
    }
}
