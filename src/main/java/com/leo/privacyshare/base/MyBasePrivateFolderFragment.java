/*
 * Shows the user's private bases in a swipe-to-refresh list and keeps that list in step with
 * BaseCache and with events on the app's event bus. onCreate opens the bus subscriptions.
 * onViewCreated binds the views, starts a load through initData and then puts up the lock overlay
 * through showLock. Loads run on a background executor, and their results come back through
 * privateDataCallback, which copies the cache's private list into privateBases and hands it and
 * allBases to the adapter. Delete and rename events patch a single row, and the add, refresh and
 * account events reload everything. A floating upload button tracks the upload manager's queue
 * through onChange. onDetach and onDestroy release the subscriptions and the upload listener.
 */
package com.leo.privacyshare.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.functions.Action1;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.BaseMarker;
import com.leo.bus.model.ChannelMarker;
import com.leo.bus.model.CounterHolder;
import com.leo.bus.model.KeyMarker;
import com.leo.bus.model.StringPair;
import com.leo.bus.model.ValueHolder;
import com.leo.privacyshare.ActionPanelListener;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.fragment.LockScreenFragment;
import com.leo.privacyshare.fragment.LockSettingFragment;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.DateUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.PrefsUtil;
import com.leo.privacyshare.widget.AddFileMenu;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.StatusView;
import com.leo.privacyshare.widget.dialog.LoadingOverlay;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Besides showing the list, the fragment handles clicks on the upload button and the error option,
 * and receives callbacks from an action panel and an add-file menu. It is also registered as a
 * listener with the upload manager, which calls onChange.
 */
public class MyBasePrivateFolderFragment extends Fragment implements View.OnClickListener, ActionPanelListener, AddFileMenu.AddFileMenuListener {
    private static final String TAG = MyBasePrivateFolderFragment.class.getSimpleName();
    /**
     * Each bus subscription opened in onCreate is kept in a field so onDetach can release it
     * through unsubscribe.
     */
    private Subscription baseAddSubscription;
    private Subscription deleteSubscription;
    private Subscription updateSubscription;
    private Subscription lockSubscription;
    private HomeActivity homeActivity;
    private CustomRecyclerView recyclerView;
    /**
     * Gets allBases as its previous beans and privateBases as its current beans, and row positions
     * index into privateBases.
     */
    ShareBaseAdapter adapter;

    private ImageView loadingImg;
    private Animation rotateAnimation;
    private TextView uploadCountText;
    private View uploadLayout;
    private ViewStub networkErrorStub;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created on first use in onChange and reused, so one animator both grows and shrinks the
     * upload button.
     */
    private ValueAnimator scaleAnimator;

    /**
     * These two fields hold the row being moved to public; moveDataCallback reads them when the
     * move succeeds.
     */
    private int movePosition;
    private MyBaseBean pendingMoveBean;
    private LinearLayoutManager layoutManager;
    private MybaseFragment mybaseFragment;
    /**
     * Shown while a move request is pending, and hidden and cleared in both move callbacks.
     */
    private LoadingOverlay loadingDialog;
    /**
     * Stays null until showStatusView inflates the status stub.
     */
    private RelativeLayout errorOptionLayout;
    FrameLayout lockLayout;
    LockManager lockManager;
    private Subscription baseRefreshSubscription;
    private Subscription accountSubscription;
    /**
     * allBases is replaced by the whole cached list on each load, and privateBases is replaced by
     * the cache's private list on each successful load.
     */
    List<MyBaseBean> allBases = new ArrayList<>();
    List<MyBaseBean> privateBases = new ArrayList<>();
    /**
     * Stays null until showStatusView first inflates it, which is why callers check for null
     * before hiding it.
     */
    private StatusView statusView = null;

