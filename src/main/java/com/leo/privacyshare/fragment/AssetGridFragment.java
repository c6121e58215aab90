/*
 * Shows AssetBean items in a three-column RecyclerView grid and leaves what a tap does to
 * subclasses through onItemTapped. Subclasses push data in with showItems, and they show selection
 * by changing selectList and calling refreshItems. Ticks are drawn from selectList using path
 * equality. Thumbnails come from uriOf, which picks an image-loader scheme by whether the file is
 * hidden and whether it is a video. zoomInFrom plays the entry animation from the screen point a
 * tapped album reports.
 */
package com.leo.privacyshare.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.ImageSource;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A three-column grid of photos and videos to pick from; an item in the selection list is ticked.
 * Subclasses decide what a tap does.
 */
public abstract class AssetGridFragment extends Fragment {

    /**
     * The grid's contents, replaced in place by showItems so the adapter keeps the same list.
     */
    protected final List<AssetBean> items = new ArrayList<>();
    /**
     * Membership is tested through AssetBean.equals, that is by path; the field isn't final, so a
     * subclass may put its own list here.
     */
    protected List<AssetBean> selectList = new ArrayList<>();
    protected CommonTitleBar titleBar;
    protected TextView lockView;
    private TextView emptyView;
    private RecyclerView recyclerView;

    private final RecyclerView.Adapter<ItemHolder> adapter = new RecyclerView.Adapter<ItemHolder>() {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            AssetBean asset = items.get(position);
            ImageLoader.getInstance().displayImage(uriOf(asset), holder.image, ImageOptions.createCenterCropOptions());
            // showsChecks lets a subclass hide every tick box; when they are shown, the image
            // reflects whether the asset is in selectList.
            holder.check.setVisibility(showsChecks() ? View.VISIBLE : View.GONE);
            holder.check.setImageResource(selectList.contains(asset) ? R.drawable.check : R.drawable.uncheck);
            holder.duration.setText(asset.getDuration());
            // Only videos show the duration label.
            holder.duration.setVisibility(asset.getType() == AssetBean.TYPE_VIDEO ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_asset_grid, container, false);
        titleBar = (CommonTitleBar) view.findViewById(R.id.title_bar);
        lockView = (TextView) view.findViewById(R.id.lock_tv);
        emptyView = (TextView) view.findViewById(R.id.empty_tv);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(adapter);
        return view;
    }

    protected void showItems(List<AssetBean> assets) {
        items.clear();
        items.addAll(assets);
        refreshItems();
        // The empty notice shows only when the new list has nothing in it.
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    protected void refreshItems() {
        // Rebinds every row, which is how selection changes show.
        adapter.notifyDataSetChanged();
    }

    public void clearData() {
        showItems(new ArrayList<AssetBean>());
        if (recyclerView != null) {
            // Scrolls back to the top so the next set of items doesn't open at the old scroll
            // offset.
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * The grid grows out of the point (screen coordinates) where its album was tapped.
     */
    protected void zoomInFrom(int x, int y) {
        View root = getView();
        // There is no view before onCreateView or after the view is destroyed, so there is nothing
        // to animate.
        if (root == null) {
            return;
        }
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        ScaleAnimation zoom = new ScaleAnimation(0.1f, 1f, 0.1f, 1f,
                Animation.ABSOLUTE, x - at[0], Animation.ABSOLUTE, y - at[1]);
        zoom.setDuration(300);
        root.startAnimation(zoom);
    }

    protected boolean showsChecks() {
        return true;
    }

    protected abstract void onItemTapped(AssetBean asset);

    /**
     * The image URI of an asset's thumbnail: a vault file by its path, a gallery file by its
     * MediaStore id.
     */
    public static String uriOf(AssetBean asset) {
        String path = asset.getPath();
        // A path counts as hidden when stripping the hidden suffix changes it.
        boolean hidden = !path.equals(FileUtil.stripHiddenSuffix(path));
        if (asset.getType() == AssetBean.TYPE_VIDEO) {
            // Four cases: a hidden video by its voidefile path, a gallery video by thumbnail and
            // id, a hidden image wrapped in the CRYPTO scheme, and a gallery image by
            // thumbnailimage and id.
            return hidden ? "voidefile://" + path : "thumbnail://" + asset.getId();
        }
        return hidden ? ImageSource.Scheme.CRYPTO.wrap(path) : "thumbnailimage://" + asset.getId();
    }

    final class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView check;
        final TextView duration;

        ItemHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.item_image);
            check = (ImageView) view.findViewById(R.id.check_iv);
            duration = (TextView) view.findViewById(R.id.duration_tv);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition is the position as last laid out, matching what the user
                    // sees; NO_POSITION while the row is being removed is ignored.
                    int position = getLayoutPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemTapped(items.get(position));
                    }
                }
            });
        }
    }
}
