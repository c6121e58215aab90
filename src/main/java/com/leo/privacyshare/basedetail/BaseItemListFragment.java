/*
 * Shows the resources of one base as a paged, vertical list and handles every action a user can
 * take on them. onCreateView wires the list and calls loadData, which asks BaseCache for the first
 * page and delivers it to baseLoadCallback; scrolling then drives loadMoreListener, which fetches
 * the next URL into loadMoreCallback and appends to items. Adapter taps are routed to the like,
 * share, download, description and option handlers, which call BaseCache or MessageApi and patch
 * entries of items by index. items, shareBaseBean and the reused dialogs are shared by all of
 * these callbacks. The fragment must come from newInstance so that shareBaseBean is set before
 * onCreateView, or the host activity is finished.
 */
package com.leo.privacyshare.basedetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.leo.ad.loader.AdLoader;
import com.leo.ad.loader.AdLoaderFactory;
import com.leo.ad.loader.listener.AdListener;
import com.leo.ad.model.AdError;
import com.leo.ad.model.AdItem;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.BaseMarker;
import com.leo.bus.model.KeyMarker;
import com.leo.bus.model.TripleHolder;
import com.leo.bus.model.ValueHolder;
import com.leo.imageloader.ImageLoader;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.ActionPanelListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.UploadManager;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.base.ContentDetailActivity;
import com.leo.privacyshare.base.GraphMovieDetailActivity;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.base.ShareRecordTracker;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.manager.share.ShareRecorder;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.GalleryActivity;
import com.leo.privacyshare.ui.activity.SystemGalleryActivity;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.PrefsUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.AddFileMenu;
import com.leo.privacyshare.widget.MenuListPopup;
import com.leo.privacyshare.widget.ShareMenu;
import com.leo.privacyshare.widget.dialog.AdDialog;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.widget.dialog.InviteDialog;
import com.leo.privacyshare.widget.dialog.DownloadDialog;
import com.leo.privacyshare.widget.dialog.SingleDoneDialog;
import com.leo.privacyshare.widget.dialog.TipDialog;
import com.leo.privacyshare.widget.scroll.LoadMoreListener;
import com.leo.privacyshare.widget.scroll.ScrollListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as its own click listener, adapter item listener, add-file menu listener and scroll
 * listener. It registers with UploadManager in onCreateView and unregisters in onDestroy, and
 * onChange reacts to the upload queue. The host activity is cast to BaseDetailActivity in several
 * places, so it must be one.
 */
