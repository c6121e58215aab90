/*
 * Shows a base's files (images, GIFs and videos) in a swipeable pager, with a header and footer
 * for the current file's uploader, description, counts and actions. In the default mode the list
 * comes from BaseCache and grows through loadMore paging as the last page is reached. In any other
 * mode a single file is fetched by id through MessageApi. contentItems and displayUrls are kept
 * parallel by setItems, and currentPosition indexes both as well as the per-page video holders in
 * viewHolders. Each page change rebinds the header and footer, cancels a running download and, for
 * videos, starts a BaseCache download whose DownloadListener drives the page's progress and play
 * views. findViews must run after setItems, because it builds the adapter and the menu from
 * contentItems.
 */
package com.leo.privacyshare.base;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.leo.imageloader.assist.FadeTransition;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;

import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.DateUtil;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.LeoViewPager;
import com.leo.privacyshare.widget.MoreMenuPopup;
import com.leo.privacyshare.widget.RoundProgressBar;
import com.leo.privacyshare.widget.ShareMenu;
import com.leo.privacyshare.widget.dialog.InviteDialog;
import com.leo.privacyshare.widget.dialog.ListDialog;
import com.leo.privacyshare.widget.dialog.SingleDoneDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Also the click handler for the back, option, download, like, share, avatar and name views;
 * findViews registers it, and onClick dispatches on the view id.
 */
public class ContentsDetailViewPager extends BaseActivity implements View.OnClickListener {
    final String logTag = ContentsDetailViewPager.class.getSimpleName();
    /**
     * Value of fromMode when the launch intent has no "from" extra. Mode 0 selects the paged list
     * read from BaseCache, and any other value selects the single-file fetch.
     */
    private final int defaultFrom = 0;
    /**
     * Index of the shown file into contentItems, displayUrls and viewHolders. onCreate clamps it
     * to the last index, and onPageSelected keeps it in step with the pager.
     */
    int currentPosition = 0;
    private RelativeLayout downloadButton;
    TextView fullDisplay;
    /**
     * One URL per entry of contentItems, at the same index: the thumbnail for videos and the file
     * URL otherwise. Its size is the adapter's page count.
     */
    ArrayList<String> displayUrls = new ArrayList<String>();
    List<BaseResource> contentItems = new ArrayList<BaseResource>();
    private String tempFileName = "";
    ImageView likeAnimView;
    private AnimationDrawable heartAnimation;
    Animation moveAnimation;
    Animation fadeAnimation;
    AnimationSet heartAnimationSet;
    TextView incompleteDisplay;
    private boolean isDownloading = false;
    /**
     * Decoded GIFs, keyed by the image loader's key for the page. Soft references let the
     * collector reclaim them, and onDestroy recycles those still held.
     */
    private HashMap<String, SoftReference<GifDrawable>> gifCache = new HashMap<String, SoftReference<GifDrawable>>();
    private ImageView userImage;
    private String baseName = "";
    String baseId = "";
    /**
     * Cursor for the next page of the base. While it is empty, loadMoreIfNeeded does nothing.
     */
    private String nextUrl = "";
    private GifDrawable gifDrawable;
    private boolean isOwner = false;
    private ShareMenu shareDialog;
    private InviteDialog inviteDialog;
    private SingleDoneDialog reportDialog;
    private RelativeLayout contentLayout;
    private ShareDialog facebookShareDialog;
    private CallbackManager callbackManager;
    private ListDialog reportOptionsDialog;
    private ListDialog banOptionsDialog;
    private View primaryView;

    // 正在下载
    private List<String> downloadingIds = new ArrayList<String>();
    /**
     * Holders for video pages only, keyed by pager position. instantiateItem fills it, and
     * download callbacks look pages up here when they were created before their page existed.
     */
    private HashMap<Integer, ViewHolder> viewHolders = new HashMap<Integer, ViewHolder>();

    /**
     * Read once from the intent in onCreate. It selects the intent keys, the menu entries, the
     * pending-download step and whether onResume checks downloads.
     */
    private int fromMode = defaultFrom;
    LeoViewPager pictureViewPager;
    RelativeLayout bottomLayout;
    ImageView backButton;
    /**
     * Set when a page's image load fails with FileNotFoundException. applyResult then reports
     * 3002, which takes precedence over 3003.
     */
    boolean fileMissing = false;
    /**
     * Set once load-more has appended items. Unless fileMissing is also set, this makes
     * applyResult report 3003.
     */
    private boolean listLoaded = false;
    /**
     * Set in single-file mode only after the file has arrived and the views exist. Until then,
     * onResume skips checkDownload, which reads contentItems and the views.
     */
    boolean needsRefresh = false;
    /**
     * When true, onResume asks LockManager for a lock check with request 514, and onActivityResult
     * closes the screen if that check does not return OK.
     */
    private boolean isPrivate = false;

