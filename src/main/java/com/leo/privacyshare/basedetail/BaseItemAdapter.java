/*
 * Backs a RecyclerView list that mixes content rows, ad rows and an optional trailing footer, all
 * kept in one list of Item entries tagged by view type. Content arrives through addItems (append)
 * or replaceItems (full reset). The host calls onPositionShown as rows appear, which inserts ad
 * rows: position 3 uses the first loader and every other position uses the second. When the list
 * is still too short, the insertion is parked in pendingAdPosition and retried after the next
 * addItems. Both loaders report to adListener, which finds the ad's row and rebinds it so
 * onBindViewHolder can draw the ad. The footer holder captures the loading animation that
 * startLoading and stopLoading drive.
 */
package com.leo.privacyshare.basedetail;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.ad.loader.AdLoader;
import com.leo.ad.loader.AdLoaderFactory;
import com.leo.ad.loader.listener.AdListener;
import com.leo.ad.model.AdError;
import com.leo.ad.model.AdItem;
import com.leo.basesecret.R;
import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.DateUtil;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.PrefsUtil;
import com.leo.privacyshare.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基地详情列表Adapter
 *
 */
public final class BaseItemAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "BaseItemAdapter";

    /**
     * View-type codes stored in Item.type and returned by getItemViewType; onCreateViewHolder
     * throws for any other value.
     */
    private static final int TYPE_CONTENT = 1;

    private static final int TYPE_AD = 2;

    private static final int TYPE_FOOTER = 3;

    /**
     * One row of the list: type decides which field is set, content for content rows, ad for ad
     * rows, neither for the footer.
     */
    private final class Item {

        /**
         * Used only by addFooter, so only footer rows are built this way.
         */
        private Item(int type) {
            this.type = type;
        }

        public Item(BaseResource content) {
            this.type = TYPE_CONTENT;
            this.content = content;
        }

        public Item(AdItem ad) {
            this.type = TYPE_AD;
            this.ad = ad;
        }

        private int type;

        private BaseResource content;

        private AdItem ad;
    }

    private OnBaseItemClickListener itemListener;

    /**
     * Rows in display order, indexed directly by adapter position; when a footer is present it is
     * kept as the last entry by addItems and the ad insertion checks.
     */
    private List<Item> items = new ArrayList<>();

    private Map<Integer, AdItem> adsByPosition = new HashMap<>();

    /**
     * Positions onPositionShown has already handled, so each triggers at most one ad request until
     * replaceItems clears the set; addItems removes 3 so the first slot can be retried.
     */
    private Set<Integer> requestedPositions = new HashSet<>();

    /**
     * Non-null exactly while a footer row sits at the end of items; onCreateViewHolder hands this
     * view to the footer holder instead of inflating one.
     */
    private View footerView;

    /**
     * Assigned by FooterViewHolder from the footer's progress image, so it stays null, and the
     * loading methods do nothing, until a footer holder has been created.
     */
    private AnimationDrawable loadingAnimation;

    /**
     * Fills the ad slot at position 3; otherAdLoader fills every other position.
     */
    private AdLoader firstAdLoader;

    private AdLoader otherAdLoader;

    protected AppSettings displayOptions;

    protected ImageLoader imageLoader;

    /**
     * Value from CountFormatter.getScreenWidth, used in setThumbSize both as the width basis and
     * as the height cap.
     */
    private int maxImageHeight;

    /**
     * Ad position waiting for enough rows, or -1 for none; only one can wait at a time, since a
     * later deferral overwrites it.
     */
    private int pendingAdPosition = -1;

    /**
     * Both loaders share adListener, which already exists here because field initializers run
     * before the constructor body.
     */
    public BaseItemAdapter() {
        displayOptions = ImageOptions.createRoundedOptions();
        imageLoader = ImageLoader.getInstance();
        maxImageHeight = CountFormatter.getScreenWidth();
        otherAdLoader = AdLoaderFactory.create(2);
        firstAdLoader = AdLoaderFactory.create(1);
        firstAdLoader.setListener(adListener);
        otherAdLoader.setListener(adListener);
    }

    /**
     * Wraps each resource in a content Item, keeping the input order.
     */
    private List<Item> toItems(List<BaseResource> contents) {
        List<Item> itemList = new ArrayList<Item>();
        for (BaseResource content : contents) {
            itemList.add(new Item(content));
        }
        return itemList;
    }

    /**
     * New rows go before the footer when there is one. Example: 10 content rows plus footer (size
     * 11) and 5 new rows: addAll at index 10 gives size 16, and the notified range starts at 16 -
     * 1 - 5 = 10 with count 5.
     */
    public final void addItems(List<BaseResource> newContents) {
        Logger.debug(TAG, "size = " + newContents.size());
        List<Item> newItems = toItems(newContents);
        if (footerView != null) {
            items.addAll(getItemCount() - 1, newItems);
            notifyItemRangeInserted(getItemCount() - 1 - newItems.size(),
                    newItems.size());
        } else {
            items.addAll(newItems);
            // A list that held rows gets a range insert at its end; a list that was empty gets a
            // full refresh.
            if (items.size() > newItems.size()) {
                notifyItemRangeInserted(getItemCount() - newItems.size(),
                        newItems.size());
            } else {
                notifyDataSetChanged();
            }
        }
        // Retries a deferred ad now that more rows exist. For position 3 it is dropped from
        // requestedPositions so onPositionShown runs its checks again; other positions go straight
        // to insertOtherAd.
        if (pendingAdPosition != -1) {
            Logger.debug(TAG, "ad position : " + pendingAdPosition);
            if (pendingAdPosition == 3) {
                // The first slot is filled by its own loader under its own setting.
                requestedPositions.remove(3);
                onPositionShown(3);
            } else {
                insertOtherAd(pendingAdPosition);
            }
        }
    }

    /**
     * Cancels pending ad loads, forgets requested and pending positions, and drops the footer
     * along with every other row; a new footer needs another addFooter call.
     */
    public final void replaceItems(List<BaseResource> contents) {
        if (firstAdLoader != null) {
            firstAdLoader.cancel();
        }
        if (otherAdLoader != null) {
            otherAdLoader.cancel();
        }
        requestedPositions.clear();
        pendingAdPosition = -1;
        items.clear();
        footerView = null;
        items.addAll(toItems(contents));
        notifyDataSetChanged();
    }

    /**
     * Removes the first content row equal to the resource. Afterwards, if fewer than 10 rows
     * remain (counting ads and the footer) and a footer exists, the last row, the footer, is
     * removed too. Example: 10 rows including the footer, one removed leaves 9, so the footer
     * goes.
     */
    public final void removeItem(BaseResource content) {
        for (Item item : items) {
            if (item.content != null && item.content.equals(content)) {
                // Item has no equals override, so indexOf finds this exact entry.
                int pos = items.indexOf(item);
                items.remove(pos);
                notifyItemRemoved(pos);
                break;
            }
        }
        if (items.size() < 10 && footerView != null) {
            items.remove(items.size() - 1);
            // After the removal, items.size() equals the index the footer had.
            notifyItemRemoved(items.size());
            footerView = null;
        }
    }

    /**
     * Registers itself as the click listener on each tappable child; the badge views, the
     * description text and testView get no listener.
     */
    final class ContentViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        CircleImageView userIcon;

        TextView nameView;

        TextView timeView;

        ImageView optionButton;

        ImageView thumbView;

        ImageView videoTag;

        View longPictureTag;

        TextView detailText;

        TextView addDetailView;

        TextView saveCountView;

        TextView shareCountView;

        TextView likeCountView;

        TextView testView;

        public ContentViewHolder(View view) {
            super(view);
            userIcon = (CircleImageView) view.findViewById(R.id.user_icon);
            userIcon.setOnClickListener(this);
            nameView = (TextView) view.findViewById(R.id.name);
            nameView.setOnClickListener(this);
            timeView = (TextView) view.findViewById(R.id.time);
            timeView.setOnClickListener(this);
            optionButton = (ImageView) view
                    .findViewById(R.id.option_imageview);
            optionButton.setOnClickListener(this);
            thumbView = (ImageView) view.findViewById(R.id.image_thumb);
            thumbView.setOnClickListener(this);
            videoTag = (ImageView) view.findViewById(R.id.video_or_gif_tag);
            longPictureTag = view.findViewById(R.id.long_picture_tag);
            detailText = (TextView) view.findViewById(R.id.detail_text);
            addDetailView = (TextView) view.findViewById(R.id.add_detail);
            addDetailView.setOnClickListener(this);
            saveCountView = (TextView) view.findViewById(R.id.save_count);
            saveCountView.setOnClickListener(this);
            shareCountView = (TextView) view.findViewById(R.id.share_count);
            shareCountView.setOnClickListener(this);
            likeCountView = (TextView) view.findViewById(R.id.like_count);
            likeCountView.setOnClickListener(this);
            testView = (TextView) view.findViewById(R.id.test_tv);
        }

        /**
         * Clicks are ignored while no listener is set or while the row has no position (it is being
         * removed or the list refreshed); every handled view id passes the row's content.
         */
        @Override
        public void onClick(View v) {
            if (itemListener != null) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int viewId = v.getId();
                switch (viewId) {
                    case R.id.user_icon:
                    case R.id.name:
                    case R.id.time:
                        itemListener.onAccountClick(v, items.get(position).content);
                        break;
                    case R.id.option_imageview:
                        itemListener.onOptionClick(v, items.get(position).content);
                        break;
                    case R.id.image_thumb:
                        itemListener.onContentClick(v, items.get(position).content);
                        break;
                    case R.id.add_detail:
                        itemListener.onAddDescriptionClick(v, items.get(position).content);
                        break;
                    case R.id.save_count:
                        // Position is the adapter position, which counts ad rows and the footer
                        // too.
                        itemListener.onDownloadClick(v, items.get(position).content, position);
                        break;
                    case R.id.share_count:
                        itemListener.onShareClick(v, items.get(position).content);
                        break;
                    case R.id.like_count:
                        itemListener.onLikeClick(v, items.get(position).content);
                        break;
                }
            }
        }
    }

    /**
     * Its itemView is the bare RelativeLayout made in onCreateViewHolder, into which a loader's
     * showAd draws the ad.
     */
    private final class AdViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout adContainer;

        public AdViewHolder(View view) {
            super(view);
            adContainer = (RelativeLayout) view;
        }
    }

    /**
     * Stores the footer's progress drawable in the adapter's loadingAnimation; that drawable must
     * be an AnimationDrawable or the cast throws.
     */
    private final class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            final ImageView progress = (ImageView) view.findViewById(R.id.progress);
            loadingAnimation = (AnimationDrawable) progress.getDrawable();
        }

        TextView title;
    }

    /**
     * Footer holders wrap footerView itself, so footerView must be set before a footer row is laid
     * out.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_CONTENT:
                View contentView = View.inflate(App.getInstance(),
                        R.layout.item_base_content, null);
                viewHolder = new ContentViewHolder(contentView);
                break;
            case TYPE_AD:
                RelativeLayout relativeLayout = new RelativeLayout(App.getInstance());
                viewHolder = new AdViewHolder(relativeLayout);
                break;
            case TYPE_FOOTER:
                View footer = footerView;
                viewHolder = new FooterViewHolder(footer);
                break;
            default:
                throw new IllegalStateException("no this type");

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows match no case and need no binding.
        switch (getItemViewType(position)) {
            case TYPE_CONTENT:
                final ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
                final BaseResource streamContent = items.get(position).content;
                imageLoader.displayImage(streamContent.avatar,
                        contentViewHolder.userIcon,
                        displayOptions);
                contentViewHolder.nameView.setText(streamContent.nickName);
                contentViewHolder.timeView.setText(DateUtil
                        .formatTime(streamContent.uploadTime));
                // Own items show a delete icon in the option button, other users' items a report
                // icon.
                boolean ownItem = streamContent.uid.equals(AccountManager.getInstance().getUserInfo().getUserId());
                if (ownItem) {
                    contentViewHolder.optionButton
                            .setImageResource(R.drawable.base_contents_delete_normal);
                } else {
                    contentViewHolder.optionButton
                            .setImageResource(R.drawable.base_contents_report);
                }
                // Image rows use the full url as thumbnail; video and GIF rows use thumbUrl.
                String thumbPath;
                /**
                 * 图片链接特殊处理
                 */
                if (streamContent.type == BaseResource.ContentType.IMAGE) {
                    thumbPath = streamContent.url;
                } else {
                    thumbPath = streamContent.thumbUrl;
                }
                thumbPath = "networkcrypto" + thumbPath.substring(thumbPath.indexOf(':'));
                // The tag records which URL this recycled view currently wants; onLoadingComplete
                // compares against it.
                contentViewHolder.thumbView.setTag(thumbPath);
                imageLoader.displayImage(thumbPath,
                        contentViewHolder.thumbView,
                        displayOptions, new ImageLoadListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // The view stays in FIT_XY until a load completes for the URL it
                                // currently wants.
                                contentViewHolder.thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {
                                contentViewHolder.thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
                                // One analytics event per failed thumbnail load.
                                Analytics.track("base_file_fail");
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // A load finishing late for a view that has since been rebound to
                                // another URL does not change the scale type.
                                if (imageUri.equals(contentViewHolder.thumbView.getTag().toString())) {
                                    contentViewHolder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                // Badge shows a play icon for video, a GIF tag for GIF, and is hidden for images.
                if (streamContent.type == BaseResource.ContentType.VIDEO) {
                    contentViewHolder.videoTag
                            .setVisibility(View.VISIBLE);
                    contentViewHolder.videoTag
                            .setImageResource(R.drawable.home_play);
                } else if (streamContent.type == BaseResource.ContentType.GIF) {
                    contentViewHolder.videoTag
                            .setVisibility(View.VISIBLE);
                    contentViewHolder.videoTag
                            .setImageResource(R.drawable.circle_gif_tag);
                } else {
                    contentViewHolder.videoTag.setVisibility(View.GONE);
                }
                /**
                 * 设置长图标识
                 */
                boolean longPic = setThumbSize(streamContent, contentViewHolder.thumbView);
                // The long-picture tag is shown only when setThumbSize capped the height.
                if (longPic) {
                    contentViewHolder.longPictureTag.setVisibility(View.VISIBLE);
                } else {
                    contentViewHolder.longPictureTag.setVisibility(View.GONE);
                }
                contentViewHolder.detailText.setText(streamContent.description);
                // Owners who are logged in and have no description see the add-description prompt
                // in place of the text; everyone else sees the description only when it is
                // non-empty.
                if (AccountManager.getInstance().isLoggedIn()
                        && TextUtils.isEmpty(streamContent.description)
                        && ownItem) {
                    contentViewHolder.addDetailView.setVisibility(View.VISIBLE);
                    contentViewHolder.detailText.setVisibility(View.GONE);
                } else {
                    contentViewHolder.addDetailView.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(streamContent.description)) {
                        contentViewHolder.detailText.setVisibility(View.GONE);
                    } else {
                        contentViewHolder.detailText.setVisibility(View.VISIBLE);
                    }
                }
                contentViewHolder.saveCountView
                        .setText(CountFormatter.format(streamContent.downloadCount));
                contentViewHolder.shareCountView
                        .setText(CountFormatter.format(streamContent.shareCount));
                contentViewHolder.likeCountView
                        .setText(CountFormatter.format(streamContent.likeCount));
                // setCompoundDrawables draws nothing without bounds, so the like icon's bounds are
                // set to its bitmap size first.
                int likeIcon = streamContent.liked ? R.drawable.base_contents_like_click
                        : R.drawable.base_contents_like_normal;
                BitmapDrawable likedDrawable = (BitmapDrawable) App.getInstance()
                        .getResources()
                        .getDrawable(likeIcon);
                likedDrawable.setBounds(
                        0,
                        0,
                        likedDrawable.getBitmap().getWidth(),
                        likedDrawable.getBitmap().getHeight());
                contentViewHolder.likeCountView
                        .setCompoundDrawables(likedDrawable, null, null, null);
                contentViewHolder.testView.setText(String.valueOf(position));
                break;
            case TYPE_AD:
                AdItem ad = items.get(position).ad;
                // The ad may still be loading; then nothing is shown here, and onResult rebinds
                // the row once the loader reports it.
                if (ad != null && otherAdLoader.isLoaded(ad)) {
                    otherAdLoader.showAd(ad, (RelativeLayout) holder.itemView);
                }
                // An ad row does not record which loader made it, so both are asked and whichever
                // reports the ad loaded draws it.
                if (ad != null && firstAdLoader.isLoaded(ad)) {
                    firstAdLoader.showAd(ad, (RelativeLayout) holder.itemView);
                }
                break;
        }
    }

    /**
     * Scales the thumbnail to the full width and caps its height;
     * returns true when the height was capped (long picture).
     */
    private boolean setThumbSize(BaseResource content, View thumbView) {
        Logger.log(TAG, "w = " + content.width + " h = " + content.height);
        int width = content.width;
        int height = content.height;
        ViewGroup.LayoutParams layoutParams = thumbView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (height != 0 && width != 0) {
            // Float arithmetic keeps height * maxImageHeight from overflowing int. Example with
            // maxImageHeight 1080: 600x1200 gives 1200 * 1080 / 600 = 2160, capped to 1080 as a
            // long picture; 800x400 gives 540, not capped. A zero dimension yields a square at
            // maxImageHeight.
            layoutParams.height = (int) ((float) height * maxImageHeight / width);
        } else {
            layoutParams.height = maxImageHeight;
        }
        boolean longPicture;
        if (layoutParams.height > maxImageHeight) {
            layoutParams.height = maxImageHeight;
            longPicture = true;
        } else {
            longPicture = false;
        }
        thumbView.setLayoutParams(layoutParams);
        return longPicture;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    /**
     * Appends the footer row; addItems, removeItem and removeFooter treat only the last row as the
     * footer, so one footer at a time is expected.
     */
    public final void addFooter(View footer) {
        footerView = footer;
        Item footItem = new Item(TYPE_FOOTER);
        items.add(footItem);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Stops the animation even when no footer row exists, then removes the last row only while
     * footerView is set.
     */
    public final void removeFooter() {
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
        if (footerView != null) {
            int pos = items.size() - 1;
            items.remove(pos);
            footerView = null;
            notifyItemRemoved(pos);
        }
    }

    public final void startLoading() {
        if (loadingAnimation != null) {
            loadingAnimation.start();
        }
    }

    public final void stopLoading() {
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
    }

    /**
     * False while no footer holder has supplied an animation.
     */
    public final boolean isLoading() {
        return loadingAnimation == null ? false : loadingAnimation.isRunning();
    }

    public final void setItemListener(OnBaseItemClickListener listener) {
        itemListener = listener;
    }

    /**
     * Each position is handled once. Position 3 depends on the ad.baseflow.first setting and other
     * positions on ad.baseflow.other; with any value other than 1, nothing is inserted and nothing
     * is deferred.
     */
    public final void onPositionShown(int position) {
        if (!requestedPositions.contains(position)) {
            requestedPositions.add(position);
            Logger.debug(TAG, "position = " + position);
            if (position == 3) {
                //取第一次广告配置信息
                int firstshow = PrefsUtil.getIntOrOne("ad.baseflow.first");
                if (firstshow == 1) {
                    // Inserting at 3 needs at least 3 rows, and with a footer more than 3, so the
                    // ad lands before the footer. Example: footer present and size 3 (2 content
                    // rows plus footer) defers; size 4 inserts at 3.
                    if (3 <= items.size() && (footerView == null || 3 != items.size())) {
                        pendingAdPosition = -1;
                        // The row is inserted at once with the AdItem loadAd returns; adListener
                        // rebinds it when the loader reports.
                        AdItem firstAd = firstAdLoader.loadAd();
                        adsByPosition.put(3, firstAd);
                        Item item = new Item(firstAd);
                        items.add(3, item);
                        notifyItemInserted(3);
                    } else {
                        pendingAdPosition = 3;
                    }
                }
            } else {
                insertOtherAd(position);
            }
        }
    }

    /**
     * Same size rule as the position-3 slot, using otherAdLoader: the position must not exceed the
     * row count and must not be the slot after a footer; otherwise it is deferred.
     */
    private void insertOtherAd(int position) {
        //取其他广告配置信息
        int adshow = PrefsUtil.getIntOrOne("ad.baseflow.other");
        if (adshow == 1) {
            if (position <= items.size() && (footerView == null || position != items.size())) {
                pendingAdPosition = -1;
                AdItem otherAd = otherAdLoader.loadAd();
                adsByPosition.put(position, otherAd);
                Item item = new Item(otherAd);
                items.add(position, item);
                notifyItemInserted(position);
            } else {
                pendingAdPosition = position;
            }
        }
    }

    /**
     * Stops both loaders but leaves existing ad rows in the list.
     */
    public final void cancelAds() {
        if (otherAdLoader != null) {
            otherAdLoader.cancel();
        }
        if (firstAdLoader != null) {
            firstAdLoader.cancel();
        }
    }

    /**
     * Runs for successes and errors alike; it rebinds the first ad row whose ad equals the
     * reported one, and does nothing if that row is gone, for example after replaceItems.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onResult(AdItem ad, AdError error) {
            super.onResult(ad, error);
            int adPos = -1;
            for (Item item : items) {
                if (item.type == TYPE_AD && ad.equals(item.ad)) {
                    adPos = items.indexOf(item);
                    break;
                }
            }
            if (adPos != -1) {
                notifyItemChanged(adPos);
            }
        }

    };

    /**
     * Every callback gets the tapped row's resource; onDownloadClick also gets the adapter
     * position.
     */
    public interface OnBaseItemClickListener {

        void onContentClick(View v, BaseResource resource);

        void onOptionClick(View v, BaseResource resource);

        void onAccountClick(View v, BaseResource resource);

        void onDownloadClick(View v, BaseResource resource, int position);

        void onShareClick(View v, BaseResource resource);

        void onLikeClick(View v, BaseResource resource);

        void onAddDescriptionClick(View v, BaseResource resource);
    }
}