public class BaseItemListFragment extends Fragment implements View.OnClickListener, BaseItemAdapter.OnBaseItemClickListener,
    ActionPanelListener, AddFileMenu.AddFileMenuListener , LoadMoreListener {

  /**
   * Request code for every content screen opened by openContent; onActivityResult treats its
   * result codes 3002, 3003 and 769 differently.
   */
  public static final int VIEWPAGER_RESULT = 3001;
  /**
   * Request code for the login screen; when it returns with a logged-in account, onActivityResult
   * reloads the list.
   */
  private static final int LOGIN_FROM_DIRECT_ACTION = 10001;
  private static final String FACEBOOK_CAPTION = "Secret Base";
  /**
   * Used as the message body for all three share channels in ShareCallback, not only the Facebook
   * one.
   */
  private static final String FACEBOOK_DESCRIPTION =
      "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:";
  /**
   * Log tag used by the Logger calls here and by DownloadListener through the fragment reference.
   */
  final String tag = BaseItemListFragment.class.getSimpleName();
  Activity activity;
  SwipeRefreshLayout swipeRefresh;
  protected RecyclerView itemList;
  BaseItemAdapter itemAdapter;
  /**
   * The one base bean that every callback reads and mutates; load results copy fields into it
   * rather than replacing it, except for the 3003 result path.
   */
  MyBaseBean shareBaseBean;
  private LinearLayoutManager layoutManager;
  private TextView uploadCountText;
  private View uploadLayout;
  private View uploadButton, joinButton;
  private EditDialog descriptionDialog;
  MenuListPopup reportMenu, ownerMenu;
  private ShareDialog shareDialog;
  private CallbackManager facebookCallbackManager;
  private InviteDialog inviteDialog;
  private SingleDoneDialog contactDialog;
  private DownloadDialog progressDialog;
  /**
   * One popup object serves both the share gate in showBaseSharePopup and onShareClick; each of
   * them installs its own listener before showing it.
   */
  ShareMenu sharePopup;
  View emptyView;
  private View grayLayer;
  private ValueAnimator scaleAnimator;
  private ObjectAnimator translateAnimator;
  private AddFileMenu uploadMenu;
  /**
   * Static, so one value is shared by every instance and the last newInstance call sets it for all
   * of them; when true, each page load pushes the base's file count to BaseCache.
   */
  private static boolean updateFileCount = false;
  private boolean animating = false;
  /**
   * Starts at 0; onScrolling stores 4099 when the upload button starts sliding out and 4100 when
   * it slides back, so each direction plays once per change.
   */
  private int uploadButtonState = 0;
  /**
   * Set by a network failure of a base load and cleared by a successful one; the retry tap in
   * onClick passes it on as the isFirst flag.
   */
  private boolean loadFailed = false;
  /**
   * Mirrors the adapter's list; the indices captured by the like, delete, share and chat handlers
   * point into this list.
   */
  List<BaseResource> items = new ArrayList<>();
  /**
   * First-visible positions already reported, so each position raises the show event at most once
   * per fragment.
   */
  private Set<Integer> shownPositions = new HashSet<>();
  private boolean loadingMore = false;
  private boolean created = false;
  private boolean isPrivate = false;
  private boolean hasShare = false;

  protected int position;
  /**
   * Created on first use and reused, so repeated offline taps call show on the same Toast.
   */
  private Toast networkErrorToast;
  /**
   * Written by the progress dialog's cancel button and read by DownloadListener.onProgress, which
   * stops touching the dialog once it is set.
   */
  private boolean downloadCancelled;
  private String downloadFileName;
  /**
   * The report menu's listener reads these two fields instead of capturing values, so both are set
   * before the menu is shown.
   */
  String reportReason;
  int reportPosition = 0;

  /**
   * Created in onActivityCreated; it hosts the ad and its dismissal releases the ad loader.
   */
  private AdDialog resultDialog;
  /**
   * The ad last requested by prepareAd; the loader listener ignores any result for a different
   * item.
   */
  private AdItem currentAd;
  private AdLoader adLoader;

  /**
   * The loader listener shows a result only if it belongs to currentAd, so a late answer to an
   * older request is dropped. prepareAd runs only from onActivityResult, after onActivityCreated
   * has built resultDialog, so the container lookup has a dialog to use.
   */
  public BaseItemListFragment() {
    adLoader = AdLoaderFactory.create(4);
    adLoader.setListener(new AdListener() {
      @Override public void onResult(AdItem item, AdError error) {
        super.onResult(item, error);
        if (currentAd == item) {
          adLoader.showAd(currentAd, resultDialog.getAdContainer());
        }
      }
    });
  }

  /**
   * Only the position goes into the arguments bundle; the bean, the create and private flags are
   * plain fields, and updateFile goes to a static. A fragment rebuilt from its bundle alone
   * therefore has no bean, and onCreateView finishes the activity. bean must not be null, since
   * setShareBaseBean reads its id.
   */
  public static BaseItemListFragment newInstance(int pos, MyBaseBean bean, boolean updateFile,
      boolean create, boolean privateBase) {
    final BaseItemListFragment fragment = new BaseItemListFragment();
    Bundle args = new Bundle();
    args.putInt("position", pos);
    fragment.setArguments(args);
    fragment.setShareBaseBean(bean);
    updateFileCount = updateFile;
    fragment.setCreate(create);
    fragment.isPrivate = privateBase;
    return fragment;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The dialog needs an activity, so it cannot be built in the constructor with the ad loader.
    resultDialog = new AdDialog(getActivity());
    resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        adLoader.release();
      }
    });
  }

  /**
   * The share popup listeners call this with true, which lets onContentClick open content without
   * the share gate.
   */
  public void setHasShare(boolean hasShare) {
    this.hasShare = hasShare;
  }

  public void setCreate(boolean created) {
    this.created = created;
  }

  /**
   * Builds the list, wires buttons, starts the first load and shows the upload badge; without a
   * bean it finishes the activity and returns the inflated view unwired.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    activity = getActivity();
    Bundle args = getArguments();
    position = args.getInt("position");
    final View rootView = inflater.inflate(R.layout.fragment_base_list_layout, container, false);
    // A missing bean means no id to load; every other view field stays null on this path.
    if (shareBaseBean == null) {
      activity.finish();
    } else {
      itemList = (RecyclerView) rootView.findViewById(R.id.base_item_list);
      layoutManager = new LinearLayoutManager(getActivity());
      layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
      itemList.setLayoutManager(layoutManager);
      // set the item animator to default android animation
      itemList.setItemAnimator(new DefaultItemAnimator());
      itemAdapter = new BaseItemAdapter();
      itemList.setAdapter(itemAdapter);
      itemAdapter.setItemListener(this);
      // Adds a 3 dp gap between rows, converted to pixels for the current screen.
      itemList.addItemDecoration(new SpaceItemDecoration(AppUtil.dpToPx(App.getInstance().getApplicationContext(), 3)));
      // Keeps up to 16 off-screen rows bound instead of the default cache size.
      itemList.setItemViewCacheSize(16);
      // The same listener asks for more pages and reports show and hide scroll states back through
      // onScrolling.
      itemList.addOnScrollListener(loadMoreListener);
      loadMoreListener.setScrollingListener(this);
      emptyView = rootView.findViewById(R.id.network_error);
      grayLayer = rootView.findViewById(R.id.gray_layer);
      uploadButton = rootView.findViewById(R.id.upload_button);
      uploadButton.setOnClickListener(this);
      joinButton = rootView.findViewById(R.id.join_base_button);
      joinButton.setOnClickListener(this);
      uploadCountText = (TextView) rootView.findViewById(R.id.upload_count_tv);
      uploadLayout = rootView.findViewById(R.id.upload_layout);
      uploadLayout.setOnClickListener(this);
      // The first load passes isFirst true; later reloads from this class mostly pass false.
      loadData(true);
      // The badge shows the number of pending upload tasks, and its look depends on whether the
      // upload manager reports a failure.
      final int count = UploadManager.Instance.getUploads().size();
      if (count > 0) {
        uploadLayout.setVisibility(View.VISIBLE);
        Analytics.track("upl_toast_shw");
        uploadCountText.setText(String.format("%d", count));
        final boolean failed = UploadManager.Instance.hasFailed();
        updateUploadIcon(failed);
      } else {
        uploadLayout.setVisibility(View.GONE);
      }
      // Paired with removeListener in onDestroy.
      UploadManager.Instance.addListener(this);
      // For a base created just now the upload button is shown and the join button hidden at once,
      // before any load result arrives.
      if (created) {
        adjustUploadButton();
      }
    }
    return rootView;
  }

  /**
   * Also recomputes hasShare for the current account, so the bean must be non-null here.
   */
  public void setShareBaseBean(MyBaseBean bean) {
    this.shareBaseBean = bean;
    hasShare = ShareRecordTracker.hasShared(shareBaseBean.getId(), AccountManager.getInstance().getUserId());
  }

  public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefresh) {
    this.swipeRefresh = swipeRefresh;
  }

  /**
   * Posting onto the list's message queue runs the load after the current callback or layout pass
   * returns; itemList must exist, so this needs onCreateView to have taken the non-null bean path.
   */
  private void loadDataDelayed(final boolean nextPageFirst) {
    itemList.post(new Runnable() {
      @Override public void run() {
        loadData(nextPageFirst);
      }
    });
  }

  /**
   * loadingMore keeps a second page request from starting while one is in flight. It is cleared
   * by loadMoreCallback and by a loaded first page (the reload asked for when there is no next
   * page).
   */
  ScrollListener<BaseResource> loadMoreListener = new ScrollListener<BaseResource>() {
    // An empty next URL or the literal text "null" means there is no next page, so a base reload
    // with isFirst false is scheduled instead; loadingMore then stays true until
    // baseLoadCallback.onLoaded clears it.
    @Override public void onLoadMore() {
      if (!loadingMore) {
        loadingMore = true;
        Analytics.track("base_content_loadmore");
        if (TextUtils.isEmpty(shareBaseBean.getNextUrl()) || shareBaseBean.getNextUrl()
            .equals("null")) {
          loadDataDelayed(false);
        } else {
          Analytics.track("base_content_loadmore");
          // Switches the footer to its loading state before the request is sent.
          itemAdapter.startLoading();
          BaseCache.getInstance().loadMore(shareBaseBean.getNextUrl(), loadMoreCallback);
        }
      }
    }

    // Called by both branches of loadMoreCallback, so every load-more answer is followed by a full
    // base reload with isFirst false.
    @Override public void onLoadComplete() {
      loadDataDelayed(false);
    }

    // Image loading is paused while the list moves and resumed when it settles; at rest the first
    // visible index is reported once, for example index 4 once and never again while the set keeps
    // it.
    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        ImageLoader.getInstance().resume();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (!shownPositions.contains(firstVisible)) {
          shownPositions.add(firstVisible);
          Analytics.track("base_content_show");
        }
      } else {
        ImageLoader.getInstance().pause();
      }
    }
  };

  /**
   * Passes isFirst straight to BaseCache; the answer arrives in baseLoadCallback.
   */
  public void loadData(boolean isFirst) {
    if (shareBaseBean == null) {
      activity.finish();
    } else {
      BaseCache.getInstance().loadBase(shareBaseBean.getId(), AccountManager.getInstance().getUserId(), isFirst, "",
          baseLoadCallback);
    }
  }

  /**
   * Replaces the list with a fresh first page and recomputes which buttons to show from the role
   * and upload flags.
   */
  private BaseCache.BaseLoadCallback baseLoadCallback = new BaseCache.BaseLoadCallback() {
    @Override public void onLoaded(MyBaseBean baseBean, List<BaseResource> list) {
      // Recomputed on each load so a share recorded elsewhere is picked up.
      hasShare =
          shareRecordTracker.hasShared(baseBean.getId(), AccountManager.getInstance().getUserId());
      // The whole list is replaced, not appended, so indices captured before this point may refer
      // to other entries afterwards.
      items.clear();
      items.addAll(list);
      loadFailed = false;
      // Clearing here releases the guard when onLoadMore asked for a reload because there was no
      // next page.
      loadingMore = false;
      // The checks below read shareBaseBean after this call, not baseBean directly.
      shareBaseBean.setBaseInfo(baseBean);
      if (list.size() > 0) {
        emptyView.setVisibility(View.GONE);
        itemAdapter.replaceItems(list);
        // The footer is added only when another page exists; loadMoreCallback later stops or
        // removes it.
        if (!TextUtils.isEmpty(shareBaseBean.getNextUrl()) && !shareBaseBean.getNextUrl()
            .equals("null")) {
          View footer = View.inflate(App.getInstance(), R.layout.item_footer, null);
          itemAdapter.addFooter(footer);
        }
      } else {
        // Empty-list state: the retry option is hidden but the whole view stays clickable and
        // reloads through onClick.
        emptyView.setVisibility(View.VISIBLE);
        ((ImageView) emptyView.findViewById(R.id.error_icon)).setImageResource(R.drawable.icon_empty);
        ((TextView) emptyView.findViewById(R.id.error_desc)).setText(R.string.no_item_hint);
        emptyView.findViewById(R.id.error_option).setVisibility(View.GONE);
        emptyView.findViewById(R.id.error_option).setOnClickListener(BaseItemListFragment.this);
        emptyView.setOnClickListener(BaseItemListFragment.this);
      }
      // swipeRefresh must have been set through setSwipeRefreshLayout before any load answer
      // arrives.
      swipeRefresh.setRefreshing(false);
      // Roles 1 and 2 hide the join button and pin the upload button to the bottom; any other role
      // shows the join button.
      if (shareBaseBean.getAuthRole() == 1 || shareBaseBean.getAuthRole() == 2) {
        joinButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams) uploadButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      } else {
        Analytics.track("base_joinshw");
        joinButton.setVisibility(View.VISIBLE);
      }
      // Three cases decide the upload button. Example: a graph-movie base with role 1 and upload
      // allowed is hidden and logged; with role 2 the first test fails and the second branch shows
      // it if the user is logged in and the role is not 0; with upload not allowed and role 1 the
      // last branch hides it.
      if (shareBaseBean.isGraphMovie() && shareBaseBean.getAuthRole() != 2 && shareBaseBean.isAuthUpload()) {
        uploadButton.setVisibility(View.GONE);
        Logger.log(tag, String.format("isAuthUpload = error, base id=%s", shareBaseBean.getId()));
      } else if (shareBaseBean.isAuthUpload() || shareBaseBean.getAuthRole() == 2) {
        if (AccountManager.getInstance().isLoggedIn()
            && shareBaseBean.getAuthRole() != 0) {
          uploadButton.setVisibility(View.VISIBLE);
        } else {
          uploadButton.setVisibility(View.GONE);
        }
      }else{
        uploadButton.setVisibility(View.GONE);
      }
      ((BaseDetailActivity) activity).applyBaseInfo(shareBaseBean);
      if (updateFileCount) {
        BaseCache.getInstance().updateFileCount(baseBean.getShareBaseFileCount(), shareBaseBean.getId(), baseBean.getAuthRole());
      }
      // A base with mode 1 and role 0 is joined automatically on every load, with fromBack false
      // for analytics.
      if (shareBaseBean.getMode() == 1 && shareBaseBean.getAuthRole() == 0) {
        joinBase(shareBaseBean.getId(), false);
      }
    }

    // Error 401 means the account session is no longer valid and 410 means the base was deleted. Any
    // other code counts as a network failure and marks the next retry as a first load.
    @Override public void onFailed(int errorCode) {
      Analytics.track("base_fail");
      // Only the last branch stops the refresh indicator and sets loadFailed; the 401 and 410
      // branches post an event on RxBus for other listeners and return.
      if (errorCode == 401) {
        Toast.makeText(getActivity(), R.string.account_failure, Toast.LENGTH_SHORT).show();
        RxBus.getInstance().post(new BaseMarker());
      } else if (errorCode == 410) {
        ToastUtil.show(R.string.base_is_delete);
        RxBus.getInstance().post(new ValueHolder(shareBaseBean.getId()));
      } else {
        // An existing list stays on screen; the error artwork replaces it only when there are no
        // items.
        if (items.size() == 0) {
          emptyView.setVisibility(View.VISIBLE);
          ((ImageView) emptyView.findViewById(R.id.error_icon)).setImageResource(R.drawable.network_error);
          ((TextView) emptyView.findViewById(R.id.error_desc)).setText(R.string.network_error);
        }
        emptyView.setOnClickListener(BaseItemListFragment.this);
        emptyView.findViewById(R.id.error_option).setOnClickListener(BaseItemListFragment.this);
        // Makes the next retry tap reload with isFirst true.
        loadFailed = true;
        swipeRefresh.setRefreshing(false);
        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * Appends a next page, copies five base fields one by one, and then settles the footer.
   */
  private BaseCache.BaseLoadCallback loadMoreCallback = new BaseCache.BaseLoadCallback() {
    @Override public void onLoaded(MyBaseBean baseBean, List<BaseResource> list) {
      items.addAll(list);
      shareBaseBean.setDescription(baseBean.getDescription());
      shareBaseBean.setVisitors(baseBean.getVisitors());
      shareBaseBean.setShareBaseFileCount(baseBean.getShareBaseFileCount());
      shareBaseBean.setShareBaseUserCount(baseBean.getShareBaseUserCount());
      shareBaseBean.setNextUrl(baseBean.getNextUrl());
      if (updateFileCount) {
        // Uses the role already on shareBaseBean, where baseLoadCallback uses the role from the
        // response.
        BaseCache.getInstance().updateFileCount(baseBean.getShareBaseFileCount(), shareBaseBean.getId(), shareBaseBean.getAuthRole());
      }
      // Halts any fling before the footer and the item rows change.
      itemList.stopScroll();
      // The same empty-or-"null" test as onLoadMore: no next page removes the footer, otherwise it
      // leaves its loading state.
      if (TextUtils.isEmpty(shareBaseBean.getNextUrl()) || shareBaseBean.getNextUrl()
          .equals("null")) {
        itemAdapter.removeFooter();
      } else {
        itemAdapter.stopLoading();
      }
      if (list.size() > 0) {
        emptyView.setVisibility(View.GONE);
        itemAdapter.addItems(list);
      }
      // Schedules a base reload and then frees the guard so another page can be asked for.
      loadMoreListener.onLoadComplete();
      loadingMore = false;
    }

    // Error 410 means the base was deleted. The other codes are handled only by scrolling the
    // loading footer back out of view.
    @Override public void onFailed(int errorCode) {
      switch (errorCode) {
        case 410:
          ToastUtil.show(R.string.base_is_delete);
          RxBus.getInstance().post(new ValueHolder(shareBaseBean.getId()));
          break;
      }
      // If the footer is still in its loading state, the list scrolls up by 50 dp to move it out
      // of view.
      if (itemAdapter.isLoading()) {
        itemList.smoothScrollBy(0, -AppUtil.dpToPx(App.getInstance(), 50));
      }
      loadMoreListener.onLoadComplete();
      loadingMore = false;
    }
  };

  /**
   * The checks are separate ifs, not one chain, so a result is matched against each block in turn;
   * super runs before the final 769 check.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The Facebook share dialog was started from this fragment; its callback hears the result here.
    if (facebookCallbackManager != null) {
      facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    // A login started from this fragment reloads the list only if it ended with a logged-in
    // account.
    if (requestCode == LOGIN_FROM_DIRECT_ACTION) {
      if (AccountManager.getInstance().isLoggedIn()) {
        loadDataDelayed(false);
      }
    } else if (requestCode == VIEWPAGER_RESULT) {
      // 3002 reloads from the network; 3003 takes the cached bean and items and replays them
      // through baseLoadCallback.onLoaded, so the button logic runs again without a request. A
      // missing cached bean leaves everything as it is.
      if (resultCode == 3002) {
        loadDataDelayed(false);
      } else if (resultCode == 3003){
        MyBaseBean bean = BaseCache.getInstance().getBase(shareBaseBean.getId());
        if(bean!=null){
          shareBaseBean = bean;
          baseLoadCallback.onLoaded(bean, BaseCache.getInstance().getItems());
        }
      }
    }
    // Request 18 is the upload screen opened from the badge; its toFresh extra triggers a reload
    // and an analytics event.
    if (resultCode == Activity.RESULT_OK && requestCode == 18) {
      if (data.getBooleanExtra("toFresh", false)) {
        loadData(false);
        Analytics.track("base_refresh");
      }
    }
    // Matches result code 2003, the code also used as the request code in onDownloadClick. Three
    // outcomes: not hidden yet (count the save and maybe download), already hidden (ad and result
    // dialog only), or no data (a cancel event).
    if (resultCode == 2003) {
      if (data != null && !data.getBooleanExtra("have_hide", false)) {
        prepareAd();
        // pos indexes items, while the adapter is notified at lastClickPosition, the adapter
        // position stored by onDownloadClick.
        int pos = data.getIntExtra("position", -1);
        if (pos >= 0) {
          BaseResource resource = items.get(pos);
          resource.downloadCount++;
          itemAdapter.notifyItemChanged(lastClickPosition);
          // A saved item also counts toward the invite prompt, in the same way as a first like.
          updateVersionRecord();
          showInviteDialogIfNeeded();
        }
        final boolean downloadState = data.getBooleanExtra("need_download", false);
        // The listener holds the fragment weakly. The progress dialog is created once and reused,
        // and it is shown only while no invite dialog is on screen.
        if (downloadState) {
          String classifyName = data.getStringExtra("classify_name");
          BaseResource resource = (BaseResource) data.getSerializableExtra("base_resource");
          BaseCache.getInstance().download(getActivity(), resource,
              new DownloadListener(this, classifyName, resource), true, 0);
          if (inviteDialog == null || inviteDialog.isShowing() == false) {
            if (progressDialog == null) {
              progressDialog = new DownloadDialog(getActivity());
              progressDialog.setRightButtonText(getString(R.string.cancel));
              progressDialog.setCanceledOnTouchOutside(false);
              progressDialog.setBackKeyDismissible(true);
              progressDialog.setListener(new DownloadDialog.DownloadListener() {
                @Override public void onButtonClick(int position) {
                  // Position 1 sets downloadCancelled, so later onProgress calls leave the dialog
                  // alone, and cancels the download on a background thread.
                  if (position == 1) {
                    downloadCancelled = true;
                    AsyncExecutor.runInBackground(new Runnable() {
                      @Override public void run() {
                        BaseCache.getInstance().cancelDownload();
                      }
                    });
                  }
                }
              });
            }
            if (!progressDialog.isShowing()) {
              progressDialog.show();
              progressDialog.setProgress(0);
              // The flag is reset each time the dialog is shown for a new download.
              downloadCancelled = false;
            }
          }
        } else {
          // When no download is needed the result dialog comes straight away; otherwise
          // DownloadListener shows it on completion.
          showResultDialog();
        }
      } else if (data != null && data.getBooleanExtra("have_hide", false)) {
        prepareAd();
        showResultDialog();
      } else {
        Analytics.track("base_content_save_cancel");
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == VIEWPAGER_RESULT) {
      // Result 769 from a content screen is passed up as the activity's own result and the
      // activity closes.
      if (resultCode == 769) {
        getActivity().setResult(769);
        getActivity().finish();
      }
    }
  }

  private void prepareAd() {
    // Only a stored value of 1 requests an ad; the same preference gates showResultDialog.
    int showAd = PrefsUtil.getIntOrOne("ad.download.result");
    if (showAd == 1) {
      currentAd = adLoader.loadAd();
    }
  }

  /**
   * Handles the retry area, the join button, the upload badge and the upload button.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.network_error:
      case R.id.error_option:
        // After a failed load the retry asks for a first load; otherwise it reloads with isFirst
        // false.
        if (loadFailed) {
          loadDataDelayed(true);
        } else {
          loadDataDelayed(false);
        }
        break;
      case R.id.join_base_button:
        if (AccountManager.getInstance().isLoggedIn()) {
          joinBase(shareBaseBean.getId(), false);
        } else {
          Intent jumpToLogin = new Intent(activity, LoginSignupGuidActivity.class);
          startActivityForResult(jumpToLogin, LOGIN_FROM_DIRECT_ACTION);
          getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }
        // The join event is not recorded for graph-movie bases.
        if (!shareBaseBean.isGraphMovie()) Analytics.track("base_joincli");
        break;
      case R.id.upload_layout: {
        Intent uploadIntent = new Intent(activity, UploadActivity.class);
        uploadIntent.putExtra("base_id", shareBaseBean.getId());
        // Request 18 comes back to onActivityResult, where a toFresh extra reloads the list.
        startActivityForResult(uploadIntent, 18);
      }
      break;
      case R.id.upload_button: {
        Analytics.track("base_upload");
        if (AccountManager.getInstance().isLoggedIn()) {
          if (uploadMenu == null) {
            uploadMenu = new AddFileMenu();
            uploadMenu.setListener(this);
          }
          // The menu is built once and reused; its three actions come back through
          // firstItemAction, secondItemAction and thirdItemAction.
          uploadMenu.show(getActivity(), getView(), uploadButton, R.layout.choose_upload_menu, 88);
        } else {
          Intent jumpToLogin = new Intent(activity, LoginSignupGuidActivity.class);
          startActivityForResult(jumpToLogin, LOGIN_FROM_DIRECT_ACTION);
          getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }
      }
      break;
      default:
        break;
    }
  }

  /**
   * Stops upload callbacks from reaching this fragment and drops a visible description dialog, so
   * the next onAddDescriptionClick builds a new one.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    UploadManager.Instance.removeListener(this);
    if (descriptionDialog != null && descriptionDialog.isShowing()) {
      descriptionDialog.dismiss();
      descriptionDialog = null;
    }
  }

  /**
   * View changes must happen on the main thread, so the work is posted there through the activity.
   */
  @Override public void onChange() {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        // Built once: a 0 to 1 value over 500 ms that scales the badge in both axes.
        if (scaleAnimator == null) {
          scaleAnimator = ValueAnimator.ofFloat(0, 1);
          scaleAnimator.setDuration(500);
          scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
          scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
              final float value = (float) animation.getAnimatedValue();
              uploadLayout.setScaleX(value);
              uploadLayout.setScaleY(value);
            }
          });
        }
        final int count = UploadManager.Instance.getUploads().size();
        if (count > 0) {
          uploadCountText.setText(String.format("%d", count));
          updateUploadIcon(UploadManager.Instance.hasFailed());

          // A hidden badge is shown and grown; removing all listeners drops the end listener added
          // by an earlier shrink, which would otherwise hide the badge again.
          if (uploadLayout.getVisibility() != View.VISIBLE) {
            uploadLayout.setVisibility(View.VISIBLE);
            Analytics.track("upl_toast_shw");
            scaleAnimator.start();
            scaleAnimator.removeAllListeners();
          }
        } else {
          // With the queue empty, a visible badge shrinks back and, when the animation ends, hides
          // and reloads the list. A new end listener is added on each shrink and removed on the
          // next grow.
          if (uploadLayout.getVisibility() == View.VISIBLE) {
            scaleAnimator.reverse();
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
              @Override public void onAnimationEnd(Animator animation) {
                uploadLayout.setVisibility(View.GONE);
                loadData(false);
              }
            });
          }
        }
      }
    });
  }

  /**
   * A failed upload gives a white plane on a red button; otherwise a blue plane on a white one.
   * Bounds are set because setCompoundDrawables draws a drawable at its own bounds.
   */
  private void updateUploadIcon(boolean failed) {
    if (failed) {
      Drawable mDrawable = getResources().getDrawable(R.drawable.icon_plane_white);
      mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
      uploadCountText.setCompoundDrawables(null, null, null, mDrawable);
      uploadLayout.setBackgroundResource(R.drawable.red_btn_selector);
      uploadCountText.setTextColor(getResources().getColor(R.color.c1));
    } else {
      Drawable mDrawable = getResources().getDrawable(R.drawable.icon_plane_blue);
      mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
      uploadCountText.setCompoundDrawables(null, null, null, mDrawable);
      uploadLayout.setBackgroundResource(R.drawable.white_btn_selector);
      uploadCountText.setTextColor(getResources().getColor(R.color.c7));
    }
  }

  /**
   * Also called from onCreateView for a newly created base; it changes only the two buttons and
   * the layout rule.
   */
  public void adjustUploadButton() {
    joinButton.setVisibility(View.GONE);
    uploadButton.setVisibility(View.VISIBLE);
    ((RelativeLayout.LayoutParams) uploadButton.getLayoutParams()).addRule(
        RelativeLayout.ALIGN_PARENT_BOTTOM);
  }

  /**
   * Joins on the server and, on success, updates bus listeners, the bean and the buttons; fromBack
   * only selects which failure event is tracked.
   */
  public void joinBase(String baseId, final boolean fromBack) {
    BaseCache.getInstance().joinBase(baseId, new XbaseSubscriber<OkJson<String>>() {
      @Override public void onNext(OkJson<String> resp) {
        super.onNext(resp);
        if (resp.ok) {
          RxBus.getInstance().post(new KeyMarker());
          // A star base posts the owner's id, name and avatar on the bus when the per-user pref is
          // 0, or else when the base is not public.
          if (shareBaseBean.isStar()
              && PrefsUtil.getInt(
              "recommend.message.init" + AccountManager.getInstance().getUserId()) == 0) {
            TripleHolder holder = new TripleHolder();
            holder.setFirst(shareBaseBean.getOwnerId());
            holder.setSecond(shareBaseBean.getNickName());
            holder.setThird(shareBaseBean.getAvatar());
            RxBus.getInstance().post(holder);
          } else if(shareBaseBean.isStar()&&!shareBaseBean.isAuthPublic()){
            TripleHolder holder = new TripleHolder();
            holder.setFirst(shareBaseBean.getOwnerId());
            holder.setSecond(shareBaseBean.getNickName());
            holder.setThird(shareBaseBean.getAvatar());
            RxBus.getInstance().post(holder);
          }
          // The answer can arrive after the activity started closing, so the views are left alone
          // then.
          if (!activity.isFinishing()) {
            joinButton.setVisibility(View.GONE);
            // The role is set to 1 locally; the test below then reduces to isAuthUpload, since
            // role 2 is no longer possible and role 0 is ruled out.
            shareBaseBean.setAuthRole(1);
            shareBaseBean.setShareBaseUserCount(shareBaseBean.getShareBaseUserCount());
            ((RelativeLayout.LayoutParams) uploadButton.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((BaseDetailActivity) getActivity()).refreshMembers();
            if (shareBaseBean.isAuthUpload()
                || shareBaseBean.getAuthRole() == 2)  {
              if (shareBaseBean.getAuthRole() != 0) {
                uploadButton.setVisibility(View.VISIBLE);
              }
            }
          }
        } else {
          ToastUtil.show(R.string.join_fail);
          if (fromBack) {
            Analytics.track("base_back_join_fail");
          } else {
            Analytics.track("base_join_fail");
          }
        }
      }

      // Network errors and invalid sessions show a toast and track the same pair of events as a
      // refused join.
      @Override public void onError(Throwable t) {
        super.onError(t);
        ToastUtil.show(R.string.join_fail);
        if (fromBack) {
          Analytics.track("base_back_join_fail");
        } else {
          Analytics.track("base_join_fail");
        }
      }

      @Override public void onAccountSessionInvalid() {
        super.onAccountSessionInvalid();
        ToastUtil.show(R.string.account_failure);
        if (fromBack) {
          Analytics.track("base_back_join_fail");
        } else {
          Analytics.track("base_join_fail");
        }
      }
    });
  }

  /**
   * Opens the system gallery picker for this base; role 2 adds the extra_admin flag.
   */
  @Override public void firstItemAction() {
    Intent uploadSystemGallery = new Intent(activity, SystemGalleryActivity.class);
    uploadSystemGallery.putExtra("base_id", shareBaseBean.getId());
    if (shareBaseBean.getAuthRole() == 2) {
      uploadSystemGallery.putExtra("extra_admin", true);
    }
    startActivity(uploadSystemGallery);
    Analytics.track("base_upload_sys");
  }

  /**
   * Opens the app's own gallery, passing the private flag and, for role 2, extra_admin.
   */
  @Override public void secondItemAction() {
    Intent uploadGallery = new Intent(activity, GalleryActivity.class);
    uploadGallery.putExtra("base_id", shareBaseBean.getId());
    uploadGallery.putExtra("isPrivate", isPrivate);
    if (shareBaseBean.getAuthRole() == 2) {
      uploadGallery.putExtra("extra_admin", true);
    }
    startActivity(uploadGallery);
    Analytics.track("base_upload_glry");
  }

  @Override public void thirdItemAction() {

  }

  /**
   * Dims the list and the activity header together while the menu is displayed; onDismiss undoes
   * both.
   */
  @Override public void onDisplay() {
    ((BaseDetailActivity) getActivity()).showGrayHead();
    grayLayer.setVisibility(View.VISIBLE);
  }

  @Override public void onDismiss() {
    ((BaseDetailActivity) getActivity()).hideGrayHead();
    grayLayer.setVisibility(View.GONE);
  }

  /**
   * The slide animator is built on first use from the distance between the button's top and the
   * bottom of its parent at that moment, so later layout changes do not update it. Afterwards the
   * adapter is told about position 3, and also about the last visible position plus 3 when that
   * position is a multiple of 10, for example 20 gives 23.
   */
  @Override public void onScrolling(int newState) {
    if (uploadButton.getVisibility() == View.VISIBLE) {
      if (!animating) {
        if (translateAnimator == null) {
          RelativeLayout parent = (RelativeLayout) uploadButton.getParent();
          final int delta = parent.getHeight() - (int) uploadButton.getY();
          translateAnimator =
              ObjectAnimator.ofFloat(uploadButton, "translationY", 0, delta);
          translateAnimator.setInterpolator(new AccelerateInterpolator(1f));
          translateAnimator.setDuration(300);
        }
        // STATE_SHOW reverses the slide only if the button was slid out; STATE_HIDE starts it only
        // if it was not.
        if (newState == ScrollListener.STATE_SHOW) {
          if (uploadButtonState == 4099) {
            translateAnimator.reverse();
            uploadButtonState = 4100;
          }
        } else if (newState == ScrollListener.STATE_HIDE) {
          if (uploadButtonState != 4099) {
            uploadButtonState = 4099;
            translateAnimator.start();
          }
        }
      }
    }
    if (newState == ScrollListener.STATE_HIDE) {
      itemAdapter.onPositionShown(3);
      if (layoutManager.findLastVisibleItemPosition() % 10 == 0) {
        itemAdapter.onPositionShown(layoutManager.findLastVisibleItemPosition() + 3);
      }
    }
  }

  /**
   * Opens the uploader's member page with a bean built from the row, plus the base id, name and
   * whether the role is 2.
   */
  @Override public void onAccountClick(View v, BaseResource resource) {
    BaseMemberBean bean = new BaseMemberBean();
    bean.uid = resource.uid;
    bean.name = resource.nickName;
    bean.avatar = resource.avatar;
    Intent intent = new Intent(getActivity(), MembersAccountActivity.class);
    intent.putExtra("bean", bean);
    intent.putExtra("base_id", shareBaseBean.getId());
    intent.putExtra("basename", shareBaseBean.getShareBaseName());
    intent.putExtra("isadmin", shareBaseBean.getAuthRole() == 2);
    startActivity(intent);
    Analytics.track("base_autor_cli");
  }

  /**
   * Logged-out users go to login. Otherwise one's own item gets a delete confirmation, role 2 gets
   * the five-option owner menu, and anyone else gets the report menu.
   */
  @Override public void onOptionClick(View v, final BaseResource resource) {
    if (AccountManager.getInstance().isLoggedIn()) {
      // The index captured at tap time is what the dialog and menus act on when a choice is made.
      final int index = items.indexOf(resource);
      if (resource.uid.equals(AccountManager.getInstance().getUserId())) {
        final TipDialog tipDialog = new TipDialog(getActivity());
        tipDialog.setListener(new TipDialog.ClickCallback() {
          @Override public void onButtonClick(int position) {
            // Position 0 deletes; every button press closes the dialog.
            if (position == 0) {
              deleteItem(resource.fileId, -1, shareBaseBean.getId(), resource.uid, index);
              Analytics.track("base_content_dele");
            }
            tipDialog.dismiss();
          }
        });
        tipDialog.setCanceledOnTouchOutside(true);
        tipDialog.setBackKeyEnabled(false);
        tipDialog.setMainText(getString(R.string.are_you_sure_to_delete));
        tipDialog.setRightButtonText(getString(R.string.no));
        tipDialog.setLeftButtonText(getString(R.string.yes));
        tipDialog.show();
      } else if (shareBaseBean.getAuthRole() == 2) {
        Analytics.track("base_content_frib");
        // Built once with five options in this order. The listener maps 0 to delete, 1 to chat,
        // and 2, 3 and 4 to banMember with arguments 7 and 0, 30 and 0, and 30 and 1.
        if (ownerMenu == null) {
          List<String> options = new ArrayList<>();
          options.add(getString(R.string.delete));
          options.add(getString(R.string.send_a_message));
          options.add(getString(R.string.seven_day));
          options.add(getString(R.string.thirty_day));
          options.add(getString(R.string.ban_upload));

          View rootView = (View) swipeRefresh.getParent();
          ownerMenu = new MenuListPopup(rootView, options);
          ownerMenu.setTitle(getString(R.string.you_have_follow_permission));
        }
        // The listener is set on every tap, so it acts on the item tapped last.
          ownerMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              ownerMenu.dismiss();
              BaseResource item = items.get(index);
              switch (position) {
                case 0:
                  // Action -1 is passed to deleteFile in both delete paths.
                  deleteItem(item.fileId, -1, shareBaseBean.getId(), item.uid, index);
                  Analytics.track("base_content_frib_dele");
                  break;
                case 1:
                  openChat(index);
                  break;
                case 2:
                  BaseCache.getInstance().banMember(shareBaseBean.getId(), item.uid, 7, 0);
                  break;
                case 3:
                  BaseCache.getInstance().banMember(shareBaseBean.getId(), item.uid, 30, 0);
                  break;
                case 4:
                  BaseCache.getInstance().banMember(shareBaseBean.getId(), item.uid, 30, 1);
                  break;
                default:
                  break;
              }
            }
          });
        ownerMenu.show();
      } else {
        // Built once; its listener reads reportReason and reportPosition instead of capturing
        // them, so reportPosition is set on every tap before the menu is shown.
        if (reportMenu == null) {
          final List<String> options = new ArrayList<>();
          options.add(getString(R.string.report_option1));
          options.add(getString(R.string.report_option2));
          options.add(getString(R.string.report_option3));
          options.add(getString(R.string.report_option4));
          View rootView = (View) swipeRefresh.getParent();
          reportMenu = new MenuListPopup(rootView, options);
          reportMenu.setTitle(getString(R.string.report_file_title));
          reportMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              reportMenu.dismiss();
              reportReason = options.get(position);
              sendReport(items.get(reportPosition));
            }
          });
        }
        reportPosition = index;
        reportMenu.show();
      }
    } else {
      goToLogin();
    }
  }

  /**
   * A success or reason "404" both remove the row locally; "401" shows the session toast; anything
   * else shows a delete failure.
   */
  private void deleteItem(String fileId, int action, String baseId, String uid, final int index) {
    BaseCache.getInstance().deleteFile(fileId, action, baseId, uid,
        new XbaseSubscriber<OkJson<String>>() {
          @Override public void onNext(OkJson<String> resp) {
            super.onNext(resp);
            if (resp.ok) {
              removeItem(index);
            } else if ("401".equals(resp.reason)) {
              ToastUtil.show(R.string.account_failure);
            } else if ("404".equals(resp.reason)) {
              removeItem(index);
            } else {
              ToastUtil.show(R.string.delete_fail);
            }
          }
        });
  }

  /**
   * Skipped when the fragment is no longer attached. The entry is removed from items, from
   * BaseCache at the same index and from the adapter by object, then the activity's file count
   * goes down by one.
   */
  private void removeItem(int index) {
    FragmentActivity fragmentActivity = getActivity();
    if (fragmentActivity != null) {
      BaseResource removed = items.get(index);
      items.remove(index);
      BaseCache.getInstance().removeItem(index);
      itemAdapter.removeItem(removed);
      if (items.size() <= 0) {
        emptyView.setVisibility(View.VISIBLE);
      }
      RxBus.getInstance().post(new KeyMarker());
      ((BaseDetailActivity) fragmentActivity).decrementFileCount();
    }
  }

  /**
   * Opens a chat with the uploader about this base and file, with extra_from 3 and the report flag
   * off.
   */
  private void openChat(int index) {
    Object obj = items.get(index);
    if (obj instanceof BaseResource) {
      BaseResource resource = (BaseResource) obj;
      // The chat is about this base.
      MyBaseBean bean = shareBaseBean;
      Intent intent = new Intent(getActivity(), MessageActivity.class);
      intent.putExtra("extra_uid", resource.uid);
      intent.putExtra("extra_nickname", resource.nickName);
      intent.putExtra("extra_avatar", resource.avatar);
      intent.putExtra("extra_base_id", bean.getId());
      intent.putExtra("extra_base_name", bean.getShareBaseName());
      intent.putExtra("extra_from", 3);
      intent.putExtra("extra_is_report", false);
      intent.putExtra("extra_is_file_id", resource.fileId);
      startActivity(intent);
    }
  }

  /**
   * Sends a type 3 message to the base owner carrying the reason chosen in the report menu; the
   * asset type is 0 for images, 1 for videos and 3 otherwise. The plain subscriber adds no
   * handling of the answer.
   */
  private void sendReport(BaseResource resource) {
    SendMessageParam param = new SendMessageParam();
    param.mUid = shareBaseBean.getOwnerId();
    param.mTs = new Date().getTime();
    param.mMessageType = 3;
    MessageContent content = new MessageContent();
    content.mUid = AccountManager.getInstance().getUserId();
    content.mName = AccountManager.getInstance().getUserInfo().getNickName();
    content.mAvatar = AccountManager.getInstance().getUserInfo().getAvatar();
    content.mThumb = resource.thumbUrl;
    content.mBaseName = shareBaseBean.getShareBaseName();
    content.mBaseId = shareBaseBean.getId();
    content.mReportReason = reportReason;
    int assetType = 3;
    if (resource.type == BaseResource.ContentType.IMAGE) {
      assetType = 0;
    } else if (resource.type == BaseResource.ContentType.VIDEO) {
      assetType = 1;
    }
    content.mAssetType = assetType;
    content.mFileId = resource.fileId;
    param.mContent = content;
    MessageApi.Instance.sendMessage(param, new XbaseSubscriber<OkJson<String>>());
  }

  /**
   * The share gate applies when the base needs a share, the role is not 2 and no share is
   * recorded. The tracker then either shows the share dialog, and the content is not opened on
   * that tap, or opens it and records the view.
   */
  @Override public void onContentClick(View v, BaseResource resource) {
    Analytics.track("base_content_cli");
    if (shareBaseBean.isNeedShare() && shareBaseBean.getAuthRole() != 2 && !hasShare) {
      if (shareRecordTracker.shouldShowShareDialog()) {
        Analytics.track("base_share_dialog_show");
        final TipDialog shareDialog = new TipDialog(getActivity());
        shareDialog.setMainTextRes(R.string.share_base_dialog_title);
        shareDialog.setSubtitleRes(R.string.share_base_dialog_content);
        shareDialog.setRightButtonTextRes(R.string.share_base_dialog_button);
        shareDialog.setListener(new TipDialog.ClickCallback() {
          @Override public void onButtonClick(int position) {
            // Position 1 opens the share popup; each channel there only marks the base as shared
            // and hides, so the next tap skips the gate.
            if (position == 1) {
              Analytics.track("base_share_dialog_rightclick");
              showBaseSharePopup();
            } else if (position == 0) {
              Analytics.track("base_share_dialog_leftclick");
            }
          }
        });
        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override public void onDismiss(DialogInterface dialog) {
            shareRecordTracker.onDialogDismissed();
          }
        });
        shareDialog.show();
      } else {
        openContent(resource, items.indexOf(resource));
        shareRecordTracker.recordView(resource.fileId);
      }
    } else {
      openContent(resource, items.indexOf(resource));
    }
  }

  /**
   * Reuses the popup from onShareClick if one exists; this listener replaces any item-share
   * listener until onShareClick installs its own again.
   */
  private void showBaseSharePopup() {
    if (sharePopup == null) {
      View parent = (View) swipeRefresh.getParent();
      sharePopup = new ShareMenu(parent);
    }
    sharePopup.setListener(new ShareMenu.ShareListener() {
      @Override public void onFacebookShare() {
        setHasShare(true);
        sharePopup.hideWithAnimation();
      }

      @Override public void onWhatsappShare() {
        setHasShare(true);
        sharePopup.hideWithAnimation();
      }

      @Override public void onMoreShare() {
        setHasShare(true);
        sharePopup.hideWithAnimation();
      }
    });
    sharePopup.show();
  }

  /**
   * Graph-movie bases open a pager at the list index; otherwise videos go to the player and
   * everything else to the detail screen. All three use VIEWPAGER_RESULT, so their results come
   * back to onActivityResult.
   */
  private void openContent(BaseResource resource, int index) {
    Intent intent;
    if(!shareBaseBean.isGraphMovie()) {
      if (resource.type == BaseResource.ContentType.VIDEO) {
        intent = new Intent(activity, VideoPlayer.class);
        intent.putExtra("extra_base_resource", resource);
        intent.putExtra("extra_from", 1);
        startActivityForResult(intent ,VIEWPAGER_RESULT);
        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
      } else {
        intent = new Intent(activity, ContentDetailActivity.class);
        intent.putExtra("extra_base_resource", resource);
        intent.putExtra("extra_share_base", shareBaseBean);
        startActivityForResult(intent ,VIEWPAGER_RESULT);
        getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
      }
    }else{
      intent = new Intent(activity, GraphMovieDetailActivity.class);
      intent.putExtra("pos", index);
      intent.putExtra("base_name", shareBaseBean.getShareBaseName());
      intent.putExtra("base_id", shareBaseBean.getId());
      intent.putExtra("base_file_count", shareBaseBean.getShareBaseFileCount());
      intent.putExtra("isPrivate", isPrivate);
      startActivityForResult(intent, VIEWPAGER_RESULT);
    }
  }

  /**
   * The dialog is built once, but its input is reset on each open: multi-line, at most 140
   * characters, empty text, and the keyboard requested when it shows.
   */
  @Override public void onAddDescriptionClick(View v, final BaseResource resource) {
    final int index = items.indexOf(resource);
    if (descriptionDialog == null) {
      descriptionDialog = new EditDialog(activity);
      descriptionDialog.setTitle(getString(R.string.base_detail_add_detail));
    }
    descriptionDialog.setInputHeight(AppUtil.dpToPx(activity, 97));
    descriptionDialog.resetHint(R.string.input_text_hint);

    final EditText input = descriptionDialog.getInputBox();
    input.setSingleLine(false);
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });
    input.setText("");
    descriptionDialog.setCanceledOnTouchOutside(false);
    descriptionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialog) {
        ((InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
      }
    });
    descriptionDialog.setListener(new EditDialog.ClickCallback() {
      @Override public void onButtonClick(int position) {
        // Position 0 and an empty trimmed text both reach dismiss; offline and unknown positions
        // return early and leave the dialog open.
        switch (position) {
          case 0:
            break;
          case 1:
            final String description = descriptionDialog.getInputBox().getText().toString().trim();
            if (TextUtils.isEmpty(description)) {
              break;
            }
            if (!NetworkUtil.isConnected()) {
              ToastUtil.show(R.string.network_error);
              // Returning here skips dismiss, so the typed text stays in the box.
              return;
            }
            BaseCache.getInstance().addDescription(resource.fileId, resource.nickName, description,
                new XbaseSubscriber<OkJson<String>>() {
                  @Override public void onNext(OkJson<String> resp) {
                    super.onNext(resp);
                    if (resp.ok) {
                      // On success the text is stored on the resource object and the row at the
                      // index captured when the dialog opened is redrawn.
                      resource.description = description;
                      itemAdapter.notifyItemChanged(index);
                    } else {
                      // Error 401 means the account session is invalid; any other reason is shown as
                      // a network error.
                      int errno = Integer.parseInt(resp.reason);
                      if (errno == 401) {
                        ToastUtil.show(R.string.account_failure);
                      } else {
                        ToastUtil.show(R.string.network_error);
                      }
                    }
                  }
                });
            break;
          default:
            return;
        }
        descriptionDialog.dismiss();
      }
    });
    descriptionDialog.show();
    Analytics.track("base_adddes_cli");
  }

  /**
   * Adapter position of the last download tap; onActivityResult redraws this row after a save.
   */
  private int lastClickPosition = 0;

  /**
   * Offline gives a reused toast, logged-out goes to login, and a deleted file shows a toast.
   * Otherwise the classify screen opens with request code 2003 and the item's index in items as
   * pos.
   */
  @Override public void onDownloadClick(View v, final BaseResource resource, int position) {
    lastClickPosition = position;
    if (NetworkUtil.isConnected()) {
      Analytics.track("base_content_save");
      if (AccountManager.getInstance().isLoggedIn()) {
        if (resource.deleted == true) {
          ToastUtil.show(R.string.file_deleted);
        } else {
          Intent intent = new Intent(getActivity(), ChooseClassifyActivity.class);
          Logger.log(tag, "isPrivate == " + isPrivate);
          intent.putExtra("base_name", shareBaseBean.getShareBaseName());
          intent.putExtra("pos", items.indexOf(resource));
          intent.putExtra("base_id", shareBaseBean.getId());
          intent.putExtra("isPrivate", isPrivate);
          intent.putExtra("resource", resource);
          startActivityForResult(intent, 2003);
        }
      } else {
        goToLogin();
      }
    } else {
      if (networkErrorToast == null) {
        networkErrorToast = Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT);
      }
      networkErrorToast.show();
    }
  }

  /**
   * Created on the first deleted-file like and reused afterwards.
   */
  Toast likeToast = null;
  /**
   * Only a success with a non-null result records the share for this base and account and lifts
   * the share gate; a cancel tracks a failure event.
   */
  private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
    @Override public void onSuccess(Sharer.Result result) {
      Analytics.track("base_content_share_fb_suc");
      if (result != null) {
        ShareRecorder.Instance.recordShare(shareBaseBean.getId(), AccountManager.getInstance().getUserId());
        setHasShare(true);
      }
    }

    @Override public void onCancel() {
      Analytics.track("base_content_share_fb_fail");
    }

    @Override public void onError(FacebookException error) {
    }
  };

  /**
   * The share objects are built on first use only (the popup may already exist from the share gate). The listener is replaced on each tap so the
   * popup shares the last tapped item, and tapping while it is open hides it.
   */
  @Override public void onShareClick(View v, final BaseResource resource) {
    Analytics.track("base_share_cli");
    // The share dialog and the callback manager are created together; onActivityResult forwards
    // results to the manager once it exists.
    if (shareDialog == null) {
      shareDialog = new ShareDialog(this);
      facebookCallbackManager = new CallbackManagerImpl();
      shareDialog.registerCallback(facebookCallbackManager, shareCallback);
    }
    if (sharePopup == null) {
      View parent = (View) swipeRefresh.getParent();
      sharePopup = new ShareMenu(parent);
    }
    final String fileId = resource.fileId;
    final String host =
        "http://api.sample.example";
    // The shared link carries the base id and the file id as query parameters.
    final String link = host + "/files/web?bid=" + shareBaseBean.getId() + "&fid=" + fileId;
    sharePopup.setListener(new ShareCallback(resource, link, items.indexOf(resource)));
    // For a deleted file only a toast is shown and the popup is left as it is.
    if (resource.deleted == false) {
      if (sharePopup.isShowing()) {
        sharePopup.hideWithAnimation();
      } else {
        sharePopup.show();
      }
    } else {
      Toast.makeText(getActivity(), "File is Deleted", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The liking flag ignores taps while a request is pending. A tap on an item not yet liked counts
   * toward the invite prompt even when the item is deleted or the device is offline. The view is
   * updated at once and sendLike later corrects the model.
   */
  @Override public void onLikeClick(View v, BaseResource resource) {
    Analytics.track("base_content_like");
    if (!resource.liking) {
      if (!resource.liked) {
        updateVersionRecord();
        showInviteDialogIfNeeded();
      }
      if (resource.deleted) {
        if (likeToast == null) {
          likeToast = Toast.makeText(getActivity(), R.string.file_deleted, Toast.LENGTH_SHORT);
        }
        likeToast.show();
      } else if (NetworkUtil.isConnected()) {
        if (AccountManager.getInstance().isLoggedIn()) {
          // Example: likeCount 5 and liked shows 4 and the normal icon; likeCount 5 and not liked
          // shows 6 and the clicked icon. likeCount itself changes only when sendLike gets a
          // success.
          if (resource.liked) {
            long count = resource.likeCount - 1L;
            ((TextView) v).setText(String.valueOf(CountFormatter.format(count)));
            BitmapDrawable drawable = (BitmapDrawable) getResources()
                .getDrawable(R.drawable.base_contents_like_normal);
            // Bounds come from the bitmap size because setCompoundDrawables draws with the
            // drawable's own bounds.
            drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
            ((TextView) v).setCompoundDrawables(drawable, null, null, null);
            resource.liking = true;
            sendLike(resource.fileId, -1, shareBaseBean.getId(), resource.uid, items.indexOf(resource));
            // The liked flag is flipped at once; sendLike sets it back if the server refuses.
            resource.liked = false;
          } else {
            long count = 1L + resource.likeCount;
            ((TextView) v).setText(String.valueOf(CountFormatter.format(count)));
            BitmapDrawable drawable = (BitmapDrawable) getResources()
                .getDrawable(R.drawable.base_contents_like_click);
            drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
            ((TextView) v).setCompoundDrawables(drawable, null, null, null);
            resource.liking = true;
            sendLike(resource.fileId, 1, shareBaseBean.getId(), resource.uid, items.indexOf(resource));
            resource.liked = true;
          }
        } else {
          goToLogin();
          v.setSelected(false);
        }
      } else {
        ToastUtil.show(R.string.network_error);
        v.setSelected(false);
      }
    }
  }

  /**
   * Holds the tapped item, its link and its index in items at tap time. The Facebook and chat-app
   * channels bump shareCount at that index and report the share; the generic channel does neither.
   */
  private final class ShareCallback implements ShareMenu.ShareListener {
    BaseResource item;
    String link;
    int position;

    public ShareCallback(BaseResource item, String link, int pos) {
      this.item = item;
      this.link = link;
      this.position = pos;
    }

    @Override public void onFacebookShare() {
      Analytics.track("base_content_share_fb");
      final String description = FACEBOOK_DESCRIPTION;
      final String caption = FACEBOOK_CAPTION;
      final ShareLinkContent linkContent = new
          ShareLinkContent.Builder().setContentTitle(caption).setContentDescription(description).setContentUrl(Uri.parse(link)).build();
      shareDialog.show(linkContent);
      // Registers shareCallback on the same manager again after showing the dialog.
      shareDialog.registerCallback(facebookCallbackManager, shareCallback);
      sharePopup.hideWithAnimation();
      Object obj = items.get(position);
      if (obj instanceof BaseResource) {
        ((BaseResource) obj).shareCount++;
      }
      BaseCache.getInstance()
          .reportShare(item.fileId, shareBaseBean.getId(), item.uid, new XbaseSubscriber<OkJson<String>>());
    }

    @Override public void onWhatsappShare() {
      Analytics.track("base_content_share_wp");
      ((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
      final String description = FACEBOOK_DESCRIPTION;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      // The send intent is limited to the package named here and wrapped in a chooser titled
      // "Share with".
      shareIntent.setPackage("com.whatsapp");
      shareIntent.putExtra(Intent.EXTRA_TEXT, description + "\n" + link);
      startActivity(Intent.createChooser(shareIntent, "Share with"));
      sharePopup.hideWithAnimation();
      Object obj = items.get(position);
      if (obj instanceof BaseResource) {
        ((BaseResource) obj).shareCount++;
      }
      BaseCache.getInstance()
          .reportShare(item.fileId, shareBaseBean.getId(), item.uid, new XbaseSubscriber<OkJson<String>>());
    }

    @Override public void onMoreShare() {
      final String description = FACEBOOK_DESCRIPTION;
      final String msg = description + "\n" + link;
      // Generic text share started with request code 10002; its result is not handled in this
      // class.
      AppUtil.shareText(getActivity(), msg, 10002);
      Analytics.track("base_content_share_more");
    }
  }

  /**
   * Static and holding the fragment weakly, so a running download does not keep the fragment
   * alive; each callback checks the reference first.
   */
  private static final class DownloadListener implements DownloadTask.DownloadListener {
    private WeakReference<BaseItemListFragment> fragmentRef;
    private String classifyName;
    private BaseResource resource;

    public DownloadListener(BaseItemListFragment fragment, final String classifyName, BaseResource resource) {
      fragmentRef = new WeakReference<>(fragment);
      this.classifyName = classifyName;
      this.resource = resource;
    }

    @Override public void onStateChanged(DownloadTask task) {
      final BaseItemListFragment fragment = fragmentRef.get();
      // A finished video is looked up in the cache folder under its file name, or else in the
      // Download folder under the name plus ".mp4.xtmv". If it is not already in Download it is
      // moved there under that name, and then the file goes to the chosen classify and the local
      // privacy list is refreshed.
      if (task.getState() == DownloadTask.DownloadState.COMPLETED) {
        if (fragment != null) {
          File file;
          if (resource.type == BaseResource.ContentType.VIDEO) {
            String dirPath = FileUtil.getStorageRoot() + "/.XBaseGallery/cache/";
            fragment.downloadFileName = resource.fileName + ".mp4.xtmv";
            String filePath = dirPath + resource.fileName;
            file = new File(filePath);// 得到文件
            if (!file.exists()) {
              dirPath = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/";
              file = new File(dirPath + fragment.downloadFileName);
            }
            // A positive index means the path already contains the Download folder, so nothing is
            // moved.
            int position = file.getAbsolutePath().indexOf("/.XBaseGallery/Download/");
            if (position > 0) {
              //文件已在下载目录中
            } else {
              String mp4Dir = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/";
              File dir = new File(mp4Dir);
              if (!dir.exists()) dir.mkdirs();
              File nFile = new File(FileUtil.getStorageRoot() + "/.XBaseGallery/Download/" + fragment.downloadFileName);
              boolean mp4Result = file.renameTo(nFile);
              Logger.log(fragment.tag, "renameTo success :" + mp4Result);
              // If the rename fails, the path stays empty and the empty path is what goes on to
              // hideToClassify.
              String nFilePath = "";
              if (mp4Result) {
                nFilePath = nFile.getAbsolutePath();
              }
              file = new File(nFilePath);
            }
            Logger.log(fragment.tag, "classifyName : " + classifyName);
            FileUtil.hideToClassify(file.getPath(), classifyName, fragment.getActivity(), null);
            ((LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy")).refresh();
          } else {
            // Non-video files are taken straight from the path the download task reports.
            file = new File(task.getFilePath());// 得到文件
            Logger.log(fragment.tag, "classifyName : " + classifyName);
            FileUtil.hideToClassify(file.getPath(), classifyName, fragment.getActivity(), null);
            ((LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy")).refresh();
          }
          // The result dialog follows only when the progress dialog was on screen, for example not
          // while an invite dialog kept it hidden.
          if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
            fragment.showResultDialog();
          }
        }
      } else if (task.getState() == DownloadTask.DownloadState.ERROR) {
        // On failure the progress dialog closes and a dialog offers a retry; position 1 restarts
        // the download with a new listener if online and shows the progress dialog again from 0.
        Analytics.track("base_content_save_fail");
        if (fragment != null && fragment.getActivity() != null) {
          if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();
          TipDialog tipDialog = new TipDialog(fragment.getActivity());
          tipDialog.setMainText(fragment.getString(R.string.you_content_download_failed));
          tipDialog.setRightButtonText(fragment.getString(R.string.redownload));
          tipDialog.setLeftButtonText(fragment.getString(R.string.ignore));
          tipDialog.setCanceledOnTouchOutside(false);
          tipDialog.setBackKeyEnabled(true);
          tipDialog.setListener(new TipDialog.ClickCallback() {
            @Override public void onButtonClick(int position) {
              if (position == 1) {
                if (NetworkUtil.isConnected()) {
                  BaseCache.getInstance().download(fragment.getActivity(), resource,
                      new DownloadListener(fragment, classifyName, resource), true, 0);
                  if (fragment.progressDialog != null && !fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.show();
                    fragment.progressDialog.setProgress(0);
                  }
                } else {
                  if (fragment.networkErrorToast == null) {
                    fragment.networkErrorToast = Toast.makeText(fragment.getActivity(), R.string.network_error, Toast.LENGTH_SHORT);
                  }
                  fragment.networkErrorToast.show();
                }
              }
            }
          });
          tipDialog.show();
        }
      }
    }

    /**
     * Posted to the main thread. Nothing is shown once the download is cancelled or while an
     * invite dialog is up. The first call only shows the dialog; later calls set a percentage, for
     * example 3000 of 12000 bytes gives 3000 * 100 / 12000 = 25.
     */
    @Override public void onProgress(final long downloadSize, final long totalSize) {
      AsyncExecutor.runOnUiThread(new Runnable() {
        @Override public void run() {
          final BaseItemListFragment fragment = fragmentRef.get();
          if (fragment != null
              && fragment.getActivity() != null
              && fragment.downloadCancelled == false) {
            if ((fragment.inviteDialog == null || fragment.inviteDialog.isShowing() == false)) {
              if (fragment.progressDialog == null) {
                fragment.progressDialog = new DownloadDialog(fragment.getActivity());
                fragment.progressDialog.setRightButtonText(fragment.getString(R.string.cancel));
                fragment.progressDialog.setCanceledOnTouchOutside(false);
                fragment.progressDialog.setBackKeyDismissible(true);
                fragment.progressDialog.setListener(new DownloadDialog.DownloadListener() {
                  @Override public void onButtonClick(int position) {
                    if (position == 1) {
                      // The fragment is read again at click time, since it may be gone by then.
                      BaseItemListFragment _fragment = fragmentRef.get();
                      if (_fragment != null) {
                        _fragment.downloadCancelled = true;
                        AsyncExecutor.runInBackground(new Runnable() {
                          @Override public void run() {
                            BaseCache.getInstance().cancelDownload();
                          }
                        });
                      }
                    }
                  }
                });
              }
              if (!fragment.progressDialog.isShowing()) {
                fragment.progressDialog.show();
              } else {
                // A total of 0 is skipped, which keeps the division from dividing by zero; the
                // product is computed in long before the cast.
                if (totalSize > 0) {
                  final int progress = (int) (downloadSize * 100 / totalSize);
                  fragment.progressDialog.setProgress(progress);
                }
              }
            }
          }
        }
      });
    }
  }

  /**
   * Opens this app's store listing, falling back to the web store page when no activity handles
   * the market scheme, and marks the invite as handled so showInviteDialogIfNeeded stops.
   */
  private View.OnClickListener inviteConfirmListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (inviteDialog != null && inviteDialog.isShowing()) {
        inviteDialog.dismiss();
      }
      ((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
      String packageName = getActivity().getPackageName();
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        startActivity(intent);
      } catch (ActivityNotFoundException anfe) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        startActivity(intent);
      }
      AppSettings.getInstance().setInviteHandled(true);
    }
  };
  /**
   * Replaces the invite dialog with a contact dialog built once and reused, and also marks the
   * invite as handled.
   */
  private View.OnClickListener inviteCancelListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (inviteDialog != null && inviteDialog.isShowing()) {
        inviteDialog.dismiss();
      }
      if (contactDialog == null) {
        contactDialog = new SingleDoneDialog(getActivity());
      }
      contactDialog.showImageTitle();
      contactDialog.setSubtitle(getString(R.string.talk_to_manager));
      contactDialog.setBottomButtonText(getString(R.string.talk_to));
      contactDialog.setBottomButtonListener(contactListener);
      contactDialog.show();
      AppSettings.getInstance().setInviteHandled(true);
    }
  };
  /**
   * If the package checked here is installed, its page handler component opens the page; otherwise
   * the web page is opened. Exceptions from starting either are swallowed, and the intent is
   * logged either way.
   */
  private View.OnClickListener contactListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      ((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
      Intent intent;
      if (AppUtil.isPackageInstalled(getActivity(), "com.facebook.katana")) {
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("fb://page/100000000000000/?fref=ts"));
        intent.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.IntentUriHandler"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
          startActivity(intent);
        }catch (Exception e){
        }
      } else {

        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.facebook.com/Sample-Page-100000000000000/?fref=ts"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
          startActivity(intent);
        }catch (Exception e){
        }
      }
      Logger.log(tag, "facebook, url: " + intent.toURI());
      if (contactDialog != null && contactDialog.isShowing()) {
        contactDialog.dismiss();
      }
    }
  };

  /**
   * Preference value 1 starts a 5000 ms countdown in the result dialog; any other value shows
   * nothing.
   */
  private void showResultDialog() {
    int showAd = PrefsUtil.getIntOrOne("ad.download.result");
    if (showAd == 1) {
      resultDialog.startCountdown(5000L);
    }
  }

  /**
   * Reconciles the model with the answer by looking up index in items. Success on action 1 adds 1
   * to likeCount and, for another user's item not yet messaged, sends a like message once; success
   * on -1 subtracts 1. A failure restores the liked flag, and every answer clears liking.
   */
  private void sendLike(String fileId, final int action, String baseId, String uid,
      final int index) {
    BaseCache.getInstance().like(fileId, action, baseId, uid, new XbaseSubscriber<OkJson<String>>() {
      @Override public void onNext(OkJson<String> o) {
        super.onNext(o);
        if (o.ok) {
          switch (action) {
            case 1:
              Object obj = items.get(index);
              if (obj instanceof BaseResource) {
                BaseResource likedResource = (BaseResource) obj;
                likedResource.likeCount += 1;
                likedResource.liked = true;
                likedResource.liking = false;
                likedResource.deleted = false;
                if (!likedResource.likeMessageSent
                    && !likedResource.uid.equals(AccountManager.getInstance().getUserId())) {
                  // Set before sending so a second like before the answer does not send again;
                  // sendLikeMessage resets it if the send fails.
                  likedResource.likeMessageSent = true;
                  sendLikeMessage(likedResource);
                }
              }
              break;
            case -1:
              Object ob = items.get(index);
              if (ob instanceof BaseResource) {
                ((BaseResource) ob).likeCount -= 1;
                ((BaseResource) ob).liked = false;
                ((BaseResource) ob).liking = false;
                ((BaseResource) ob).deleted = false;
              }
              break;
            default:
              break;
          }
        } else {
          switch (action) {
            case 1:
              Analytics.track("base_content_like_fail");
              Object obj = items.get(index);
              if (obj instanceof BaseResource) {
                ((BaseResource) obj).liked = false;
                ((BaseResource) obj).liking = false;
              }
              break;
            case -1:
              Object ob = items.get(index);
              if (ob instanceof BaseResource) {
                ((BaseResource) ob).liked = true;
                ((BaseResource) ob).liking = false;
              }
              break;
            default:
              break;
          }
        }
      }
    });
  }

  /**
   * Sends a type 1 message to the uploader; the asset type is 0 for images, 1 for videos and 3
   * otherwise, and isOwner is true for role 2. A failed send clears likeMessageSent, so a later
   * like tries again.
   */
  private void sendLikeMessage(final BaseResource resource) {
    SendMessageParam param = new SendMessageParam();
    param.mUid = resource.uid;
    param.mTs = new Date().getTime();
    param.mMessageType = 1;
    MessageContent content = new MessageContent();
    content.mUid = AccountManager.getInstance().getUserId();
    content.mName = AccountManager.getInstance().getUserInfo().getNickName();
    content.mAvatar = AccountManager.getInstance().getUserInfo().getAvatar();
    content.mBaseId = shareBaseBean.getId();
    content.mThumb = resource.thumbUrl;
    content.mBaseName = shareBaseBean.getShareBaseName();
    content.isOwner = shareBaseBean.getAuthRole() == 2;
    BaseResource.ContentType contentType = resource.type;
    int contentValue;
    if (contentType == BaseResource.ContentType.IMAGE) {
      contentValue = 0;
    } else if (contentType == BaseResource.ContentType.VIDEO) {
      contentValue = 1;
    } else {
      contentValue = 3;
    }
    content.mAssetType = contentValue;
    content.mFileId = resource.fileId;
    param.mContent = content;
    MessageApi.Instance.sendMessage(param, new XbaseSubscriber<OkJson<String>>() {
      @Override public void onNext(OkJson<String> o) {
        super.onNext(o);
        if (o.ok) {
          resource.likeMessageSent = true;
        } else {
          resource.likeMessageSent = false;
        }
      }
    });
  }

  /**
   * The first call stores the current version code; when it later differs, the like and invite
   * counters reset. Example: recorded 40 and current 41 sets both counters to 0 and records 41.
   */
  private void updateVersionRecord() {
    int currentVersionCode = AppUtil.getVersionCode(getActivity());
    if (AppSettings.getInstance().getRecordedVersion() == 0) {
      AppSettings.getInstance().setRecordedVersion(currentVersionCode);
    }
    if (currentVersionCode != AppSettings.getInstance().getRecordedVersion()) {
      AppSettings.getInstance().setLikeCount(0);
      AppSettings.getInstance().setInviteCount(0);
      AppSettings.getInstance().setRecordedVersion(currentVersionCode);
    }
  }

  /**
   * Until the invite is handled and while fewer than 3 invites have been shown, each call adds 1
   * to the like counter and shows the dialog when the counter reaches 1, 10 or 20. Example: the
   * third show sets inviteCount to 3, and later calls change nothing.
   */
  private void showInviteDialogIfNeeded() {
    if (AppSettings.getInstance().isInviteHandled() == false) {
      int inviteCount = AppSettings.getInstance().getInviteCount();
      Logger.log(tag, "inviteCount == " + inviteCount);
      if (inviteCount < 3) {
        int likeCount = AppSettings.getInstance().getLikeCount();
        likeCount++;
        Logger.log(tag, "likeCount == " + likeCount);
        AppSettings.getInstance().setLikeCount(likeCount);
        if (likeCount == 1 || likeCount == 10 || likeCount == 20) {
          if (inviteDialog == null) {
            inviteDialog = new InviteDialog(getActivity());
          }
          inviteDialog.setDesc(getResources().getString(R.string.invite_content));
          inviteDialog.setTitle(getResources().getString(R.string.invite_title));
          inviteDialog.setButtonListeners(inviteCancelListener, inviteConfirmListener);
          inviteDialog.show();
          AppSettings.getInstance().setInviteCount(++inviteCount);
        }
      }
    }
  }

  /**
   * Uses the same request code as the join and upload buttons, so a successful login reloads the
   * list on return.
   */
  private void goToLogin() {
    Intent jumpToLogin = new Intent(getActivity(), LoginSignupGuidActivity.class);
    startActivityForResult(jumpToLogin, LOGIN_FROM_DIRECT_ACTION);
    getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
  }

  /**
   * The adapter is null when onCreateView took the no-bean path, hence the check.
   */
  @Override public void onDetach() {
    super.onDetach();
    if (itemAdapter != null) {
      itemAdapter.cancelAds();
    }
  }

  /**
   * Field initializers run before the constructor body, so this exists before any callback can
   * reach it, despite being declared last.
   */
  private ShareRecordTracker shareRecordTracker = new ShareRecordTracker();
}