    /**
     * Stays true until a load returns at least one private base. While it is true, load errors
     * replace the list with a full-screen status view instead of a toast.
     */
    private boolean firstLoad = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up by key from the registry; showLock checks it for null before use.
        lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        homeActivity = (HomeActivity) getActivity();
        // The three marker subscriptions here and below are handled the same way: each event is
        // delivered on the main thread and triggers a full reload through initData.
        baseAddSubscription = RxBus.getInstance()
                .observe(ChannelMarker.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        initData();
                    }
                });
        baseRefreshSubscription = RxBus.getInstance()
                .observe(KeyMarker.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        initData();
                    }
                });
        accountSubscription = RxBus.getInstance()
                .observe(BaseMarker.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        initData();
                    }
                });

        // A delete event carries a base id. The first row with a matching id is removed from the
        // cache by index, and only that row is animated out. For example, ids [a, b, c] with value
        // b remove index 1. The index found in privateBases is passed to the cache, so both lists
        // must be in the same order.
        deleteSubscription = RxBus.getInstance().observe(ValueHolder.class).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<ValueHolder>() {
                    @Override
                    public void call(ValueHolder valueHolder) {
                        int size = privateBases.size();
                        for (int i = 0; i < size; i++) {
                            if (privateBases.get(i).getId().equals(valueHolder.getValue())) {
                                BaseCache.getInstance().removePrivateBase(i);
                                adapter.setBeans(privateBases);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                        // Runs whether or not a row matched, so the upload manager hears about
                        // every deleted id.
                        com.leo.privacyshare.UploadManager.Instance.onBaseDeleted(valueHolder.getValue());
                    }
                });
        // A rename event carries the id as first and the new name as second. The matching row is
        // renamed in the cache by index, and only that row is rebound.
        updateSubscription = RxBus.getInstance().observe(StringPair.class).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<StringPair>() {
                    @Override
                    public void call(StringPair stringPair) {
                        adapter.setPreviousBeans(allBases);
                        adapter.setBeans(privateBases);
                        int size = privateBases.size();
                        for (int i = 0; i < size; i++) {
                            if (privateBases.get(i).getId().equals(stringPair.getFirst())) {
                                BaseCache.getInstance().updatePrivateName(i, stringPair.getSecond());
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                });

        // Fires when the lock is passed. It clears and hides the overlay and marks the manager
        // unlocked. Analytics are sent only when CounterHolder.count is 2, and settingLock chooses
        // the event: lock setup or unlock. settingLock is reset afterwards so the next showLock
        // starts fresh.
        lockSubscription = RxBus.getInstance()
                .observe(CounterHolder.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        lockLayout.setVisibility(View.GONE);
                        lockLayout.removeAllViews();
                        lockManager.setLocked(false);
                        if (CounterHolder.count == 2) {
                            if (((HomeActivity) getActivity()).settingLock) {
                                Analytics.track("mybase_pri_setlock");
                            } else {
                                Analytics.track("mybase_pri_unlock_suc");
                            }
                        }
                        ((HomeActivity) getActivity()).settingLock = false;
                    }
                });
    }

    /**
     * Tolerates null and already released subscriptions, so onDetach can call it on every field.
     */
    private static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager adds the
        // returned view to the container.
        return inflater.inflate(R.layout.private_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lockLayout = (FrameLayout) view.findViewById(R.id.lock_layout);
        layoutManager = new LinearLayoutManager(getActivity());
        loadingImg = (ImageView) view.findViewById(R.id.loading_img);
        uploadCountText = (TextView) view.findViewById(R.id.upload_count_tv);
        uploadLayout = view.findViewById(R.id.upload_layout);
        networkErrorStub = (ViewStub) view.findViewById(R.id.network_error_stub);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.content);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_blue_bright, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.share_base_view);
        recyclerView.setLayoutManager(layoutManager);
        // The list has a fixed size, keeps up to 8 off-screen rows bound, and has no item
        // animator, so notify calls swap rows in place.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(8);
        recyclerView.setItemAnimator(null);
        adapter = new ShareBaseAdapter(itemListener, moveListener);
        recyclerView.setAdapter(adapter);
        uploadLayout.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        // Dragging closes any open move panel and pauses the GIFs to save drawing work while
        // scrolling. Going idle resumes them, and settling changes nothing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        hideMoveLayouts();
                        setGifsPlaying(false);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        setGifsPlaying(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotate_animation);
        // The linear interpolator keeps the rotation at a constant speed.
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);

        // The first load starts before the upload state is read. The upload button is set from the
        // current queue, so 3 pending uploads show it with the text "3".
        initData();

        int size = com.leo.privacyshare.UploadManager.Instance.getUploads().size();
        if (size > 0) {
            uploadLayout.setVisibility(View.VISIBLE);
            uploadCountText.setText(String.format("%d", size));
            updateUploadButton(com.leo.privacyshare.UploadManager.Instance.hasFailed());
        } else {
            uploadLayout.setVisibility(View.GONE);
        }
        // Registered here and removed in onDestroy, so onChange fires only while the fragment
        // exists.
        com.leo.privacyshare.UploadManager.Instance.addListener(this);
        // Runs last, so the lock overlay sits above a list that is already set up.
        showLock();
    }

    // Starts or stops every cached GIF drawable of the list items.
    private void setGifsPlaying(boolean play) {
        // The cache holds soft references. An entry may be null, or cleared by the garbage
        // collector, and recycled drawables are skipped.
        Map<String, SoftReference<GifDrawable>> gifCache = adapter.getGifCache();
        for (String key : gifCache.keySet()) {
            GifDrawable drawable;
            if (gifCache.get(key) != null) {
                drawable = gifCache.get(key).get();
            } else {
                drawable = null;
            }
            if (drawable != null && !drawable.isRecycled()) {
                if (play) {
                    drawable.start();
                    // This skips the stop below when starting.
                    continue;
                }
                drawable.stop();
            }
        }
    }

    /**
     * Set by the parent fragment. onActivityResult uses it to switch to the public tab and skips
     * that step while it is null.
     */
    public void setMybaseFragment(MybaseFragment mBaseFragment) {
        this.mybaseFragment = mBaseFragment;
    }

    /**
     * Shows the loading image and hides any status view, then hands the cache read and the
     * callback registration to the background executor. The UI is updated later, in
     * privateDataCallback.
     */
    public void initData() {

        loadingImg.setVisibility(View.VISIBLE);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                // All bases are read, then the callback is registered, on the executor. Results come
                // back through privateDataCallback once allBases is assigned off the main thread.
                allBases = BaseCache.getInstance().getCachedBeans();
                BaseCache.getInstance().addDataCallback(privateDataCallback);
            }
        });

    }

    /**
     * Handles load results. onSuccess ignores its flag, takes the cache's private list, rebinds
     * the adapter and stops the refresh spinner. An empty result shows the empty status with the
     * add-base hint and hides the error option.
     */
    BaseCache.DataCallback privateDataCallback = new BaseCache.DataCallback() {
        @Override
        public void onSuccess(boolean ok) {
            loadingImg.setVisibility(View.GONE);
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
            privateBases = BaseCache.getInstance().getPrivateBases();
            // Sends the private count at most once per calendar day. If the stored time is from
            // yesterday, the event is tracked and the time is rewritten; later loads on the same
            // day skip it.
            if (!DateUtil.isSameDay(new Date().getTime(), PrefsUtil.getLong("private_time"))) {
                Analytics.track("data_base_private", CountFormatter.format(privateBases.size()));
                PrefsUtil.putLong("private_time", new Date().getTime());
            }
            adapter.setPreviousBeans(allBases);
            adapter.setBeans(privateBases);
            adapter.notifyDataSetChanged();
            // One non-empty load is enough to end first-load mode for good.
            if (privateBases != null && privateBases.size() > 0) {
                firstLoad = false;
            } else {
                showStatusView();
                statusView.setIcon(R.drawable.icon_empty);
                statusView.setDescription(R.string.add_base);
                errorOptionLayout.setVisibility(View.GONE);
            }
            swipeRefreshLayout.setRefreshing(false);
            Analytics.track("mybase_pri_show");
        }

        // An error code of 0 is treated as a network error, and any other code as having no data.
        // On a first load, either case replaces the list with a status view. After that, only a
        // network error with rows already shown gives a toast, and any other code just stops the
        // spinner.
        @Override
        public void onError(int errorCode) {
            loadingImg.setVisibility(View.GONE);
            if (errorCode == 0) {
                if (firstLoad) {
                    showStatusView();
                    statusView.setIcon(R.drawable.network_error);
                    statusView.setDescription(R.string.network_error);
                }
                if (privateBases != null && privateBases.size() > 0) {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }

            } else {
                if (firstLoad) {
                    showStatusView();
                    statusView.setIcon(R.drawable.icon_empty);
                    statusView.setDescription(R.string.add_base);
                }
            }
            swipeRefreshLayout.setRefreshing(false);
            Analytics.track("mybase_pri_fail");
        }
    };


    /**
     * Handles the move action on a private row. A logged-in user gets the row's bean and position
     * saved, a move request sent to the cache with moveDataCallback, and a blocking overlay.
     * Otherwise the login guide opens. The analytics event is sent in both cases.
     */
    private ShareBaseHolder.ItemActionListener moveListener = new ShareBaseHolder.ItemActionListener() {
        @Override
        public void onPositionAction(int position) {
            Logger.log(TAG, "move private");
            if (AccountManager.getInstance().isLoggedIn()) {
                Logger.log(TAG, "move to private :" + position);
                pendingMoveBean = privateBases.get(position);
                movePosition = position;
                BaseCache.getInstance().moveBase(privateBases.get(position).getId(), false, moveDataCallback);
                // The overlay is created after the request is sent, and the callbacks hide it only
                // if it is non-null.
                loadingDialog = new LoadingOverlay(getActivity());
                loadingDialog.show();
            } else {
                Intent it = new Intent(getActivity(), LoginSignupGuidActivity.class);
                startActivityForResult(it, 10001);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
            Analytics.track("mybase_moveto_pub");
        }

        @Override
        public void onViewAction(View view) {

        }
    };

    /**
     * A tap opens the detail screen for the tapped row, passing its position, the private flag and
     * the bean serialized in a bundle, with request code 2003. Any exception, such as a bad
     * position or a bean that isn't Serializable, is printed and the tap is dropped.
     */
    private ShareBaseHolder.ItemActionListener itemListener = new ShareBaseHolder.ItemActionListener() {
        @Override
        public void onPositionAction(int position) {
            try {
                Intent it = new Intent(getActivity(), BaseDetailActivity.class);
                it.putExtra("pos", position);
                it.putExtra("isPrivate", true);
                if (privateBases.size() >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("baseInfo", (Serializable) privateBases.get(position));
                    it.putExtras(bundle);
                    startActivityForResult(it, 2003);
                }
                hideMoveLayouts();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // A long press first closes any open move panel so only one stays open, then labels the
        // panel as move-to-public and reveals it.
        @Override
        public void onViewAction(View view) {
            Logger.log(TAG, "public onItemLongClick");
            hideMoveLayouts();
            ((TextView) view.findViewById(R.id.tv_move)).setText(R.string.move_to_public);
            view.findViewById(R.id.move_layout).setVisibility(View.VISIBLE);
        }
    };

    /**
     * On success, the saved bean is added to the cache's public list and the saved position is
     * removed from its private list, then the activity is asked to refresh. Both outcomes close
     * the overlay, and a failure also shows a network-error toast.
     */
    BaseCache.DataCallback moveDataCallback = new BaseCache.DataCallback() {
        @Override
        public void onSuccess(boolean ok) {
            Logger.log(TAG, "move success");
            BaseCache.getInstance().addPublicBase(pendingMoveBean);
            BaseCache.getInstance().removePrivateBase(movePosition);
            ((HomeActivity) getActivity()).refresh();
            if (loadingDialog != null) {
                loadingDialog.hide();
                loadingDialog = null;
            }
            Analytics.track("mybase_moveto_pub_suc");

        }

        @Override
        public void onError(int errorCode) {
            Logger.log(TAG, "move fail");
            if (loadingDialog != null) {
                loadingDialog.hide();
                loadingDialog = null;
            }
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
            Analytics.track("mybase_moveto_pub_fail");

        }
    };

    /**
     * For request 2003, result 769 switches the parent to the public tab. Any other result with a
     * "pos" extra rebinds that row: pos 4 calls notifyItemChanged(4). A missing extra reads as -1
     * and changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2003:
                if (resultCode == 769) {
                    if (mybaseFragment != null) {
                        mybaseFragment.showPublicBase();
                    }
                    break;
                }
                if (data != null) {
                    int pos = data.getIntExtra("pos", -1);
                    if (pos != -1) {
                        adapter.setPreviousBeans(allBases);
                        adapter.setBeans(privateBases);
                        adapter.notifyItemChanged(pos);
                    }
                }
                break;
        }
        Logger.log(TAG, "requestCode ==" + requestCode + ";resultCode == " + resultCode + ";data == " + data);
    }

    /**
     * Returns true when an open move panel was closed, so the caller can treat the back press as
     * handled.
     */
    public boolean onBackPressed() {
        return hideMoveLayouts();
    }

    /**
     * Scans the attached rows and hides the first visible move panel, then returns true at once.
     * If none is open, it rebinds the rows off-screen so cached holders drop stale panels. For
     * example, with first visible 3, last visible 7 and 12 items, it rebinds positions 0–2 and
     * then positions 8–11, since 12 - 1 - 7 = 4.
     */
    private boolean hideMoveLayouts() {
        boolean result = false;
        int recyclerChildCount = recyclerView.getChildCount();
        for (int i = 0; i < recyclerChildCount; i++) {
            // Every list row is expected to contain a move_layout view.
            if (recyclerView.getChildAt(i).findViewById(R.id.move_layout).getVisibility() == View.VISIBLE) {
                recyclerView.getChildAt(i).findViewById(R.id.move_layout).setVisibility(View.GONE);
                result = true;
                return result;
            }
        }
        int start = layoutManager.findFirstVisibleItemPosition();
        if (start > 0) {
            adapter.notifyItemRangeChanged(0, start);
        }
        int end = layoutManager.findLastVisibleItemPosition();
        if (end < adapter.getItemCount()) {
            adapter.notifyItemRangeChanged(end + 1, adapter.getItemCount() - 1 - end);
        }
        return result;
    }

    /**
     * Rebinds the adapter to the current privateBases without reloading, and applies the same
     * empty-list handling as a successful load.
     */
    public void update() {
        adapter.setBeans(privateBases);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (privateBases != null && privateBases.size() > 0) {
            firstLoad = false;
        } else {
            showStatusView();
            statusView.setIcon(R.drawable.icon_empty);
            // Safe to touch here because showStatusView has just made sure the stub is inflated.
            errorOptionLayout.setVisibility(View.GONE);
            statusView.setDescription(R.string.add_base);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A ViewStub can be inflated only once, so inflation is guarded by statusView being null. The
     * inflated views are then looked up from the swipe layout's parent.
     */
    private void showStatusView() {
        if (statusView == null) {
            networkErrorStub.inflate();
            View parent = (View) swipeRefreshLayout.getParent();
            statusView = (StatusView) parent.findViewById(R.id.status_view);
            errorOptionLayout = (RelativeLayout) parent.findViewById(R.id.error_option);
            errorOptionLayout.setOnClickListener(this);
        }
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping the error option retries only when the status doesn't show the add-base message.
     * Tapping the upload button opens the upload screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.error_option) {
            if (!statusView.getErrorDesc().equals(getString(R.string.add_base))) {
                initData();
            }
        } else if (v.getId() == R.id.upload_layout) {
            com.leo.privacyshare.sdk.Analytics.track("upl_toast_cli");
            startActivity(new Intent(getActivity(), com.leo.privacyshare.ui.activity.UploadActivity.class));
        }
    }

    @Override
    public void onChange() {
        // The upload manager may call this off the main thread, so all view work is posted to the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scaleAnimator == null) {
                    // Scales the button from 0 to 1 over 500 ms, and the update listener applies
                    // the value to both axes.
                    scaleAnimator = ValueAnimator.ofFloat(0, 1.0f);
                    scaleAnimator.setDuration(500);
                    scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float) animation.getAnimatedValue();
                            uploadLayout.setScaleX(value);
                            uploadLayout.setScaleY(value);
                        }
                    });
                }
                int size = com.leo.privacyshare.UploadManager.Instance.getUploads().size();
                if (size > 0) {
                    uploadLayout.setVisibility(View.VISIBLE);
                    uploadCountText.setText(String.format("%d", size));
                    updateUploadButton(com.leo.privacyshare.UploadManager.Instance.hasFailed());
                    scaleAnimator.start();
                    // Clears the hide-on-end listener left by an earlier shrink, so that a
                    // finished grow can't hide the button. Update listeners are kept, so scaling
                    // still works.
                    scaleAnimator.removeAllListeners();
                } else {
                    if (uploadLayout.getVisibility() == View.VISIBLE) {
                        // With no uploads left, a visible button shrinks back to 0 and is hidden
                        // only once the reverse animation ends.
                        scaleAnimator.reverse();
                        scaleAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                uploadLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Releases all six bus subscriptions so events stop reaching this fragment once it leaves the
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        unsubscribe(baseAddSubscription);
        unsubscribe(baseRefreshSubscription);
        unsubscribe(accountSubscription);
        unsubscribe(deleteSubscription);
        unsubscribe(updateSubscription);
        unsubscribe(lockSubscription);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        com.leo.privacyshare.UploadManager.Instance.removeListener(this);
    }

    /**
     * A failed upload gives a white plane icon, a red background and text color c1, and tracks an
     * analytics event on every call. Otherwise the button gets a blue icon, a white background and
     * c7. setBounds is needed because setCompoundDrawables draws at the drawable's own bounds.
     */
    private void updateUploadButton(boolean hasFail) {
        if (hasFail) {
            com.leo.privacyshare.sdk.Analytics.track("upl_toast_fail");
            Drawable drawable = getResources().getDrawable(R.drawable.icon_plane_white);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            uploadCountText.setCompoundDrawables(null, null, null, drawable);
            uploadLayout.setBackgroundResource(R.drawable.red_btn_selector);
            uploadCountText.setTextColor(getResources().getColor(R.color.c1));
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_plane_blue);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            uploadCountText.setCompoundDrawables(null, null, null, drawable);
            uploadLayout.setBackgroundResource(R.drawable.white_btn_selector);
            uploadCountText.setTextColor(getResources().getColor(R.color.c7));
        }
    }


    @Override
    public void firstItemAction() {

    }

    @Override
    public void secondItemAction() {
        // Opens the screen for entering a base code, with a custom transition.
        startActivity(new Intent(getActivity(), InputBaseCodeActivity.class));
        getActivity().overridePendingTransition(R.anim.activity_anim_in, R.anim.activity_anim_out);
    }

    @Override
    public void thirdItemAction() {

    }

    /**
     * While the menu is shown, scrolling is halted and the home screen is dimmed, and onDismiss
     * removes the dim.
     */
    @Override
    public void onDisplay() {
        recyclerView.stopScroll();
        homeActivity.setDimmed(true);
    }

    @Override
    public void onDismiss() {
        homeActivity.setDimmed(false);
    }

    /**
     * Acts only when a lock manager exists and reports locked. With no lock type set, it shows the
     * setup fragment and sets settingLock to true. Otherwise it shows the lock screen and sets
     * settingLock to false. Either way the child fragment replaces what lock_layout holds and the
     * overlay is made visible. The lock subscription later reads settingLock.
     */
    public void showLock() {
        if (lockManager != null && lockManager.isLocked()) {
            Analytics.track("mybase_pri_unlock");
            if (lockManager.getLockType() == LockManager.TYPE_NONE) {
                ((HomeActivity) getActivity()).settingLock = true;
                LockSettingFragment lockSettingFragment = new LockSettingFragment();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.lock_layout, lockSettingFragment);
                transaction.commit();
                lockLayout.setVisibility(View.VISIBLE);
            } else {
                ((HomeActivity) getActivity()).settingLock = false;
                LockScreenFragment lockScreenFragment = new LockScreenFragment();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.lock_layout, lockScreenFragment);
                transaction.commit();
                lockLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
