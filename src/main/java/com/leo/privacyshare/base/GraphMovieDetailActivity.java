/*
 * Shows a base's pictures full screen in a pager, loading them in pages of ten. onCreate splits
 * the items cached in BaseCache into loadedPages and takes itemCount from the intent extras. It
 * then wires up the pager, the seek bar and the buttons. Every page change runs updateUi and asks
 * loadPage for any missing page at or near the new position. A position maps to a page as position
 * / pageSize and to a slot as position % pageSize; getBaseResource, isPageLoaded and isPageLoading
 * all share this mapping. Likes change the screen at once and sendLikeRequest writes the server's
 * answer to the resource, while sharing goes through the Facebook ShareDialog or a send intent.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.ValueHolder;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.MissingDataReporter;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ThreadChecker;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.LeoViewPager;
import com.leo.privacyshare.widget.RoundProgressBar;
import com.leo.privacyshare.widget.ShareMenu;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GraphMovieDetailActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = GraphMovieDetailActivity.class.getSimpleName();
    /**
     * Items per page, used both to split the cached list in paginate and as the page size in
     * server requests; every position-to-page calculation divides by it.
     */
    private final int pageSize = 10;
    /**
     * itemCount is the total number of items the pager shows, taken from the intent and later from
     * the server's total count.
     */
    private int currentPosition = 0, itemCount = 0;
    /**
     * Filled from the "base_id" and "base_name" extras in onCreate, then used in share links, page
     * loads, like requests and the download screen's intent.
     */
    private String mBaseId = "", mBaseName = "";

    private View mContainer;
    private ImageView likeIcon, backButton, shareButton, mLikeAnimationView, explainButton;
    private TextView mPageTitle, mDownloadCount, mLikeCount, explainText, pageIndex, pageTotal;
    private View likeView, bottomLayout, topLayout, explainLayout, downloadButton;
    private SeekBar seekBar;
    private LeoViewPager viewPager;
    private Intent intent;

    private PictureAdapter adapter;

    /**
     * Set each time an unlike plays the heart frame animation.
     */
    private AnimationDrawable heartAnimation;
    ShareMenu sharePopup;

    /**
     * The download button refuses a resource whose url is in this list.
     */
    private List<String> downloadingIds = new ArrayList<>();
    /**
     * Maps a zero-based page index to that page's resources; a missing key means the page is not
     * loaded, which getBaseResource reports as null.
     */
    private Map<Integer, List<BaseResource>> loadedPages = new HashMap<>();
    /**
     * Page indices with a server request in flight, added in loadPage and removed in its response
     * handler, so preloadNearbyPages does not ask for them again.
     */
    private List<Integer> loadingPages = new ArrayList<>();
    /**
     * Liked state for a position whose resource is not loaded yet; the like button reads and
     * writes it in place of the resource.
     */
    private boolean pendingLike = false;
    private boolean isPrivate = false;
    /**
     * Milliseconds, 30 000, during which loadPage shows no further network-error toast.
     */
    private int retryDelay = 30 * 1000;
    /**
     * Created with the activity on the main thread, so its delayed reset of networkErrorPending
     * runs there.
     */
    private Handler handler = new Handler();
    /**
     * True when the next offline loadPage may show the network-error toast; it is cleared when the
     * toast shows and set again retryDelay later, so a burst of offline page changes gives one
     * toast.
     */
    boolean networkErrorPending = true;

    /**
     * Set in setPrimaryItem to the page view the pager treats as current.
     */
    private View currentView;
    /**
     * Replaced on every instantiateItem, so it holds the views of the page built last, which need
     * not be the one on screen.
     */
    private ItemViews itemViews;

    /**
     * Groups the progress ring, retry button and play button found in one pager page.
     */
    final class ItemViews {
        RoundProgressBar progressBar;
        View retryButton;
        View playButton;
    }

    /**
     * Builds one page view per position below itemCount and fills it from getBaseResource; because
     * getItemPosition returns POSITION_NONE, each notifyDataSetChanged rebuilds the live pages, so
     * images for newly loaded pages appear.
     */
    final class PictureAdapter extends PagerAdapter {
        private Activity activity;

        public PictureAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // itemCount can change later when loadPage takes the server's total.
            return itemCount;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Inflated without a parent. The view is attached below only for positions inside
            // itemCount; otherwise it is returned detached.
            View view = getLayoutInflater().inflate(R.layout.item_pager_img, null);
            if (position < itemCount) {
                // Overwritten for every page the pager creates.
                itemViews = new ItemViews();
                itemViews.progressBar = (RoundProgressBar) view.findViewById(R.id.roundProgressBar);
                itemViews.retryButton = view.findViewById(R.id.download_retry);
                itemViews.playButton = view.findViewById(R.id.vid_play_button);

                Activity vidActivity = (Activity) view.getContext();
                // Screen width in pixels; each tap strip below is a fifth of it, so a 1080 px
                // screen gives 216 px strips at the left and right edges.
                int width = vidActivity.getWindowManager().getDefaultDisplay().getWidth();

                // Tapping the left strip moves back one position, and tapping the right strip
                // moves forward one.
                View previous = view.findViewById(R.id.previous);
                View next = view.findViewById(R.id.next);
                FrameLayout.LayoutParams previousParam = new FrameLayout.LayoutParams(width / 5, FrameLayout.LayoutParams.MATCH_PARENT);
                previousParam.gravity = Gravity.LEFT;
                previous.setLayoutParams(previousParam);
                previous.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.debug(TAG, "previous");
                        ((GraphMovieDetailActivity) activity).previousPage();
                    }
                });
                FrameLayout.LayoutParams nextParam = new FrameLayout.LayoutParams(width / 5, FrameLayout.LayoutParams.MATCH_PARENT);
                nextParam.gravity = Gravity.RIGHT;
                next.setLayoutParams(nextParam);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.debug(TAG, "next");
                        ((GraphMovieDetailActivity) activity).nextPage();
                    }
                });

                GifImageView gifIV = (GifImageView) view.findViewById(R.id.gif_iv);
                final PhotoView photoView = (PhotoView) view.findViewById(R.id.zoom_image_view);
                // The photo tap and view tap listeners and the click listener all toggle the top
                // and bottom controls.
                photoView.setOnPhotoTapListener(photoTapListener);
                photoView.setOnViewTapListener(photoTapListenerOutside);
                photoView.setOnClickListener(clickListener);

                final ImageView loadingView = (ImageView) view.findViewById(R.id.image_loading);

                // Null when this position's page is not loaded yet; after loadPage stores the
                // page, notifyDataSetChanged rebuilds this view with the resource.
                BaseResource resource = getBaseResource(position);
                if (null != resource) {
                    String url = resource.url;
                    // keep everything from the scheme separator on, under the "networkcrypto" scheme
                    int startIndex = url.indexOf(':');
                    // For a url "abc:xyz", indexOf gives 3, endStr is ":xyz" and the loader
                    // receives "networkcrypto:xyz".
                    String endStr = url.substring(startIndex);
                    String imgUrl = "networkcrypto" + endStr;
                    photoView.setZoomable(true);
                    ImageLoader.getInstance().displayImage(imgUrl, photoView,
                            new ImageLoadListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    loadingView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // Hides the spinner only if the position still lies inside
                                    // itemCount, which may have changed while the image loaded.
                                    if (position < itemCount) {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    // A cancelled load leaves the loading placeholder stretched
                                    // over the view.
                                    loadingView.setVisibility(View.GONE);
                                    photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    photoView.setImageResource(R.drawable.photo_bg_loading);
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    // Both branches only log; the user sees the same placeholder
                                    // either way.
                                    if (failReason.getCause() instanceof FileNotFoundException && position < itemCount) {
                                        Logger.debug(TAG, "FileNotFoundException");
                                    } else {
                                        Logger.debug(TAG, "else");
                                    }
                                    Logger.debug(TAG, failReason.getType() + "");
                                    loadingView.setVisibility(View.GONE);
                                    photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    photoView.setImageResource(R.drawable.photo_bg_loading);
                                }
                            }
                    );
                } else {
                    // No resource yet: offline shows the placeholder with no spinner, while online
                    // keeps the spinner until loadPage's notifyDataSetChanged rebuilds this page.
                    if (!NetworkUtil.isConnected()) {
                        loadingView.setVisibility(View.GONE);
                        photoView.setImageResource(R.drawable.photo_bg_loading);
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }
                gifIV.setOnClickListener(clickListener);
                container.addView(view);
            }

            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called by the pager for the page it treats as current, so currentView follows the
            // selection.
            currentView = (View) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so the object from instantiateItem is the view itself.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page stale, so notifyDataSetChanged destroys and rebuilds each live page
            // instead of keeping the old views.
            return POSITION_NONE;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings come before setContentView: the window has no title bar and covers
        // the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_graphmovie_detail);

        intent = getIntent();
        // Without an intent the layout is shown but no view is bound and no listener is set.
        if (null == intent) {
            return;
        }

        // Copies the cache's items, so the sublists paginate stores are views over this local list
        // rather than over the cache's list.
        List<BaseResource> list = new ArrayList<>();
        list.addAll(BaseCache.getInstance().getItems());
        // Nothing cached: the screen closes at once.
        if (list.size() == 0) {
            finish();
        } else {
            paginate(list);

            // Last valid index of the cached list; the requested position is clamped to it, so
            // with 23 cached items a "pos" of 30 opens at 22.
            int size = list.size() - 1;

            currentPosition = intent.getIntExtra("pos", 0);
            mBaseName = intent.getStringExtra("base_name");
            mBaseId = intent.getStringExtra("base_id");
            // The total from the extra can be larger than the cached count; positions past the
            // cache have no resource until loadPage fetches their page.
            itemCount = intent.getIntExtra("base_file_count", 0);
            isPrivate = intent.getBooleanExtra("isPrivate", false);

            if (currentPosition >= size) {
                currentPosition = size;
            }

            mContainer = findViewById(R.id.container);

            backButton = (ImageView) findViewById(R.id.back_button);
            backButton.setOnClickListener(this);

            mPageTitle = (TextView) findViewById(R.id.page_title);
            mDownloadCount = (TextView) findViewById(R.id.download_count);
            downloadButton = findViewById(R.id.download_btn);
            downloadButton.setOnClickListener(this);

            shareButton = (ImageView) findViewById(R.id.share_button);
            shareButton.setOnClickListener(this);

            likeIcon = (ImageView) findViewById(R.id.iv_like);
            mLikeAnimationView = (ImageView) findViewById(R.id.iv_animation);

            likeView = findViewById(R.id.like);
            likeView.setOnClickListener(this);
            mLikeCount = (TextView) findViewById(R.id.like_count);

            bottomLayout = findViewById(R.id.bottom_layout);
            topLayout = findViewById(R.id.top_layout);
            explainLayout = findViewById(R.id.explain_layout);
            explainText = (TextView) findViewById(R.id.explain_text);
            explainText.setMovementMethod(ScrollingMovementMethod.getInstance());
            explainButton = (ImageView) findViewById(R.id.explain_button);
            explainButton.setOnClickListener(this);

            pageIndex = (TextView) findViewById(R.id.tv_page_index);
            pageTotal = (TextView) findViewById(R.id.tv_page_total);
            seekBar = (SeekBar) findViewById(R.id.seek_bar);
            seekBar.setOnSeekBarChangeListener(seekListener);
            // Progress runs from 0 to itemCount - 1, one step per item position.
            seekBar.setMax(itemCount - 1);

            viewPager = (LeoViewPager) findViewById(R.id.picture_view_pager);
            adapter = new PictureAdapter(this);
            viewPager.setAdapter(adapter);
            // The page listener is attached after this jump, so onCreate calls updateUi itself
            // further down.
            viewPager.setCurrentItem(currentPosition);

            viewPager.setOnClickListener(this);
            viewPager.setOnPageChangeListener(pageListener);

            // The share menu is anchored to the root container.
            sharePopup = new ShareMenu(mContainer);
            sharePopup.setListener(new ShareMenu.ShareListener() {
                @Override
                public void onFacebookShare() {
                    // The picture on screen now, not the one the screen opened on.
                    BaseResource resource = getBaseResource(currentPosition);
                    if (null == resource) {
                        MissingDataReporter.report();
                        return;
                    } else if (resource.deleted) {
                        ToastUtil.show(R.string.file_deleted);
                        return;
                    }
                    // The shared link carries the base id and the file id of the current resource.
                    String shareUrl = "http://api.share.example/files/web?bid=" + mBaseId + "&fid=" + resource.fileId;
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle("Secret Base")
                            .setContentDescription("Hello friends, check this out! I have \"liked\" some excellent contents in this " +
                                    "fantastic app called Secret Base! Want discover more? Check here:")
                            .setContentUrl(Uri.parse(shareUrl))
                            .build();
                    // The dialog's result comes back through shareCallback, which is registered on
                    // callbackManager and reached through onActivityResult.
                    shareDialog.show(content);
                    sharePopup.hideWithAnimation();
                }

                @Override
                public void onWhatsappShare() {
                    // The picture on screen now, not the one the screen opened on.
                    BaseResource resource = getBaseResource(currentPosition);
                    if (null == resource) {
                        MissingDataReporter.report();
                        return;
                    } else if (resource.deleted) {
                        ToastUtil.show(R.string.file_deleted);
                        return;
                    }
                    String shareUrl = "http://api.share.example/files/web?bid=" + mBaseId + "&fid=" + resource.fileId;
                    ((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // Limited to one target package, and the chooser below still wraps the intent.
                    shareIntent.setPackage("com.whatsapp");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app " +
                                    "called Secret Base! Want discover more? Check here:"
                                    + "\n" + shareUrl
                    );
                    startActivity(Intent.createChooser(shareIntent, "Share with"));
                    sharePopup.hideWithAnimation();
                }

                @Override
                public void onMoreShare() {

                }
            });

            callbackManager = new CallbackManagerImpl();
            shareDialog = new ShareDialog(this);
            // callbackManager must exist before any activity result arrives, because
            // onActivityResult calls it for every result.
            shareDialog.registerCallback(callbackManager, shareCallback);
            updateUi();
            // Controls start shown, which also fades out the explanation panel and hides it after
            // 300 ms.
            setControlsVisible(true);
            updateLikeState(getBaseResource(currentPosition));
        }
    }

    /**
     * Splits the list into loadedPages entries of pageSize each; an empty list would give (0 - 1)
     * / 10 + 1 = 1 page holding subList(0, 0), but onCreate only passes a non-empty list.
     */
    private void paginate(List<BaseResource> resources) {
        // 23 resources give (23 - 1) / 10 + 1 = 3 pages: items 0-9, 10-19 and 20-22.
        int pageCount = (resources.size() - 1) / pageSize + 1;
        for (int i = 0; i < pageCount; i++) {
            int start = i * pageSize;
            int end = Math.min((i + 1) * pageSize, resources.size());
            // subList is a view backed by the list passed in, so each page shares that list's
            // elements.
            List<BaseResource> list = resources.subList(start, end);
            loadedPages.put(i, list);
        }
    }

    /**
     * ViewPager clamps a target past the last position, and a real move fires onPageSelected,
     * which updates currentPosition.
     */
    public final void nextPage() {
        viewPager.setCurrentItem(currentPosition + 1);
    }

    /**
     * At position 0 the target -1 is clamped to 0 and nothing changes.
     */
    public final void previousPage() {
        viewPager.setCurrentItem(currentPosition - 1);
    }

    /**
     * Refreshes everything tied to currentPosition: like and download counts, title, seek bar,
     * page index and the explanation text.
     */
    private void updateUi() {
        BaseResource resource = getBaseResource(currentPosition);
        updateLikeState(resource);
        // At position 4 of 40 the title reads "5/40".
        String pageTitle = String.format("%d/%d", currentPosition + 1, itemCount);
        mPageTitle.setText(pageTitle);
        // Skipped when the bar already shows this position or the position lies past the bar's
        // max; setting progress calls onProgressChanged, which updates the page index too.
        if (currentPosition <= seekBar.getMax() && currentPosition != seekBar.getProgress()) {
            seekBar.setProgress(currentPosition); // triggers seek bar change
        }
        updatePageIndex(currentPosition);
        updateExplain();

        if (isControlsShown()) {
            bottomLayout.bringToFront(); // keep the bottom layout in front
        }

        // Each page change starts with no pending like, so a like made on an unloaded position
        // does not carry over to the next one.
        pendingLike = false;
    }

    /**
     * True from touch start to release on the seek bar; while it is set, onPageSelected leaves the
     * controls shown.
     */
    private boolean isSeeking = false;

    private void updatePageIndex(int progress) {
        // One-based: progress 0 shows "1".
        pageIndex.setText(progress + 1 + "");
        pageTotal.setText(itemCount + "");
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // While dragging, only the index text follows the bar; the pager moves on release.
            updatePageIndex(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // setCurrentItem calls onPageSelected before returning, and isSeeking is cleared only
            // afterwards, so that call still keeps the controls shown.
            viewPager.setCurrentItem(progress);
            isSeeking = false;
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Order on each selection: store the position, refresh the UI, hide the controls
            // unless the seek bar caused the change, fetch this position's page if missing, then
            // prefetch nearby pages.
            currentPosition = position;
            updateUi();
            if (!isSeeking && isControlsShown()) {
                setControlsVisible(false);
            }
            // This check looks only at whether the resource is present, not at loadingPages.
            if (getBaseResource(position) == null) {
                loadPage(position / pageSize);
            }
            preloadNearbyPages(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    // loads the pages holding the items two positions ahead and behind, unless loaded or loading
    private void preloadNearbyPages(int position) {
        // Example with itemCount 40: at position 18 this checks item 20 (page 2) and item 16 (page
        // 1). At position 39 the forward item clamps to 39.
        int next = Math.min(itemCount - 1, position + 2);
        if (!isPageLoaded(next) && !isPageLoading(next)) {
            loadPage(next / pageSize);
        }
        int previous = Math.max(0, position - 2);
        // previous > 0 skips item 0, so for positions 0 to 2 the backward check does nothing,
        // while position 3 checks item 1 on page 0.
        if (previous > 0 && !isPageLoaded(previous) && !isPageLoading(previous)) {
            loadPage(previous / pageSize);
        }
    }

    /**
     * True only when the laid-out text's last line has ellipsized characters; before layout, or
     * with a null argument, it returns false, and the text argument is only checked for null.
     */
    public static boolean isEllipsized(String text, TextView tv) {
        if (null == tv || null == text) {
            return false;
        }
        final Layout layout = tv.getLayout();
        if (null == layout) {
            return false;
        }
        final int lines = layout.getLineCount();
        if (lines > 0) {
            // With TruncateAt.END and a line limit, only the last shown line carries the ellipsis.
            final int ellipsisCount = layout.getEllipsisCount(lines - 1);
            if (ellipsisCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the current resource's description; whether the expand button shows waits for layout,
     * because line counts are known only after the text is measured.
     */
    private void updateExplain() {
        BaseResource resource = getBaseResource(currentPosition);
        if (null != resource) {
            explainText.setText(resource.description);
            if (TextUtils.isEmpty(resource.description)) {
                explainLayout.setVisibility(View.GONE);
            } else {
                explainLayout.setVisibility(View.VISIBLE);
                // The listener removes itself once it sees a line count above zero, so it acts
                // once per update; while the count is 0 it stays registered and runs on the next
                // layout.
                explainText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (explainText.getLineCount() > 0) {
                            ViewTreeObserver observer = explainText.getViewTreeObserver();
                            // API 16 renamed the removal method, so older devices need the
                            // deprecated name.
                            if (Build.VERSION.SDK_INT < 16) {
                                observer.removeGlobalOnLayoutListener(this);
                            } else {
                                observer.removeOnGlobalLayoutListener(this);
                            }

                            boolean hideIt = true;
                            // The button shows when the text needs more than two lines or is
                            // already cut with an ellipsis; a three-line text shows it, and a
                            // two-line text that is not ellipsized hides it.
                            if (explainText.getLineCount() > 2
                                    || isEllipsized(explainText.getText().toString(), explainText)) {
                                hideIt = false;
                            }
                            explainButton.setVisibility(hideIt ? View.INVISIBLE : View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * A null resource shows zero counts and the white heart.
     */
    private void updateLikeState(BaseResource resource) {
        mLikeCount.setText(String.valueOf(CountFormatter.format(null == resource ? 0L : resource.likeCount)));
        mDownloadCount.setText(String.valueOf(CountFormatter.format(null == resource ? 0L : resource.downloadCount)));
        if (resource != null && resource.liked) {
            likeIcon.setImageResource(R.drawable.icon_like_red);
        } else {
            likeIcon.setImageResource(R.drawable.icon_like_white);
        }
    }

    /**
     * Toggles the controls; every page sets it on both its photo view and its gif view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsVisible(!isControlsShown());
        }
    };

    private PhotoViewAttacher.OnPhotoTapListener photoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {
        @Override
        public void onPhotoTap(View view, float x, float y) {
            setControlsVisible(!isControlsShown());
        }
    };

    private PhotoViewAttacher.OnViewTapListener photoTapListenerOutside = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            setControlsVisible(!isControlsShown());
        }
    };

    /**
     * The bottom bar's visibility stands for all controls; during the 300 ms fade-out it is still
     * VISIBLE, so it still reads as shown.
     */
    private boolean isControlsShown() {
        return bottomLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Controls and the explanation panel swap: showing the controls fades the explanation out, and
     * hiding them fades it in. Visibility changes wait 300 ms so that no view is removed during
     * its fade.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.animate().alpha(1).setDuration(300).start();
            topLayout.setVisibility(View.VISIBLE);
            topLayout.animate().alpha(1).setDuration(300).start();
            explainLayout.animate().alpha(0).setDuration(300).start();
            explainLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    explainLayout.setVisibility(View.GONE);
                }
            }, 300);
        } else {
            bottomLayout.animate().alpha(0).setDuration(300).start();
            topLayout.animate().alpha(0).setDuration(300).start();
            bottomLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The bottom bar goes INVISIBLE and keeps its layout space, while the top bar
                    // goes GONE.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    topLayout.setVisibility(View.GONE);
                }
            }, 300);

            // The panel is made visible only when there is text; otherwise its visibility stays as
            // it was and only its alpha is animated.
            if (!TextUtils.isEmpty(explainText.getText())) {
                explainLayout.setVisibility(View.VISIBLE);
            }

            explainLayout.animate().alpha(1).setDuration(300).start();
        }
    }

    @Override
    public void onClick(View v) {
        // Read before the switch; null when the current position's page is not loaded.
        final BaseResource resource = getBaseResource(currentPosition);
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.download_btn:
                // Offline taps on download are ignored without a message.
                if (!NetworkUtil.isConnected()) {
                    return;
                }

                if (null == resource) {
                    MissingDataReporter.report();
                    return;
                } else if (downloadingIds.contains(resource.url)) {
                    ToastUtil.show(R.string.downloading_video_save);
                    return;
                }

                Intent intent = new Intent(this, ChooseClassifyActivity.class);
                intent.putExtra("base_name", mBaseName);
                Bundle bundle = new Bundle();
                bundle.putSerializable("base_resource", resource);
                intent.putExtras(bundle);
                intent.putExtra("base_id", mBaseId);
                // onActivityResult adds one to the current resource's download count when the
                // result code is 2003.
                startActivityForResult(intent, 2003);

                break;
            case R.id.like:
                // Disabled until the request answers or the offline or unloaded path ends, so taps
                // cannot overlap a like in progress.
                likeView.setEnabled(false);
                mLikeAnimationView.setVisibility(View.VISIBLE);
                // With no loaded resource, pendingLike gives the current liked state.
                boolean liked = null == resource ? pendingLike : resource.liked;
                if (liked) {
                    likeIcon.setImageResource(R.drawable.icon_like_white);

                    mLikeAnimationView.setImageResource(R.drawable.heart_animation);
                    heartAnimation = (AnimationDrawable) mLikeAnimationView.getDrawable();
                    heartAnimation.start();

                    // The count to show after the unlike: a resource with 12 likes shows 11, and
                    // with no resource it shows 0.
                    final long likeCount = (null == resource ? 0 : resource.likeCount - 1);
                    // The flag is cleared now, before the request; sendLikeRequest sets it back if
                    // the server refuses or the call fails.
                    if (null != resource) {
                        resource.liked = false;
                    } else {
                        pendingLike = false;
                    }

                    // Runs 100 ms later: it shows the last heart frame, slides it 100 px down
                    // while fading it, and only then writes the count and sends the request.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLikeAnimationView.setImageResource(R.drawable.heart_8);
                            Animation anim = new TranslateAnimation(0, 0, 0, 100);
                            anim.setDuration(400);
                            Animation alpha = new AlphaAnimation(1.0f, 0.0f);
                            alpha.setDuration(250);
                            AnimationSet set = new AnimationSet(true);
                            set.addAnimation(anim);
                            set.addAnimation(alpha);
                            set.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mLikeAnimationView.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            mLikeAnimationView.startAnimation(set);
                            mLikeCount.setText(String.valueOf(CountFormatter.format(likeCount)));
                            if (null != resource) {
                                // Offline: the unlike is kept only on the local resource, its
                                // count and flag change, and no request is sent.
                                if (!NetworkUtil.isConnected()) {
                                    resource.likeCount--;
                                    resource.liked = false;
                                    likeView.setEnabled(true);
                                    return;
                                }
                                // Online: the stored count is left for sendLikeRequest to lower
                                // once the server accepts.
                                sendLikeRequest(resource, -1, mBaseId, resource.uid);
                            } else {
                                likeView.setEnabled(true);
                                pendingLike = false;
                            }
                        }
                    }, 100);
                } else {
                    // Like: the red heart grows from nothing to full size around its centre in 200
                    // ms, then the icon turns red.
                    ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(200);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            likeIcon.setImageResource(R.drawable.icon_like_red);
                            mLikeAnimationView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mLikeAnimationView.setImageResource(R.drawable.icon_like_red);
                    mLikeAnimationView.startAnimation(animation);
                    // The count shown after the like: 12 becomes 13, and with no resource it shows
                    // 1.
                    long likeCount = (null != resource ? resource.likeCount + 1 : 1);
                    mLikeCount.setText(String.valueOf(CountFormatter.format(likeCount)));
                    if (null != resource) {
                        // Offline: the like is kept only on the local resource, and no request is
                        // sent.
                        if (!NetworkUtil.isConnected()) {
                            resource.likeCount++;
                            resource.liked = true;
                            likeView.setEnabled(true);
                            return;
                        }
                        sendLikeRequest(resource, 1, mBaseId, resource.uid);
                    } else {
                        // No resource yet: the like is only recorded in pendingLike and no request
                        // is sent; updateUi clears it on the next page change.
                        pendingLike = true;
                        likeView.setEnabled(true);
                    }
                }
                break;
            case R.id.share_button:
                if (!NetworkUtil.isConnected()) {
                    ToastUtil.show(R.string.network_error);
                    return;
                }
                if (sharePopup.isShowing()) {
                    sharePopup.hideWithAnimation();
                } else {
                    sharePopup.show();
                }
                break;
            case R.id.explain_button:
                // Switches between a scrollable four-line view and a two-line view ending in an
                // ellipsis; the current max line count decides which state it is in.
                if (TextViewCompat.getMaxLines(explainText) == 4) {
                    explainText.setMaxLines(2);
                    explainText.setMovementMethod(null);
                    explainText.setEllipsize(TextUtils.TruncateAt.END);
                    // Sets the same text again so that it is laid out under the new line limit and
                    // ellipsis settings.
                    explainText.setText(explainText.getText());
                    explainButton.setImageResource(R.drawable.icon_up);
                } else {
                    explainText.setMaxLines(4);
                    explainText.setMovementMethod(ScrollingMovementMethod.getInstance());
                    explainText.setText(explainText.getText());
                    explainButton.setImageResource(R.drawable.icon_down);
                }
                break;
        }
    }

    /**
     * Sends a like (delta 1) or unlike (delta -1). When the response arrives, the result is
     * written to the item liked, and every outcome enables likeView again.
     */
    private void sendLikeRequest(final BaseResource likedResource, final int delta, final String baseId, final String baseUserId) { // 1: like(+1), -1: un-like(-1)
        BaseCache.getInstance().like(likedResource.fileId, delta, baseId, baseUserId, new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> result) {
                super.onNext(result);
                // Accepted: the resource's count and flag move by delta.
                if (result.ok) {
                    BaseResource resource;
                    switch (delta) {
                        case -1:
                            likeView.setEnabled(true);
                            resource = likedResource;
                            if (null == resource) {
                                MissingDataReporter.report();
                                return;
                            }
                            resource.likeCount--;
                            resource.liked = false;
                            break;
                        case 1:
                            likeView.setEnabled(true);
                            resource = likedResource;
                            if (null == resource) {
                                MissingDataReporter.report();
                                return;
                            }
                            resource.likeCount++;
                            resource.liked = true;

                            // Liking another user's file also sends that user a message, but
                            // liking one's own file does not.
                            if (!resource.uid.equals(AccountManager.getInstance().getUserInfo().getUserId())) {
                                SendMessageParam sendMessageParam = new SendMessageParam();
                                sendMessageParam.mUid = resource.uid;
                                // Timestamp in milliseconds since the epoch.
                                sendMessageParam.mTs = new Date().getTime();
                                sendMessageParam.mMessageType = 1;

                                MessageContent content = new MessageContent();
                                content.mUid = AccountManager.getInstance().getUserInfo().getUserId();
                                content.mName = AccountManager.getInstance().getUserInfo().getNickName();
                                content.mAvatar = AccountManager.getInstance().getUserInfo().getAvatar();
                                content.mThumb = resource.thumbUrl;
                                content.mBaseId = mBaseId;
                                content.mBaseName = mBaseName;
                                // Asset type is 0 for images, 1 for videos and 3 for any other
                                // type.
                                content.mAssetType = (resource.type == BaseResource.ContentType.IMAGE ? 0 :
                                        (resource.type == BaseResource.ContentType.VIDEO ? 1 : 3));
                                content.mFileId = resource.fileId;
                                sendMessageParam.mContent = content;

                                // Sent with a plain subscriber, and its outcome does not affect
                                // the like.
                                MessageApi.Instance.sendMessage(sendMessageParam, new XbaseSubscriber<OkJson<String>>());
                            }
                            break;
                    }
                } else {
                    // Refused: the liked flag returns to its state before the tap, and likeCount
                    // is not changed for this request.
                    BaseResource resource;
                    switch (delta) {
                        case -1:
                            likeView.setEnabled(true);
                            resource = likedResource;
                            if (null == resource) {
                                MissingDataReporter.report();
                                return;
                            }
                            resource.liked = true;
                            break;
                        case 1:
                            likeView.setEnabled(true);
                            resource = likedResource;
                            if (null == resource) {
                                MissingDataReporter.report();
                                return;
                            }
                            resource.liked = false;
                            break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // No answer: likeView is enabled and an unlike's flag restored, as on a refusal.
                likeView.setEnabled(true);
                if (delta == -1) {
                    likedResource.liked = true;
                }
            }
        });
    }

    private CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Registered on shareDialog in onCreate and called through callbackManager from
     * onActivityResult.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            if (null != result) {
                String postId = result.getPostId();
                if (!TextUtils.isEmpty(postId)) {

                }
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2003 adds one download to the current resource and shows the new count, then
        // falls into the default handling.
        switch (resultCode) {
            case 2003: // download
                BaseResource resource = getBaseResource(currentPosition);
                if (null == resource) {
                    MissingDataReporter.report();
                    return;
                }
                resource.downloadCount++;
                mDownloadCount.setText(String.valueOf(CountFormatter.format(resource.downloadCount)));
                // falls through
            default:
                super.onActivityResult(requestCode, resultCode, data);
                // Passes every result to the Facebook callback manager so that share dialog
                // results reach shareCallback.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                // When request 514 returns anything but RESULT_OK, this screen closes with result
                // code 769.
                if (requestCode == 514 && resultCode != RESULT_OK) {
                    setResult(769);
                    finish();
                }
                break;
        }
    }

    /**
     * True when the page holding this position has a list, even a short or empty one; position 25
     * checks page 2.
     */
    private boolean isPageLoaded(int position) {
        int pageIndex = position / pageSize;
        return loadedPages.get(pageIndex) != null;
    }

    private boolean isPageLoading(int position) {
        int pageIndex = position / pageSize;
        return loadingPages.contains(pageIndex);
    }

    /**
     * Position 23 reads page 2, slot 3. A missing page returns null without logging, while a short
     * page, such as a three-item last page asked for slot 5, logs and returns null.
     */
    private BaseResource getBaseResource(int position) {
        int pageIndex = position / pageSize;
        List<BaseResource> list = loadedPages.get(pageIndex);
        if (null == list) {
            return null;
        }

        int index = position % pageSize;
        if (index >= list.size()) {
            Logger.e(TAG, String.format("getBaseResource out of range, array size=%d, index=%d", list.size(), index));
            return null;
        }

        return list.get(index);
    }

    /**
     * page here is a zero-based page index. The server request uses page + 1 as its page
     * number.
     */
    private void loadPage(final int page) {
        // Offline: no request is sent and nothing is added to loadingPages, so a later page change
        // tries again.
        if (!NetworkUtil.isConnected()) {
            if (networkErrorPending) {
                networkErrorPending = false;

                ToastUtil.show(R.string.network_error);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        networkErrorPending = true;
                    }
                }, retryDelay);
            }
            return;
        }

        Logger.info(TAG, String.format("loadPage:%d", page));
        // Marked before the request so preloadNearbyPages skips this page while it is in flight.
        loadingPages.add(page);
        AccountManager.getInstance().getUserInfo().getUserId();
        // Requests server page page + 1 with pageSize items, so page index 2 asks for server page
        // 3, which is items 20 to 29.
        BaseCache.getInstance().loadFiles(mBaseId, false, false, page + 1, pageSize, new XbaseSubscriber<OkJson<BaseShowInfo>>() {
            @Override
            public void onNext(OkJson<BaseShowInfo> result) {
                super.onNext(result);
                if (result.ok) {
                    BaseShowInfo info = result.data;
                    // The server's entries are converted into the same BaseResource type the
                    // cached pages hold.
                    List<BaseResource> list = BaseResource.fromList(info.mList);
                    loadingPages.remove(Integer.valueOf(page));
                    // The server's list replaces any cached list for this page. itemCount becomes
                    // the server's total, and the seek bar range follows it.
                    loadedPages.put(page, list);

                    itemCount = info.mPageInfo.getTotalCount();
                    // Asserts the main thread before the seek bar and adapter are touched.
                    ThreadChecker.assertMainThread("This operation must be run on UI thread.");
                    seekBar.setMax(itemCount - 1);

                    // Rebuilds every live page, since getItemPosition returns POSITION_NONE, so
                    // pages that were waiting on this data now load their images.
                    adapter.notifyDataSetChanged();
                    // Refreshes the description, which may belong to the newly loaded page.
                    updateExplain();
                } else {
                    // Reason "410": a base-deleted toast shows, the base id is posted on RxBus,
                    // and the screen closes.
                    if (result.reason.equals("410")) {
                        ToastUtil.show(R.string.base_is_delete);
                        RxBus.getInstance().post(new ValueHolder(mBaseId));
                        finish();
                    } else {
                        // Other refusals clear the in-flight mark so the page can be requested
                        // again, and the pages are rebuilt.
                        loadingPages.remove(Integer.valueOf(page));
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

}
