/*
 * Feeds a RecyclerView whose first row is a member header and whose other rows are bases from a
 * list, each drawn as a public or a private card depending on the bean's public flag. Adapter
 * positions are shifted by one for the header, so row n shows bean n-1. Thumbnails load
 * asynchronously through the shared image loader. Each image view is tagged with its load key, and
 * callbacks draw only while the tag still matches, so recycled rows don't show stale images. GIF
 * thumbnails of public bases are decoded from the loader's disk cache and kept in a soft-reference
 * map that callers can read.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageSize;
import com.leo.basesecret.R;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.widget.PrivacyImageView;
import com.leo.privacyshare.widget.ItemClickListener;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MyBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MyBaseAdapter.class.getSimpleName();

    /**
     * item点击监听
     */
    ItemClickListener itemListener;

    /**
     * Handed to every header holder; the constructor takes it from the activity.
     */
    MembersHeaderHolder.OnSendMessageListener headerListener;

    private ImageLoader imageLoader;
    private AppSettings options;
    /**
     * Must be set through setMemberBean before the header row is bound, because binding reads its
     * avatar field directly.
     */
    private BaseMemberBean memberBean;

    private List<MyBaseBean> beans = new ArrayList<>();
    /**
     * Holds the public holder bound most recently; each public bind overwrites it, and the load
     * callback uses the captured local view rather than this field.
     */
    private PublicBaseHolder currentHolder;
    /**
     * Keyed by load key; soft references let the garbage collector drop decoded GIFs under memory
     * pressure, so a reader must expect get() to return null.
     */
    private Map<String, SoftReference<GifDrawable>> gifCache = new HashMap<>();

    Activity activity;

    /**
     * The activity serves as context, item click listener and header send listener, so its type
     * must implement both listener interfaces.
     */
    public MyBaseAdapter(MembersAccountActivity activity) {
        this.activity = activity;
        this.itemListener = activity;
        this.headerListener = activity;
        imageLoader = ImageLoader.getInstance();
        options = AppUtil.createAvatarOptions();
    }

    /**
     * Picks the layout and holder from the view type that getItemViewType returns. Any type other
     * than header or private falls into the last branch, so TYPE_NORMAL rows get a
     * PublicBaseHolder. Each holder gets its listener once, here, not on every bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.members_account_header, null);
            vh = new MembersHeaderHolder(v);
            ((MembersHeaderHolder) vh).setListener(headerListener);
        } else if(viewType == TYPE_PRIVATE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_private_base, null);
            vh = new PrivateBaseHolder(v);
            ((PrivateBaseHolder) vh).setListener(itemListener);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_public_base, null);
            vh = new PublicBaseHolder(v);
            ((PublicBaseHolder) vh).setListener(itemListener);
        }
        return vh;
    }

    private ImageLoadListener imageCallback = new ImageLoadListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        }
    };

    /**
     * Beans are read at position - 1 because row 0 is the header; for example, with three beans,
     * position 3 binds beans.get(2).
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);
        // 第一个为user信息
        if (type == TYPE_HEADER) {
            final MembersHeaderHolder holder = (MembersHeaderHolder) viewHolder;
            ImageView userIcon = holder.userIcon;
            final String avatarUri = memberBean.avatar;
            imageLoader.displayImage(avatarUri, userIcon, options);
        } else if(type == TYPE_PRIVATE) {
            final PrivateBaseHolder holder = (PrivateBaseHolder)viewHolder;
            final MyBaseBean bean = beans.get(position - 1);
            final String baseName = bean.getShareBaseName();
            holder.description.setText(baseName);
            String uri = bean.getThumb();
            // A thumb "s:x" becomes "blur:x"; one without ':' is treated as no thumb.
            if (uri != null && uri.indexOf(':') >= 0) {
                uri = "blur" + uri.substring(uri.indexOf(':'));
            } else {
                // The key is the current time in milliseconds, so it differs from bind to bind and
                // carries no scheme prefix.
                uri = String.valueOf(System.currentTimeMillis());
            }

            final PrivacyImageView iconIv = holder.imageView;
            // The tag records which load this view is waiting for. The callbacks below compare
            // against it because a recycled holder may be rebound to another bean before an older
            // load finishes.
            iconIv.setTag(uri);

            // The placeholder is shown and any exposed bitmap is cleared first, so a recycled view
            // doesn't keep the previous bean's image while loading.
            iconIv.setImageResource(R.drawable.photo_bg_loading);
            iconIv.setExposeBitmap(null);
            // Fixed decode target size; the public branch asks for the same size.
            ImageSize size = new ImageSize(232, 232);
            imageLoader.loadImage(uri, size, ImageOptions.createRoundedOptions(),
                    new ImageLoadListener() {
                        @Override
                        public void onLoadingStarted(String uri, View view) {
                            iconIv.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadingFailed(String uri, View view, FailReason failReason) {
                            if (uri.equals(iconIv.getTag())) {
                                iconIv.setImageResource(R.drawable.photo_bg_loading);
                            }
                            iconIv.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadingCancelled(String uri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                            if (uri.equals(iconIv.getTag())) {

                                iconIv.setImageBitmap(loadedImage);
                                iconIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                    });
        } else {
            MyBaseBean bean = beans.get(position - 1);
            currentHolder = (PublicBaseHolder) viewHolder;
            currentHolder.baseName.setText(bean.getShareBaseName());
            // Counts are ints and go through String.valueOf; an int passed to setText would be
            // read as a string resource id.
            currentHolder.fileTotal.setText(String.valueOf(bean.getShareBaseFileCount()));

            currentHolder.userTotal.setText(String.valueOf(bean.getShareBaseUserCount()));

            String uri = bean.getThumb();
            if (uri != null && uri.indexOf(':') >= 0) {
                // A thumb "s:x" becomes "networkcrypto:x", keeping everything from the first ':'
                // on; a null thumb or one without ':' gets a time-based key, as in the private
                // branch.
                uri = "networkcrypto" + uri.substring(uri.indexOf(':'));
            } else {
                uri = String.valueOf(System.currentTimeMillis());
            }
            final GifImageView iconIv = currentHolder.thumbView;
            iconIv.setTag(uri);
            iconIv.setImageResource(R.drawable.photo_bg_loading);
            ImageSize size = new ImageSize(232, 232);
            imageLoader.loadImage(uri, size, ImageOptions.createRoundedOptions(),
                    new ImageLoadListener() {
                        @Override
                        public void onLoadingStarted(String uri, View view) {
                            iconIv.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadingFailed(String uri, View view, FailReason failReason) {
                            if (uri.equals(iconIv.getTag())) {
                                iconIv.setImageResource(R.drawable.photo_bg_loading);
                            }
                            iconIv.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadingCancelled(String uri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                            if (uri.equals(iconIv.getTag())) {


                                // The loader's disk cache is looked up by the same key to learn
                                // whether the downloaded file is a GIF; with no cached file, the
                                // decoded bitmap is shown as is.
                                File file = ImageLoader.getInstance().getDiskCache().get(uri);
                                if (null == file) {
                                    iconIv.setImageBitmap(loadedImage);
                                    iconIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                } else {
                                    if (!FileUtil.isGif(file.getAbsolutePath())) {
                                        iconIv.setImageBitmap(loadedImage);
                                        iconIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        return;
                                    }
                                    // A GIF is decoded again from the file so it animates; the
                                    // drawable is cached under the key and replaces the loader's
                                    // bitmap.
                                    GifDrawable gifDrawable = GifLoader.load(file);
                                    if (gifDrawable != null) {
                                        gifCache.put(uri, new SoftReference<>(gifDrawable));
                                        iconIv.setImageDrawable(gifDrawable);
                                        iconIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * View types: 0 is used only for position 0; beans map to 1 when public and to 2 otherwise.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_PRIVATE = 2;

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            MyBaseBean baseBean = beans.get(position - 1);
            if(baseBean.isAuthPublic()) {
                //公共的
                return TYPE_NORMAL;
            } else {//私有的
                return TYPE_PRIVATE;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the bean count for the header, so an empty list still shows the header row
        // alone.
        return beans == null ? 0 : beans.size() + 1;
    }

    /**
     * Copies the list into the adapter's own list, so later changes to the caller's list don't
     * reach it. It does not notify the RecyclerView, so the caller must do that for the change to
     * show.
     */
    public final void setBeans(List<MyBaseBean> list) {
        beans.clear();
        beans.addAll(list);
    }

    public final void setMemberBean(BaseMemberBean bean) {
        memberBean = bean;
    }
    
    /**
     * Returns the live map, not a copy, so callers see and can change the cached GIFs.
     */
    public final Map<String, SoftReference<GifDrawable>> getGifCache() {
    	return gifCache;
    }


}