    // 分享结果回调
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            if (result != null) {
                TextUtils.isEmpty(result.getPostId());
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };
    /**
     * For a logged-in user, the reasons dialog is built on the first tap and reused after that.
     * Picking a reason opens the report message to the base owner and shows a thanks toast. A
     * logged-out user is sent to login instead.
     */
    private final View.OnClickListener menuReportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AccountManager.getInstance().isLoggedIn()) {
                if (reportOptionsDialog == null) {
                    List<String> optionsList = new ArrayList<String>();
                    optionsList.add(getString(R.string.report_option1));
                    optionsList.add(getString(R.string.report_option2));
                    optionsList.add(getString(R.string.report_option3));
                    optionsList.add(getString(R.string.report_option4));
                    reportOptionsDialog = new ListDialog(ContentsDetailViewPager.this, optionsList);
                    reportOptionsDialog.setTitle(getString(R.string.report_file_title));
                    reportOptionsDialog.setItemListener(new ListDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int pos) {
                            openReportMessage(pos);
                            showReportThanks();
                        }
                    });
                }
                reportOptionsDialog.show();
            } else {
                startLogin();
            }
        }
    };
    private View containerView;
    private String currentAvatar = "";
    /**
     * Opens a chat with the uploader of the current file. extra_is_report is false here, which
     * tells it apart from openReportMessage; that method addresses the base owner instead.
     */
    private final View.OnClickListener menuMessageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ContentsDetailViewPager.this, MessageActivity.class);
            // The message screen gets the base shown here, looked up by baseId.
            MyBaseBean myBaseBean = BaseCache.getInstance().getBase(baseId);
            intent.putExtra("extra_uid", contentItems.get(currentPosition).uid);
            intent.putExtra("extra_nickname", contentItems.get(currentPosition).nickName);
            intent.putExtra("extra_avatar", contentItems.get(currentPosition).avatar);
            intent.putExtra("extra_base_id", myBaseBean.getId());
            intent.putExtra("extra_base_name", myBaseBean.getShareBaseName());
            intent.putExtra("extra_from", 3);
            intent.putExtra("extra_is_report", false);
            intent.putExtra("extra_is_file_id", contentItems.get(currentPosition).fileId);
            startActivity(intent);
            Analytics.track("content_message");

        }
    };
    /**
     * The bounds check keeps a stale currentPosition from throwing. If the list has 3 items and
     * currentPosition is 3, nothing is sent.
     */
    private final View.OnClickListener menuDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (contentItems == null || contentItems.size() <= currentPosition) {
                return;
            }
            final String fileId = contentItems.get(currentPosition).fileId;
            // Deletion goes through BaseCache with the file id, its position, the base id and the
            // uploader's id.
            BaseCache.getInstance().deleteFile(fileId, currentPosition, baseId, contentItems.get(currentPosition).uid, new XbaseSubscriber<OkJson<String>>() {
                @Override
                public void onNext(OkJson<String> data) {
                    super.onNext(data);
                    // Success and a "404" reason both close the screen, since after either one the
                    // file is no longer there to show. finish is posted to the UI thread because
                    // onNext may arrive on another thread.
                    if (data.ok) {
                        AsyncExecutor.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 收到删除success，返回上一页
                                finish();
                            }
                        });
                    } else if ("401".equals(data.reason)) {
                        ToastUtil.show(R.string.account_failure);
                    } else if ("404".equals(data.reason)) {
                        AsyncExecutor.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else {
                        ToastUtil.show(R.string.delete_fail);
                    }
                }
            });
        }
    };
    /**
     * The ban-period dialog is built on the first tap and kept for later taps. Every tap shows it
     * and records an analytics event.
     */
    private final View.OnClickListener menuBanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (banOptionsDialog == null) {
                List<String> optionsList = new ArrayList<String>();
                optionsList.add(getString(R.string.seven_day));
                optionsList.add(getString(R.string.thirty_day));
                optionsList.add(getString(R.string.ban_upload));
                banOptionsDialog = new ListDialog(ContentsDetailViewPager.this, optionsList);
                banOptionsDialog.setTitle(getString(R.string.ban_title));
                banOptionsDialog.setItemListener(new ListDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int i) {
                    }
                });
                banOptionsDialog.show();
            }
            banOptionsDialog.show();
            Analytics.track("content_fribi");
        }
    };
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        // loadMoreIfNeeded gets the new position before currentPosition is updated, so the
        // last-page test uses the page just reached. Bars hidden through setBarsHidden are shown
        // again for each new page.
        @Override
        public void onPageSelected(int pos) {
            loadMoreIfNeeded(pos);
            currentPosition = pos;
            Analytics.track("content_show");
            if (barsHidden) {
                setBarsHidden(false);
            }

            // The running download is cancelled before the new file is bound, so only the shown
            // video keeps downloading.
            cancelDownloads();
            bindCurrentItem();
            if (contentItems.get(currentPosition).type == BaseResource.ContentType.VIDEO) {
                contentItems.get(currentPosition);
                ViewHolder viewHolder = viewHolders.get(currentPosition);
                // When BaseCache starts a download for the video, its URL goes into
                // downloadingIds, and the download button then answers with a toast. When no
                // download starts, the page shows its play button and a Wi-Fi auto-download is
                // tried.
                if (!BaseCache.getInstance().download(ContentsDetailViewPager.this, contentItems.get(currentPosition), new DownloadListener(viewHolder, currentPosition), false, currentPosition)) {
                    if (viewHolder != null) {
                        viewHolder.playButton.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        viewHolder.retryButton.setVisibility(View.GONE);
                    }
                    autoDownloadIfWifi();
                } else {
                    downloadingIds.add(contentItems.get(currentPosition).url);
                    if (viewHolder != null) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // For images and GIFs, autoDownloadIfWifi returns without action, because it only
                // acts on videos.
                autoDownloadIfWifi();
                contentItems.get(currentPosition);
            }

        }
    };
    /**
     * Built on the first like and then reused, so its end listener is attached only once.
     */
    private ScaleAnimation scaleAnimation = null;
    private Animation rotateAnimation; // 下载中的圈圈旋转动画
    ImageView optionButton;

    private ImageView likeIcon;
    TextView likeCountView;
    private TextView downloadCountView;
    private TextView shareCountView;
    private RelativeLayout shareButton;
    private RelativeLayout likeLayout;
    private TextView nameView;
    private TextView timeView;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sharedetail_view);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotate_animation);
        LinearInterpolator ln = new LinearInterpolator();
        rotateAnimation.setInterpolator(ln);

        launchIntent = getIntent();
        fromMode = launchIntent.getIntExtra("from", defaultFrom);

        if (fromMode == defaultFrom) {
            // If BaseCache is already loading a page, loadingMore starts as true. loadMoreIfNeeded
            // then does not send a second request for the same page.
            synchronized (this) {
                if (BaseCache.getInstance().isLoading()) {
                    loadingMore = true;
                }
            }
            if (launchIntent != null) {
                // The list is copied from BaseCache, and an empty list closes the screen at once
                // with the usual result codes.
                setItems(BaseCache.getInstance().getItems());
                if (contentItems.size() == 0) {
                    finishWithResult();
                } else {
                    // The requested position is capped at the last index. With 5 URLs and "pos" 7,
                    // maxItem is 4 and the pager opens on page 4.
                    int maxItem = displayUrls.size() - 1;
                    currentPosition = launchIntent.getIntExtra("pos", 0);
                    baseName = launchIntent.getStringExtra("base_name");
                    baseId = launchIntent.getStringExtra("base_id");
                    nextUrl = launchIntent.getStringExtra("base_next_url");
                    isOwner = launchIntent.getBooleanExtra("isOwner", false);
                    isPrivate = launchIntent.getBooleanExtra("isPrivate", false);
                    if (currentPosition >= maxItem) {
                        currentPosition = maxItem;
                    }
                    // Views are looked up before bindCurrentItem, which writes into them.
                    findViews();
                    bindCurrentItem();

                    if (contentItems.get(currentPosition).type == BaseResource.ContentType.VIDEO) {
                        Logger.debug(logTag, "this is vid");
                    } else if (contentItems.get(currentPosition).type == BaseResource.ContentType.IMAGE) {
                        Logger.debug(logTag, "this is pic");
                    }
                }
            }
        } else {
            // Single-file mode reads different extra names ("fileid", "basename", "baseid"). The
            // pager is built only after the file arrives.
            String fileId = launchIntent.getStringExtra("fileid");
            Logger.debug(logTag, "fileid = " + fileId);
            baseName = launchIntent.getStringExtra("basename");
            baseId = launchIntent.getStringExtra("baseid");
            MessageApi.Instance.getFile(fileId, new XbaseSubscriber<OkJson<BaseResource>>() {
                @Override
                public void onNext(OkJson<BaseResource> data) {
                    super.onNext(data);
                    if (data.ok) {
                        // The fetched file is wrapped in a one-item list, so currentPosition stays
                        // 0 and the pager has a single page.
                        List<BaseResource> file = new ArrayList<>(Collections.singletonList(data.data));
                        setItems(file);
                        if (contentItems.size() == 0) {
                            finishWithResult();
                        } else {
                            findViews();
                            bindCurrentItem();
                            needsRefresh = true;
                        }
                    }
                }
            });
        }

        Analytics.track("content_show");

        // Any ValueHolder posted with this base id closes the screen. loadMoreCallback posts one
        // when the base answers 410, so this screen closes along with any other subscriber.
        subscription = RxBus.getInstance().observe(ValueHolder.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ValueHolder>() {
            @Override
            public void call(ValueHolder valueHolder) {
                if (valueHolder.getValue().equals(baseId)) {
                    finish();
                }
            }
        });
    }

    private Intent launchIntent;

    MoreMenuPopup optionsMenu;
    final List<String> menuItems = new ArrayList<String>();

    /**
     * The entries depend on mode, role and uploader. An admin viewing another user's file gets
     * message, delete and delete-with-upload-ban. An admin viewing the owner's file gets delete
     * only. A logged-in uploader gets delete, and every other viewer gets report. Single-file mode
     * always offers delete.
     */
    private void setupMenu(View parent) {
        menuItems.clear();
        if (fromMode == defaultFrom) {
            MyBaseBean myBase = BaseCache.getInstance().getBase(baseId);
            if (myBase.getAuthRole() == MyBaseBean.AUTHROLE_ADMIN) {
                if (!myBase.getOwnerId().equals(contentItems.get(currentPosition).uid)) {
                    menuItems.add(getString(R.string.send_message));
                    menuItems.add(getString(R.string.delete));
                    menuItems.add(getString(R.string.delete_and_uploadban));
                } else {
                    menuItems.add(getString(R.string.delete));
                }
            } else {
                if (AccountManager.getInstance().isLoggedIn()) {
                    if (!AccountManager.getInstance().getUserInfo().getUserId().equals(contentItems.get(currentPosition).uid)) {
                        menuItems.add(getString(R.string.report));
                    } else {
                        menuItems.add(getString(R.string.delete));
                    }
                } else {
                    menuItems.add(getString(R.string.report));
                }
            }
        } else {
            menuItems.add(getString(R.string.delete));
        }

        // The popup is created once with its four listeners; later calls only replace its items.
        if (optionsMenu != null) {
            optionsMenu.setItems(menuItems);
        } else {
            optionsMenu = new MoreMenuPopup(parent, menuItems, menuReportListener, menuMessageListener, menuDeleteListener, menuBanListener);
        }

        // The share menu is rebuilt on each bind, so the share link below always holds the id of
        // the file on screen.
        shareDialog = new ShareMenu(parent);
        String fid = "";
        // If the index is out of range, fid stays empty and the link carries only the base id.
        if (contentItems != null && contentItems.size() > currentPosition) {
            fid = contentItems.get(currentPosition).fileId;
        }
        final String shareUrl = "http://api.share.example/files/web?bid=" + baseId + "&fid=" + fid;
        shareDialog.setListener(new ShareMenu.ShareListener() {
            // The local share count goes up and the share is reported to the server as soon as the
            // dialog opens. This does not wait for shareCallback's result.
            @Override
            public void onFacebookShare() {
                // share to facebook
                ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle("Secret Base")
                        .setContentDescription("Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:")
                        .setContentUrl(Uri.parse(shareUrl)).build();
                facebookShareDialog.show(content);
                shareDialog.hideWithAnimation();
                contentItems.get(currentPosition).shareCount = contentItems.get(currentPosition).shareCount + 1;
                shareCountView.setText(String.valueOf(contentItems.get(currentPosition).shareCount));
                BaseCache.getInstance().reportShare(contentItems.get(currentPosition).fileId, baseId, contentItems.get(currentPosition).uid, new XbaseSubscriber<OkJson<String>>());
            }

            @Override
            public void onWhatsappShare() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:\n" + shareUrl);
                ((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
                startActivity(Intent.createChooser(shareIntent, "Share with"));
                shareDialog.hideWithAnimation();
                contentItems.get(currentPosition).shareCount = contentItems.get(currentPosition).shareCount + 1;
                shareCountView.setText(String.valueOf(contentItems.get(currentPosition).shareCount));
                BaseCache.getInstance().reportShare(contentItems.get(currentPosition).fileId, baseId, contentItems.get(currentPosition).uid, new XbaseSubscriber<OkJson<String>>());
            }

            @Override
            public void onMoreShare() {

            }
        });

    }

    /**
     * Runs from onResume. It repeats the video branch of onPageSelected, but keeps the result in
     * isDownloading and leaves the progress bar alone.
     */
    void checkDownload() {
        if (contentItems.get(currentPosition).type == BaseResource.ContentType.VIDEO) {
            ViewHolder viewHolder = viewHolders.get(currentPosition);
            isDownloading = BaseCache.getInstance().download(ContentsDetailViewPager.this, contentItems.get(currentPosition), new DownloadListener(viewHolder, currentPosition), false, currentPosition);
            if (!isDownloading) {
                if (viewHolder != null) {
                    viewHolder.playButton.setVisibility(View.VISIBLE);
                } else {
                    Logger.debug(logTag, "isDownloading = false  viewHolder == null");
                }
                autoDownloadIfWifi();
            } else {
                downloadingIds.add(contentItems.get(currentPosition).url);
            }
        } else {
            autoDownloadIfWifi();
        }
    }

    /**
     * Fills the header and footer from the current file and must run after findViews. The avatar
     * is reloaded only when its URL changes, so swiping between files by the same uploader does
     * not fetch it again.
     */
    void bindCurrentItem() {
        BaseResource item = contentItems.get(currentPosition);
        nameView.setText(item.nickName);
        if (!currentAvatar.equals(item.avatar)) {
            currentAvatar = item.avatar;
            ImageLoader.getInstance().displayImage(item.avatar, userImage);
        }
        // The time view is hidden only for a deleted file with no upload time; the time text is
        // still set below.
        if (item.deleted) {
            if (item.uploadTime == 0) {
                timeView.setVisibility(View.GONE);
            }
        }
        timeView.setText(DateUtil.formatTime(item.uploadTime));
        // The short and the full description views get the same text; the content layout's click
        // listener picks which one is visible.
        if (TextUtils.isEmpty(item.description)) {
            incompleteDisplay.setVisibility(View.GONE);
        } else {
            incompleteDisplay.setVisibility(View.VISIBLE);
        }
        incompleteDisplay.setText(item.description);
        fullDisplay.setText(item.description);
        likeCountView.setText(String.valueOf(CountFormatter.format(item.likeCount)));
        downloadCountView.setText(String.valueOf(CountFormatter.format(item.downloadCount)));
        shareCountView.setText(String.valueOf(CountFormatter.format(item.shareCount)));
        if (contentItems.get(currentPosition).liked) {
            likeIcon.setImageResource(R.drawable.icon_like_red);
        } else {
            likeIcon.setImageResource(R.drawable.icon_like);
        }
        // The menu is rebuilt last, because its entries depend on the current file's uploader.
        setupMenu(containerView);
    }

    /**
     * Automatic downloads run only on an active Wi-Fi connection, and only for the item shown
     * when it is a video.
     */
    private void autoDownloadIfWifi() {
        // 判断网络状态 自动下载视频
        ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no connection, and that case counts as
        // not Wi-Fi.
        boolean isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (isWifi) {
            // The size check guards against a currentPosition past the list end, for example while
            // setItems is refilling the list.
            if (contentItems.size() > currentPosition && contentItems.get(currentPosition).type == BaseResource.ContentType.VIDEO) {
                ViewHolder viewHolder = viewHolders.get(currentPosition);
                if (!BaseCache.getInstance().download(ContentsDetailViewPager.this, contentItems.get(currentPosition), new DownloadListener(viewHolder, currentPosition), false, currentPosition)) {
                    if (viewHolder != null) {
                        viewHolder.playButton.setVisibility(View.VISIBLE);
                    } else {
                        Logger.debug(logTag, "isDownloading = false  viewHolder == null");
                    }
                } else {
                    downloadingIds.add(contentItems.get(currentPosition).url);
                    if (viewHolder != null) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Checks BaseCache's download tasks under keys -1, 1 and 2 in that order. It cancels only the
     * first one it finds and then clears the task, so at most one task stops per call.
     */
    private void cancelDownloads() {
        int previousPosition = currentPosition - 1;
        Logger.debug(logTag, "cancelDownload  pos == " + previousPosition);
        if (BaseCache.getInstance().getDownloadTask(-1) != null) {
            BaseCache.getInstance().getDownloadTask(-1).cancel();
            BaseCache.getInstance().clearDownloadTask();
        } else if (BaseCache.getInstance().getDownloadTask(1) != null) {
            BaseCache.getInstance().getDownloadTask(1).cancel();
            BaseCache.getInstance().clearDownloadTask();
        } else if (BaseCache.getInstance().getDownloadTask(2) != null) {
            BaseCache.getInstance().getDownloadTask(2).cancel();
            BaseCache.getInstance().clearDownloadTask();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives it.
        applyResult();
        super.onBackPressed();
    }

    /**
     * fileMissing is tested first, so a missing file reports 3002 even after items were loaded. If
     * neither flag is set, any earlier result is left unchanged.
     */
    private void applyResult() {
        if (fileMissing) {
            setResult(3002);
        } else if (listLoaded) {
            setResult(3003);
        }
    }

    final void finishWithResult() {
        applyResult();
        finish();
    }

    private boolean loadingMore = false;
    /**
     * onLoaded appends the page and then passes setItems a copy of contentItems. setItems clears
     * contentItems first, so passing the list itself would empty it before it is copied back.
     * notifyDataSetChanged then rebuilds the pages.
     */
    BaseCache.BaseLoadCallback loadMoreCallback = new BaseCache.BaseLoadCallback() {
        @Override
        public void onLoaded(MyBaseBean base, List<BaseResource> items) {
            Logger.debug(logTag, "load more loadSuccess");
            loadingMore = false;
            listLoaded = true;
            nextUrl = base.getNextUrl();
            contentItems.addAll(items);
            List<BaseResource> blist = new ArrayList<BaseResource>();
            blist.addAll(contentItems);
            setItems(blist);
            pagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailed(int code) {
            // On 410 the base is gone. loadingMore stays true, so no further page is requested
            // before the posted ValueHolder closes the screen. Other failure codes reset the flag,
            // so the next swipe to the last page retries.
            if (code == 410) {
                ToastUtil.show(R.string.base_is_delete);
                RxBus.getInstance().post(new ValueHolder(baseId));
            } else {
                loadingMore = false;
            }
        }
    };

    /**
     * Loads only on the last page. With 20 URLs, reaching position 19 gives 19 + 1 == 20 and
     * starts a load, while position 18 does not. If the base is not in BaseCache, the network path
     * is used even when extra items are cached.
     */
    private void loadMoreIfNeeded(int pos) {
        if (!loadingMore && !TextUtils.isEmpty(nextUrl) && pos + 1 == pagerAdapter.getCount()) {
            // If BaseCache already holds more items than this screen shows, those past the ones
            // shown are reused without a network request.
            List<BaseResource> cached = BaseCache.getInstance().getItems();
            if (contentItems.size() < cached.size()) {
                MyBaseBean base = BaseCache.getInstance().getBase(baseId);
                if (base != null) {
                    loadMoreCallback.onLoaded(base, cached.subList(contentItems.size(), cached.size()));
                    return;
                }
            }
            Logger.debug(logTag, "loadMore");
            loadingMore = true;

            BaseCache.getInstance().loadMore(nextUrl, loadMoreCallback);
        }
    }

    /**
     * Both lists are cleared and refilled together, so index i always refers to the same file. For
     * [image a, video v with thumbnail t], displayUrls becomes [a, t].
     */
    private void setItems(List<BaseResource> items) {
        contentItems.clear();
        displayUrls.clear();
        contentItems.addAll(items);
        for (int i = 0; i < contentItems.size(); i++) {
            if (contentItems.get(i).type == BaseResource.ContentType.VIDEO) {
                displayUrls.add(contentItems.get(i).thumbUrl);
            } else {
                displayUrls.add(contentItems.get(i).url);
            }
        }
    }

    PagerImageAdapter pagerAdapter;

    private RelativeLayout titleLayout;

    /**
     * Wires every view and creates the adapter, so it must follow setItems. Single-file mode calls
     * it only after the fetch; the screen has no pager, menu or Facebook callbacks until then.
     */
    final void findViews() {
        containerView = findViewById(R.id.container);
        backButton = (ImageView) findViewById(R.id.back_button);
        titleLayout = (RelativeLayout) findViewById(R.id.title);
        backButton.setOnClickListener(this);
        optionButton = (ImageView) findViewById(R.id.option_button);
        optionButton.setOnClickListener(this);
        shareButton = (RelativeLayout) findViewById(R.id.share_button);
        likeIcon = (ImageView) findViewById(R.id.iv_like);
        likeAnimView = (ImageView) findViewById(R.id.iv_animation);
        shareButton.setOnClickListener(this);
        likeLayout = (RelativeLayout) findViewById(R.id.like);
        downloadCountView = (TextView) findViewById(R.id.download_count);
        shareCountView = (TextView) findViewById(R.id.share_count);
        likeLayout.setOnClickListener(this);
        likeCountView = (TextView) findViewById(R.id.like_count);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        downloadButton = (RelativeLayout) findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.name);
        userImage = (ImageView) findViewById(R.id.user_image);
        nameView.setOnClickListener(this);
        userImage.setOnClickListener(this);
        timeView = (TextView) findViewById(R.id.time);
        incompleteDisplay = (TextView) findViewById(R.id.incomplete_display);
        fullDisplay = (TextView) findViewById(R.id.full_display);
        pictureViewPager = (LeoViewPager) findViewById(R.id.picture_view_pager);
        pagerAdapter = new PagerImageAdapter();

        Intent intent = getIntent();

        if (intent != null) {
            intent.getBooleanExtra("need_ad", true);
        }

        // The adapter is set before setCurrentItem, so the clamped position is a valid page.
        pictureViewPager.setAdapter(pagerAdapter);
        pictureViewPager.setCurrentItem(currentPosition);
        pictureViewPager.setOnClickListener(this);
        pictureViewPager.setOnPageChangeListener(pageChangeListener);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 切换完整描述和简略描述
                if (fullDisplay.getVisibility() == View.VISIBLE) {
                    fullDisplay.setVisibility(View.GONE);
                    incompleteDisplay.setVisibility(View.VISIBLE);
                } else {
                    fullDisplay.setVisibility(View.VISIBLE);
                    incompleteDisplay.setVisibility(View.GONE);
                }
            }
        });

        // If the screen opens on the last page, the next page is requested right away; without
        // this, the next request would wait for a page change.
        if (fromMode == defaultFrom) {
            loadMoreIfNeeded(currentPosition);
        }
        setupMenu(containerView);
        // The callback manager is created here and not in onCreate. Until findViews has run,
        // onActivityResult skips it through its null check.
        callbackManager = new CallbackManagerImpl();
        facebookShareDialog = new ShareDialog(this);
        facebookShareDialog.registerCallback(callbackManager, shareCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the running download, the same way a page change does.
        cancelDownloads();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the image loader's memory cache, recycles each GIF that its soft reference still
        // holds, and unsubscribes from the bus.
        ImageLoader.getInstance().clearMemoryCache();
        for (String pos : gifCache.keySet()) {
            GifDrawable drawable = gifCache.get(pos).get();
            if (drawable != null && !drawable.isRecycled()) {
                drawable.recycle();
            }
        }

        RxBus.getInstance().unsubscribeAll(subscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The condition comes down to: default mode, or single-file mode after the file has
        // loaded.
        if (fromMode == defaultFrom || (fromMode != defaultFrom && needsRefresh)) {
            checkDownload();
        }
        if (isPrivate) {
            LockManager mgrLock = (LockManager) ManagerRegistry.getManager("mgr_lock");
            // Request code 514 comes back to onActivityResult, which closes the screen with 769
            // unless the result is OK.
            mgrLock.checkLock(this, 514);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook share dialog was started from this screen; its callback hears the result here.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Result code 2003 counts one more download on the current file and updates its label. It
        // then runs the version check and the invite prompt, as a like does.
        switch (resultCode) {
            case 2003:
                contentItems.get(currentPosition).downloadCount++;
                long downloadCount = contentItems.get(currentPosition).downloadCount;
                downloadCountView.setText(String.valueOf(CountFormatter.format(downloadCount)));
                checkVersionChange();
                showInviteIfNeeded();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

        // A lock check (request 514) that does not return OK closes the screen with result 769.
        if (requestCode == 514 && resultCode != RESULT_OK) {
            setResult(769);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finishWithResult();
                break;
            case R.id.option_button:
                // The options popup opens and closes on alternate taps.
                if (optionsMenu.isShowing()) {
                    optionsMenu.dismiss();
                } else {
                    optionsMenu.show();
                }
                break;
            case R.id.download_btn: {
                if (AccountManager.getInstance().isLoggedIn()) {
                    // A URL still listed in downloadingIds only produces a toast, so the same file
                    // is not queued twice. A deleted file is refused as well.
                    if (downloadingIds.contains(contentItems.get(currentPosition).url)) {
                        Toast.makeText(this, getString(R.string.downloading_video_save), Toast.LENGTH_SHORT).show();
                    } else if (contentItems.get(currentPosition).deleted) {
                        Toast.makeText(this, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                    } else {
                        // In mode 1, the single file is added to BaseCache's pending downloads
                        // before the category picker opens. That picker is given the base and the
                        // position.
                        if (fromMode == 1) {
                            BaseCache.getInstance().getPendingDownloads().add(contentItems.get(0));
                        }
                        Intent intent = new Intent(ContentsDetailViewPager.this, ChooseClassifyActivity.class);
                        Logger.debug(logTag, "isPrivate == " + isPrivate);
                        intent.putExtra("base_name", baseName);
                        intent.putExtra("pos", currentPosition);
                        intent.putExtra("base_id", baseId);
                        intent.putExtra("isPrivate", isPrivate);
                        startActivityForResult(intent, 2003);
                    }
                } else {
                    startLogin();
                }

                contentItems.get(currentPosition);
                break;
            }
            case R.id.like:
                // The selected state of likeLayout serves as a busy flag. Taps are ignored until
                // updateLike's callback, the deleted, login or offline branch clears it.
                if (!likeLayout.isSelected()) {
                    likeLayout.setSelected(true);
                    // Only a tap that adds a like counts toward the invite prompt; a tap that
                    // removes a like does not.
                    if (!contentItems.get(currentPosition).liked) {
                        checkVersionChange();
                        showInviteIfNeeded();
                    }
                    if (contentItems.get(currentPosition).deleted) {
                        Toast.makeText(ContentsDetailViewPager.this, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                        likeLayout.setSelected(false);
                    } else {
                        if (NetworkUtil.isConnected()) {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                likeAnimView.setVisibility(View.VISIBLE);
                                // Unliking resets the icon and the liked flag at once and plays
                                // the heart frames. The rest runs 100 ms later.
                                if (contentItems.get(currentPosition).liked) { // liked
                                    likeIcon.setImageResource(R.drawable.icon_like);
                                    likeAnimView.setImageResource(R.drawable.heart_animation);
                                    heartAnimation = (AnimationDrawable) likeAnimView.getDrawable();
                                    heartAnimation.start();
                                    contentItems.get(currentPosition).liked = false;
                                    // The position is fixed here, so a swipe during the 100 ms
                                    // delay still unlikes the file that was tapped.
                                    final int fixedPosition = currentPosition;
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            likeAnimView.setImageResource(R.drawable.heart_8);
                                            if (moveAnimation == null) {
                                                // The heart drops 100 pixels over 400 ms while it
                                                // fades out over 250 ms. The set is built once, and
                                                // its end listener hides the view.
                                                moveAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 100.0f);
                                                moveAnimation.setDuration(400);
                                            }
                                            if (fadeAnimation == null) {
                                                fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                                                fadeAnimation.setDuration(250);
                                            }
                                            if (heartAnimationSet == null) {
                                                heartAnimationSet = new AnimationSet(true);
                                                heartAnimationSet.addAnimation(moveAnimation);
                                                heartAnimationSet.addAnimation(fadeAnimation);
                                                heartAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        likeAnimView.setVisibility(View.GONE);
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {
                                                    }
                                                });
                                            }
                                            likeAnimView.startAnimation(heartAnimationSet);

                                            // The label shows the count minus one. The stored
                                            // likeCount changes only when updateLike gets a
                                            // success answer.
                                            long likeCount = contentItems.get(fixedPosition).likeCount - 1;
                                            likeCountView.setText(String.valueOf(CountFormatter.format(likeCount)));
                                            updateLike(contentItems.get(fixedPosition), -1, baseId, contentItems.get(fixedPosition).uid);
                                        }
                                    }, 100);
                                } else { // unliked
                                    contentItems.get(currentPosition);
                                    if (scaleAnimation == null) {
                                        // The red heart grows from nothing to full size around its
                                        // centre over 200 ms. When it ends, the footer icon turns
                                        // red.
                                        scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                        scaleAnimation.setDuration(200);
                                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                likeIcon.setImageResource(R.drawable.icon_like_red);
                                                likeAnimView.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }
                                        });
                                    }
                                    likeAnimView.setImageResource(R.drawable.icon_like_red);
                                    likeAnimView.startAnimation(scaleAnimation);
                                    // As with unliking, only the label is raised here; updateLike
                                    // changes likeCount when the server answers OK.
                                    long likeCount = contentItems.get(currentPosition).likeCount + 1;
                                    likeCountView.setText(String.valueOf(CountFormatter.format(likeCount)));
                                    updateLike(contentItems.get(currentPosition), +1, baseId, contentItems.get(currentPosition).uid);
                                    contentItems.get(currentPosition).liked = true;
                                }
                            } else {
                                startLogin();
                                likeLayout.setSelected(false);
                            }
                        } else {
                            ToastUtil.show(R.string.network_error);
                            likeLayout.setSelected(false);
                        }
                    }
                }
                break;
            case R.id.share_button:
                if (contentItems.get(currentPosition).deleted) {
                    Toast.makeText(this, "File is Deleted", Toast.LENGTH_SHORT).show();
                } else {
                    if (shareDialog.isShowing()) {
                        shareDialog.hideWithAnimation();
                    } else {
                        shareDialog.show();
                    }
                }
                contentItems.get(currentPosition);
                break;
            case R.id.user_image:
            // Opens the uploader's member page with a member bean built from the file's uid,
            // nickname and avatar. isOwner is passed as the admin flag.
            case R.id.name: {
                Analytics.track("content_autor_cli");
                Intent intent = new Intent(this, MembersAccountActivity.class);
                BaseMemberBean mb = new BaseMemberBean();
                BaseResource fitem = contentItems.get(currentPosition);
                mb.uid = fitem.uid;
                mb.name = fitem.nickName;
                mb.avatar = fitem.avatar;
                intent.putExtra("bean", mb);
                intent.putExtra("basename", baseName);
                intent.putExtra("base_id", baseId);
                intent.putExtra("isadmin", isOwner);
                startActivity(intent);
                Analytics.track("content_autor_cli");
                break;
            }
            default:
                break;
        }
    }

    private void startLogin() {
        Intent loginIntent = new Intent(this, LoginSignupGuidActivity.class);
        // Login is started for a result under request 10001 with a zoom transition. The callers
        // then clear the like busy flag themselves.
        startActivityForResult(loginIntent, 10001);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    // delta: 1 表示喜欢，-1 表示取消喜欢
    final void updateLike(final BaseResource likedItem, final int delta, String baseId, String fileAuthorId) {
        // The server call carries delta, +1 or -1. On success the count and flag are applied and
        // the busy flag is cleared, so taps are accepted again.
        BaseCache.getInstance().like(likedItem.fileId, delta, baseId, fileAuthorId, new XbaseSubscriber() {
            @Override
            public void onNext(Object data) {
                OkJson dataObj = (OkJson) data;
                super.onNext(dataObj);
                if (dataObj.ok) {
                    switch (delta) {
                        case -1:
                            likedItem.likeCount--;
                            likedItem.liked = false;
                            likeLayout.setSelected(false);
                            break;
                        case 1:
                            likedItem.likeCount++;
                            likedItem.liked = true;
                            likeLayout.setSelected(false);
                            // 给上传者发送点赞消息
                            String toUid = likedItem.uid;
                            // No like message is sent when users like their own file.
                            if (!toUid.equals(AccountManager.getInstance().getUserInfo().getUserId())) {
                                SendMessageParam param = new SendMessageParam();
                                param.mUid = toUid;
                                param.mTs = new Date().getTime();
                                param.mMessageType = 1;
                                MessageContent content = new MessageContent();
                                content.mUid = AccountManager.getInstance().getUserInfo().getUserId();
                                content.mName = AccountManager.getInstance().getUserInfo().getNickName();
                                content.mAvatar = AccountManager.getInstance().getUserInfo().getAvatar();
                                content.mThumb = likedItem.thumbUrl;
                                content.mBaseId = ContentsDetailViewPager.this.baseId;
                                content.mBaseName = baseName;
                                content.isOwner = isOwner;
                                // The asset type sent is 0 for an image, 1 for a video and 3 for
                                // anything else, such as a GIF.
                                int type = 1;
                                if (likedItem.type == BaseResource.ContentType.IMAGE) {
                                    type = 0;
                                } else if (likedItem.type != BaseResource.ContentType.VIDEO) {
                                    type = 3;
                                }
                                content.mAssetType = type;
                                content.mFileId = likedItem.fileId;
                                param.mContent = content;

                                MessageApi.Instance.sendMessage(param, new XbaseSubscriber<OkJson<String>>());
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // On a refusal, liked goes back to its value before the tap. likeCount was
                    // never changed, so it is already correct.
                    switch (delta) {
                        case -1:
                            likedItem.liked = true;
                            likeLayout.setSelected(false);
                            break;
                        case 1:
                            likedItem.liked = false;
                            likeLayout.setSelected(false);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // No answer: the flag goes back as for a refusal and taps are taken again.
                likedItem.liked = delta == -1;
                likeLayout.setSelected(false);
            }
        });
    }

    /**
     * Until the invite is handled and while fewer than 3 invites have been shown, each like adds
     * to a stored count. The invite appears at counts 1, 10 and 20; after the dialog at 20,
     * inviteCount reaches 3 and the prompt stops for good.
     */
    private void showInviteIfNeeded() {
        if (!AppSettings.getInstance().isInviteHandled()) {
            int inviteCount = AppSettings.getInstance().getInviteCount();
            Logger.debug(logTag, "inviteCount == " + inviteCount);
            if (inviteCount < 3) {
                int likeCount = AppSettings.getInstance().getLikeCount() + 1;
                Logger.debug(logTag, "likeCount == " + likeCount);
                AppSettings.getInstance().setLikeCount(likeCount);
                if (likeCount == 1 || likeCount == 10 || likeCount == 20) {
                    if (inviteDialog == null) {
                        inviteDialog = new InviteDialog(this);
                    }
                    inviteDialog.setDesc(getResources().getString(R.string.invite_content));
                    inviteDialog.setTitle(getResources().getString(R.string.invite_title));
                    getResources().getString(R.string.i_like);
                    inviteDialog.setButtonListeners(inviteListener, inviteLaterListener);
                    inviteDialog.show();
                    AppSettings.getInstance().setInviteCount(++inviteCount);
                }
            }

        }
    }

    /**
     * On success it closes the screen through a post to the UI thread; errors are ignored.
     */
    private BaseCache.DataCallback visibilityListener = new BaseCache.DataCallback() {
        @Override
        public void onSuccess(boolean ok) {
            AsyncExecutor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @Override
        public void onError(int code) {
        }
    };

    /**
     * Given to the invite dialog as its first button listener. It dismisses the invite and opens
     * the talk-to-manager dialog, and marking the invite handled stops showInviteIfNeeded for
     * good.
     */
    private final View.OnClickListener inviteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (inviteDialog != null && inviteDialog.isShowing()) {
                inviteDialog.dismiss();
            }

            showTalkToManagerDialog();

            AppSettings.getInstance().setInviteHandled(true);

        }
    };

    /**
     * The second invite button opens the app's store page and also marks the invite handled.
     */
    private final View.OnClickListener inviteLaterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (inviteDialog != null && inviteDialog.isShowing()) {
                inviteDialog.dismiss();
            }

            openAppMarket();

            AppSettings.getInstance().setInviteHandled(true);

        }
    };
    /**
     * If the checked package is installed, the page opens through that app's URI handler;
     * otherwise a browser intent is used. Launch failures are caught and ignored. The manager
     * dialog closes after the attempt either way.
     */
    private View.OnClickListener talkToManagerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LockManager mgrLock = (LockManager) ManagerRegistry.getManager("mgr_lock");
            mgrLock.skipNextLock();
            Intent intent;
            if (AppUtil.isPackageInstalled(ContentsDetailViewPager.this, "com.facebook.katana")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("fb://page/1000000000000000/?fref=ts"));
                intent.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.IntentUriHandler"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/ExampleApp-1000000000000000/?fref=ts"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }

            Logger.debug(logTag, "facebook, url: " + intent.toURI());
            if (reportDialog != null && reportDialog.isShowing()) {
                reportDialog.dismiss();
            }

        }
    };

    /**
     * The store app's scheme is tried first. If no activity handles it, the store's web address is
     * opened instead.
     */
    private void openAppMarket() {
        ((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Built on first use and reused after that.
     */
    private void showTalkToManagerDialog() {
        if (reportDialog == null) {
            reportDialog = new SingleDoneDialog(this);
        }
        // The dialog is reused; its texts and listener are set again each time.
        reportDialog.setSubtitle(getString(R.string.talk_to_manager));
        reportDialog.setBottomButtonText(getString(R.string.talk_to));
        reportDialog.setBottomButtonListener(talkToManagerListener);
        reportDialog.show();
    }

    private void openReportMessage(int position) {
        // The report goes to the owner of the base shown here, flagged as a report, for
        // the current file.
        MyBaseBean myBaseBean = BaseCache.getInstance().getBase(baseId);
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("extra_uid", myBaseBean.getOwnerId());
        intent.putExtra("extra_nickname", contentItems.get(currentPosition).nickName);
        intent.putExtra("extra_avatar", contentItems.get(currentPosition).avatar);
        intent.putExtra("extra_base_id", myBaseBean.getId());
        intent.putExtra("extra_base_name", myBaseBean.getShareBaseName());
        intent.putExtra("extra_from", 3);
        intent.putExtra("extra_is_report", true);
        intent.putExtra("extra_is_file_id", contentItems.get(currentPosition).fileId);
        startActivity(intent);
    }

    private void showReportThanks() {
        Toast.makeText(this, R.string.report_thanks, Toast.LENGTH_SHORT).show();
    }

    /**
     * On first use the current version code is recorded. When a later code differs, for example 12
     * recorded and 13 running, the like and invite counts go to zero and 13 is recorded. The
     * handled flag is not reset.
     */
    private void checkVersionChange() {
        int currentAppVersionCode = AppUtil.getVersionCode(this);
        if (AppSettings.getInstance().getRecordedVersion() == 0) {
            AppSettings.getInstance().setRecordedVersion(currentAppVersionCode);
        }
        if (currentAppVersionCode != AppSettings.getInstance().getRecordedVersion()) {
            AppSettings.getInstance().setLikeCount(0);
            AppSettings.getInstance().setInviteCount(0);
            AppSettings.getInstance().setRecordedVersion(currentAppVersionCode);
        }
    }

    /**
     * Looks for the video in the cache folder under its file name. If it is not there, it returns
     * the download folder path with the suffix added, whether or not that file exists. For a
     * fileName of "abc", that is cache/abc, else Download/abc.mp4.xtmv. It also sets tempFileName.
     */
    private File getLocalFile(BaseResource item) {
        String cachePath = FileUtil.getStorageRoot() + "/.XBaseGallery/cache/";
        tempFileName = item.fileName + ".mp4.xtmv";
        File localVideoFile = new File(cachePath + item.fileName);
        if (!localVideoFile.exists()) {
            String downloadPath = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/";
            localVideoFile = new File(downloadPath + tempFileName);
        }
        return localVideoFile;
    }

    /**
     * The views of one video page that the download listener updates.
     */
    final class ViewHolder {
        RoundProgressBar progressBar;
        View playButton;
        TextView lengthText;
        TextView sizeText;
        View retryButton;
        View videoInfoLayout;
    }

    final class PagerImageAdapter extends PagerAdapter {
        /**
         * getItemPosition always returns this value, so notifyDataSetChanged recreates every page;
         * that is how pages appended by load-more appear.
         */
        private int positionOverride = POSITION_NONE;

        @Override
        public int getCount() {
            return displayUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int positionInContainer) {
            View viewLayout = getLayoutInflater().inflate(R.layout.item_pager_img, null);
            // In single-file mode a deleted file gets only the delete placeholder, whose tap
            // toggles the bars.
            if (fromMode != defaultFrom && contentItems.get(0).deleted) {
                View deleteButton = viewLayout.findViewById(R.id.delete_content);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(toggleBarsListener);
                container.addView(viewLayout);
            } else {
                // A position past either list returns the inflated view without adding it to the
                // container.
                if (positionInContainer >= contentItems.size() || positionInContainer >= displayUrls.size()) {
                    return viewLayout;
                }
                // A new holder for each page. Only video pages are stored in viewHolders;
                // currentHolder ends up pointing at the page built last.
                currentHolder = new ViewHolder();
                currentHolder.progressBar = (RoundProgressBar) viewLayout.findViewById(R.id.roundProgressBar);
                currentHolder.retryButton = viewLayout.findViewById(R.id.download_retry);
                currentHolder.playButton = viewLayout.findViewById(R.id.vid_play_button);
                currentHolder.videoInfoLayout = viewLayout.findViewById(R.id.video_info_layout);
                currentHolder.lengthText = (TextView) viewLayout.findViewById(R.id.video_length_tv);
                currentHolder.sizeText = (TextView) viewLayout.findViewById(R.id.video_size_tv);
                final GifImageView gifImageView = (GifImageView) viewLayout.findViewById(R.id.gif_iv);
                final PhotoView photoView = (PhotoView) viewLayout.findViewById(R.id.zoom_image_view);
                final ImageView loadingImage = (ImageView) viewLayout.findViewById(R.id.image_loading);
                currentHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file is found from the position captured when the page was built,
                        // not from currentPosition.
                        String localVideoPath = getLocalFile(contentItems.get(positionInContainer)).getAbsolutePath();
                        try {
                            Intent intent = new Intent(ContentsDetailViewPager.this, VideoPlayer.class);
                            intent.putExtra("filepath", localVideoPath);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                String previewUrl = displayUrls.get(positionInContainer);
                String encryptUri = "networkcrypto" + previewUrl.substring(previewUrl.indexOf(':'));

                if (contentItems.get(positionInContainer).type == BaseResource.ContentType.VIDEO) {
                    photoView.setZoomable(false);
                    viewHolders.put(positionInContainer, currentHolder);
                    // A video whose local file already exists shows play; otherwise its progress
                    // ring shows until a download reports.
                    if (getLocalFile(contentItems.get(positionInContainer)).exists()) {
                        currentHolder.playButton.setVisibility(View.VISIBLE);
                        currentHolder.progressBar.setVisibility(View.GONE);
                    } else {
                        currentHolder.playButton.setVisibility(View.GONE);
                        currentHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    currentHolder.playButton.setVisibility(View.GONE);
                    currentHolder.progressBar.setVisibility(View.GONE);
                    photoView.setZoomable(true);
                }

                // For a GIF, the photo view stays hidden and the GIF view shows the result.
                if (contentItems.get(positionInContainer).type == BaseResource.ContentType.GIF) {
                    photoView.setVisibility(View.GONE);
                } else {
                    photoView.setVisibility(View.VISIBLE);
                }

                ImageLoader.getInstance().displayImage(
                        encryptUri,
                        photoView,
                        new com.leo.imageloader.AppSettings.Builder().setLoadingRes(R.drawable.photo_bg_loading).setSkipMemoryCache(false).setDiskCache(true)
                                .setTransformation(new FadeTransition(500)).considerExifParams(true)
                                .setPixelFormat(Bitmap.Config.RGB_565).build(),
                        new ImageLoadListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                loadingImage.setVisibility(View.VISIBLE);
                                gifImageView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                                // The guard skips a load that finishes after the list has shrunk.
                                if (positionInContainer < contentItems.size()) {
                                    loadingImage.setVisibility(View.GONE);
                                    if (contentItems.get(positionInContainer).type == BaseResource.ContentType.GIF) {
                                        // The GIF is decoded from the loader's disk cache file for
                                        // key s. If the disk cache has no file, the still bitmap
                                        // is shown instead.
                                        File gifFile = ImageLoader.getInstance().getDiskCache().get(s);
                                        if (gifFile != null) {
                                            gifDrawable = GifLoader.load(gifFile);
                                            if (gifDrawable != null) {
                                                gifImageView.setImageDrawable(gifDrawable);
                                                gifCache.put(s, new SoftReference<GifDrawable>(gifDrawable));
                                            }
                                        } else {
                                            gifImageView.setImageBitmap(bitmap);
                                        }

                                        gifImageView.setVisibility(View.VISIBLE);
                                        photoView.setVisibility(View.GONE);
                                    } else {
                                        gifImageView.setVisibility(View.GONE);
                                        photoView.setVisibility(View.VISIBLE);
                                    }
                                }

                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                loadingImage.setVisibility(View.GONE);
                                photoView.setImageResource(R.drawable.photo_bg_loading);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                // Only a missing file marks the item deleted and sets fileMissing.
                                // The download, like and share actions then refuse it, and the
                                // screen exits with 3002.
                                if (failReason.getCause() instanceof FileNotFoundException) {
                                    if (positionInContainer < contentItems.size()) {
                                        Logger.debug(logTag, "FileNotFoundException; positionInBase =" + positionInContainer);
                                        contentItems.get(positionInContainer).deleted = true;
                                        fileMissing = true;
                                    }
                                }
                                loadingImage.setVisibility(View.GONE);
                                photoView.setImageResource(R.drawable.photo_bg_loading);
                            }
                        });

                BaseResource item = contentItems.get(positionInContainer);
                if (item.type == BaseResource.ContentType.VIDEO) {
                    // Length and size are shown only when the video has a positive duration.
                    if (item.duration > 0) {
                        currentHolder.videoInfoLayout.setVisibility(View.VISIBLE);
                        currentHolder.lengthText.setText(DateUtil.formatDuration(item.duration));
                        currentHolder.sizeText.setText(FileUtil.formatSize(item.size));
                    } else {
                        currentHolder.videoInfoLayout.setVisibility(View.GONE);
                    }
                } else {
                    currentHolder.videoInfoLayout.setVisibility(View.GONE);
                }

                // Taps on the photo, around it or on the GIF all toggle the bars.
                photoView.setOnPhotoTapListener(photoTapListener);
                photoView.setOnViewTapListener(photoTapListenerOutside);
                photoView.setOnClickListener(toggleBarsListener);

                gifImageView.setOnClickListener(toggleBarsListener);
                container.addView(viewLayout);

            }
            return viewLayout;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Keeps the view of the page the pager shows now.
            primaryView = (View) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return positionOverride;
        }
    }

    /**
     * Toggles the title, back, option and footer bars with 300 ms fades and cancels a pending
     * hideBarsRunnable. Hiding sets the views to GONE as soon as the fades start.
     */
    private PhotoViewAttacher.OnPhotoTapListener photoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.animate().alpha(1).setDuration(300).start();
                backButton.setVisibility(View.VISIBLE);
                backButton.animate().alpha(1).setDuration(300).start();
                optionButton.setVisibility(View.VISIBLE);
                optionButton.animate().alpha(1).setDuration(300).start();
                titleLayout.setVisibility(View.VISIBLE);
                titleLayout.animate().alpha(1).setDuration(300).start();
                handler.removeCallbacks(hideBarsRunnable);

            } else if (bottomLayout.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(hideBarsRunnable);
                bottomLayout.animate().alpha(0).setDuration(300).start();
                backButton.animate().alpha(0).setDuration(300).start();
                optionButton.animate().alpha(0).setDuration(300).start();
                backButton.setVisibility(View.GONE);
                titleLayout.animate().alpha(0).setDuration(300).start();
                titleLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                optionButton.setVisibility(View.GONE);

            }
        }
    };
    /**
     * Same toggle for taps inside the photo view but outside the image.
     */
    private PhotoViewAttacher.OnViewTapListener photoTapListenerOutside = new PhotoViewAttacher.OnViewTapListener() {

        @Override
        public void onViewTap(View view, float x, float y) {
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.animate().alpha(1).setDuration(300).start();
                backButton.setVisibility(View.VISIBLE);
                backButton.animate().alpha(1).setDuration(300).start();
                optionButton.setVisibility(View.VISIBLE);
                optionButton.animate().alpha(1).setDuration(300).start();
                titleLayout.setVisibility(View.VISIBLE);
                titleLayout.animate().alpha(1).setDuration(300).start();
                handler.removeCallbacks(hideBarsRunnable);

            } else if (bottomLayout.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(hideBarsRunnable);
                bottomLayout.animate().alpha(0).setDuration(300).start();
                backButton.animate().alpha(0).setDuration(300).start();
                optionButton.animate().alpha(0).setDuration(300).start();
                backButton.setVisibility(View.GONE);
                titleLayout.animate().alpha(0).setDuration(300).start();
                titleLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                optionButton.setVisibility(View.GONE);

            }
        }
    };
    /**
     * The holder may be null when the download starts before its page exists. It is then looked up
     * from viewHolders by position when a callback runs.
     */
    final class DownloadListener implements DownloadTask.DownloadListener {
        private int position;
        private ViewHolder viewHolder;

        public DownloadListener(ViewHolder vh, int pos) {
            this.position = pos;
            this.viewHolder = vh;
        }

        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public void onStateChanged(DownloadTask task) {
            // Completion counts only when the item at this position is a video whose URL matches
            // the task. The page then shows play, the task and its downloading entry are cleared,
            // and a Wi-Fi auto-download is tried again.
            if (task.getState() == DownloadTask.DownloadState.COMPLETED) {
                if (contentItems.get(position).type == BaseResource.ContentType.VIDEO) {
                    if (contentItems.get(position).url.equals(task.getUrl())) {
                        if (viewHolder == null) {
                            viewHolder = viewHolders.get(position);
                        }
                        if (viewHolder != null) {
                            viewHolder.progressBar.setProgress(100);
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            viewHolder.playButton.setVisibility(View.VISIBLE);
                        }
                        BaseCache.getInstance().clearDownloadTask();
                        downloadingIds.remove(contentItems.get(position).url);
                        autoDownloadIfWifi();
                    }
                }
            } else if (task.getState() == DownloadTask.DownloadState.DOWNLOADING) {
                // A running task is cancelled when BaseCache reports no active downloads.
                if (BaseCache.getInstance().getActiveDownloadCount() == 0) {
                    task.cancel();
                }
                // Both sizes must be non-zero, which rules out division by zero. For 3,000,000 of
                // 12,000,000 bytes, progress is 25.
                if (task.getDownloadedSize() != 0 && task.getTotalSize() != 0) {
                    if (contentItems.get(position).url.equals(task.getUrl())) {
                        long progress = task.getDownloadedSize() * 100 / task.getTotalSize();
                        Logger.debug(logTag, "progress == " + progress);
                        if (viewHolder == null) {
                            viewHolder = viewHolders.get(position);
                        }
                        if (viewHolder != null) {
                            if (viewHolder.progressBar != null) {
                                viewHolder.progressBar.setProgress((int) progress);
                                viewHolder.progressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else if (task.getState() == DownloadTask.DownloadState.ERROR) {
                // Only the page whose URL matches shows the retry button. The task is cleared
                // either way, and its URL no longer counts as downloading.
                if (contentItems.get(position).url.equals(task.getUrl())) {
                    if (viewHolder != null) {
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        viewHolder.retryButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHolder != null) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.retryButton.setVisibility(View.GONE);
                    }
                }
                BaseCache.getInstance().clearDownloadTask();
                downloadingIds.removeAll(Collections.singleton(task.getUrl()));
            }
        }
    }

    ViewHolder currentHolder;

    private View.OnClickListener adHeadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.info(logTag, "mOnADHeadViewClickListener");
            if (barsHidden) {
                backButton.setVisibility(View.GONE);
                barsHidden = false;
            } else {
                setBarsHidden(true);
            }
        }
    };

    /**
     * The back button is always shown with a fade. Hiding removes the footer and option button
     * without a fade, and showing fades them in; the title is not touched.
     */
    private void setBarsHidden(boolean hidden) {
        barsHidden = hidden;
        backButton.setVisibility(View.VISIBLE);
        backButton.animate().alpha(1).setDuration(300).start();
        if (hidden) {
            bottomLayout.setVisibility(View.GONE);
            optionButton.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.animate().alpha(1).setDuration(300).start();
            optionButton.setVisibility(View.VISIBLE);
            optionButton.animate().alpha(1).setDuration(300).start();
        }
    }

    /**
     * Click toggle for the delete placeholder, the photo and the GIF, matching the photo tap
     * listeners.
     */
    private final View.OnClickListener toggleBarsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.animate().alpha(1).setDuration(300).start();
                backButton.setVisibility(View.VISIBLE);
                backButton.animate().alpha(1).setDuration(300).start();
                optionButton.setVisibility(View.VISIBLE);
                optionButton.animate().alpha(1).setDuration(300).start();
                titleLayout.setVisibility(View.VISIBLE);
                titleLayout.animate().alpha(1).setDuration(300).start();
                handler.removeCallbacks(hideBarsRunnable);
            } else if (bottomLayout.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(hideBarsRunnable);
                bottomLayout.animate().alpha(0).setDuration(300).start();
                backButton.animate().alpha(0).setDuration(300).start();
                optionButton.animate().alpha(0).setDuration(300).start();
                backButton.setVisibility(View.GONE);
                titleLayout.animate().alpha(0).setDuration(300).start();
                titleLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                optionButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Set only through setBarsHidden and the head listener. onPageSelected brings the bars back
     * when it is true.
     */
    private boolean barsHidden = false;
    /**
     * Created with the activity on the main thread, so its posts and removals run on the UI
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * Fades the back, option and footer views and sets them GONE 300 ms later, when the fades end.
     * The title is faded and removed at that point too.
     */
    Runnable hideBarsRunnable = new Runnable() {

        @Override
        public void run() {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(hideBarsRunnable);
                bottomLayout.animate().alpha(0).setDuration(300).start();
                backButton.animate().alpha(0).setDuration(300).start();
                optionButton.animate().alpha(0).setDuration(300).start();
                bottomLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backButton.setVisibility(View.GONE);
                        titleLayout.animate().alpha(0).setDuration(300).start();
                        titleLayout.setVisibility(View.GONE);
                        bottomLayout.setVisibility(View.GONE);
                        optionButton.setVisibility(View.GONE);
                    }
                }, 300);
            }
        }
    };

}
