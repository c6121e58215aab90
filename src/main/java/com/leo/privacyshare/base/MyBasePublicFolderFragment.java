/*
 * Shows the user's public bases in a swipe-to-refresh list and a floating button that tracks
 * pending uploads. onCreate subscribes to five RxBus event types on the main thread. onViewCreated
 * builds the list and calls initData, which registers dataLoadListener with BaseCache; that
 * callback copies the public bases into publicBeans and gives the adapter both the earlier
 * snapshot and the new list, or shows a lazily inflated status view when the list is empty or
 * loading fails. Row actions either move a base to private through BaseCache.moveBase or open its
 * detail screen for a result. The adapter and views exist only after onViewCreated, so every
 * method that touches them relies on it having run.
 */
package com.leo.privacyshare.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.BaseMarker;
import com.leo.bus.model.ChannelMarker;
import com.leo.bus.model.KeyMarker;
import com.leo.bus.model.StringPair;
import com.leo.bus.model.ValueHolder;
import com.leo.privacyshare.ActionPanelListener;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.UploadManager;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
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
 * Handles its own view clicks and is the listener passed to UploadManager.addListener, whose
 * onChange drives the upload button.
 */
public class MyBasePublicFolderFragment extends Fragment implements View.OnClickListener,
        ActionPanelListener, AddFileMenu.AddFileMenuListener {

    private static final String TAG = MyBasePublicFolderFragment.class.getSimpleName();
    /**
     * Result code checked for request 2002 in onActivityResult; when it comes back, the whole list
     * is rebound.
     */
    public static final int RESULT_BASEITEM_DELETE = 2003;
    private ViewStub networkErrorStub;
    private SwipeRefreshLayout refreshLayout;
    private TextView uploadCountText;
    private View uploadLayout;
    private ImageView loadingImage;
    private Animation rotateAnimation;
    /**
     * Built lazily on the first onChange and reused, scaling the upload button between 0 and 1.
     */
    private ValueAnimator scaleAnimator;
    /**
     * Set when a move to private starts and read by moveResultListener; only one move is tracked,
     * so starting another before the result arrives overwrites it.
     */
    private MyBaseBean movingBean;
    private int movingPosition;
    private LinearLayoutManager layoutManager;
    private LoadingOverlay progressDialog;
    private Subscription baseAddSubscription;
    private Subscription baseRefreshSubscription;
    private Subscription baseLoginSubscription;
    private Subscription baseDeleteSubscription;
    private Subscription baseUpdateSubscription;
    /**
     * Snapshot taken from BaseCache in initData and passed to adapter.setPreviousBeans together
     * with the current list.
     */
    List<MyBaseBean> cachedBeans = new ArrayList<>();
    /**
     * The delete and rename handlers find an index in this list and then change BaseCache at that
     * same index, so both must hold the bases in the same order.
     */
    List<MyBaseBean> publicBeans = new ArrayList<>();
    /**
     * Null until showStatusView first inflates the stub, which is why callers check it before
     * hiding it.
     */
    private StatusView statusView = null;

    private HomeActivity homeActivity;
    private CustomRecyclerView recyclerView;
    ShareBaseAdapter adapter;

    private RelativeLayout errorOptionLayout = null;

    /**
     * Starts true so that an error before any non-empty load replaces the list with the status
     * view.
     */
    private boolean shouldShowStatus = true;
    boolean isShareRefresh = false;//是否由下拉刷新触发,用于统计结果
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a HomeActivity; any other activity makes this cast throw.
        homeActivity = (HomeActivity) getActivity();
        // Channel events do not reload here; they ask the host activity to refresh.
        baseAddSubscription = RxBus.getInstance().observe(ChannelMarker.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ChannelMarker>() {
                    @Override
                    public void call(ChannelMarker channelMarker) {
                        homeActivity.refresh();
                    }
                });
        // Key events rebind the publicBeans already held, without fetching.
        baseRefreshSubscription = RxBus.getInstance().observe(KeyMarker.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<KeyMarker>() {
                    @Override
                    public void call(KeyMarker keyMarker) {
                        update();
                    }
                });
        // Base events trigger a full reload through BaseCache.
        baseLoginSubscription = RxBus.getInstance().observe(BaseMarker.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseMarker>() {
                    @Override
                    public void call(BaseMarker baseMarker) {
                        initData();
                    }
                });
        //delete
        baseDeleteSubscription = RxBus.getInstance().observe(ValueHolder.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ValueHolder>() {
                    @Override
                    public void call(ValueHolder valueHolder) {
                        // Linear search by id that acts on the first match only; BaseCache removes
                        // the entry at that index before the adapter is told which row
                        // disappeared.
                        int baseSize = publicBeans.size();
                        for (int i = 0; i < baseSize; i++) {
                            if (publicBeans.get(i).getId().equals(valueHolder.getValue())) {
                                BaseCache.getInstance().removePublicBase(i);
                                adapter.setBeans(publicBeans);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                        // Called even when no listed base matched the id, so uploads for that base
                        // are handled regardless.
                        UploadManager.Instance.onBaseDeleted(valueHolder.getValue());
                    }
                });
        //更改base名字
        baseUpdateSubscription = RxBus.getInstance().observe(StringPair.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StringPair>() {
                    @Override
                    public void call(StringPair pair) {
                        // Both lists go to the adapter before the search; the rename is written
                        // through BaseCache and only the matching row is redrawn, and with no
                        // match no row is notified.
                        adapter.setPreviousBeans(cachedBeans);
                        adapter.setBeans(publicBeans);
                        int baseSize = publicBeans.size();
                        for (int i = 0; i < baseSize; i++) {
                            if (publicBeans.get(i).getId().equals(pair.getFirst())) {
                                BaseCache.getInstance().updatePublicName(i, pair.getSecond());
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.public_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutManager = new LinearLayoutManager(getActivity());

        loadingImage = (ImageView) view.findViewById(R.id.loading_img);
        uploadCountText = (TextView) view.findViewById(R.id.upload_count_tv);
        uploadLayout = view.findViewById(R.id.upload_layout);

        networkErrorStub = (ViewStub) view.findViewById(R.id.network_error_stub);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.content);
        //refresh layout
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple,
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.share_base_view);

        recyclerView.setLayoutManager(layoutManager);
        // Lets the RecyclerView skip re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);

        recyclerView.setItemViewCacheSize(8);//缓存池.
        // With no item animator, notifyItemChanged and notifyItemRemoved rebind rows in place,
        // without cross-fade or slide animations.
        recyclerView.setItemAnimator(null);
        // Both listeners are field initialisers, so they are already set when the adapter is built
        // here.
        adapter = new ShareBaseAdapter(detailListener, moveListener);
        recyclerView.setAdapter(adapter);
        uploadLayout.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks the load as user-triggered so the load callback reports refresh analytics;
                // the callback clears the flag on both success and error.
                isShareRefresh = true;
                initData();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                //只在空闲状态播放gif
                setGifsPlaying(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotate_animation);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        // A linear interpolator keeps the rotation at a constant speed instead of easing in and
        // out.
        rotateAnimation.setInterpolator(linearInterpolator);

        initData();
        // Sets the upload button's first state directly, without the scale animation used in
        // onChange.
        int count = UploadManager.Instance.getUploads().size();
        if (count > 0) {
            uploadLayout.setVisibility(View.VISIBLE);
            uploadCountText.setText(String.format("%d", count));
            updateUploadButton(UploadManager.Instance.hasFailed());
        } else {
            uploadLayout.setVisibility(View.GONE);
        }
        // Registered here and removed in onDestroy, so onChange can fire until the fragment is
        // destroyed.
        UploadManager.Instance.addListener(this);
    }

    /**
     * Walks the soft-referenced GIF cache. Entries that are null or already cleared are skipped,
     * and recycled drawables are left as they are.
     */
    private void setGifsPlaying(boolean play) {
        Map<String, SoftReference<GifDrawable>> gifs = adapter.getGifCache();
        for (String key : gifs.keySet()) {
            GifDrawable drawable;
            // Soft references can be cleared by the garbage collector under memory pressure, so
            // both the entry and its referent may be null.
            if (gifs.get(key) != null) {
                drawable = gifs.get(key).get();
            } else {
                drawable = null;
            }
            if (drawable != null && !drawable.isRecycled()) {
                if (play) {
                    drawable.start();
                    // Skips the stop call below, so each live drawable is either started or
                    // stopped.
                    continue;
                }
                drawable.stop();
            }
        }
    }

    public void initData() {
        // The loading indicator appears and any status view is hidden at once, before the
        // background work starts.
        loadingImage.setVisibility(View.VISIBLE);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }

        // The cached snapshot, then callback registration, happen on the executor. cachedBeans is
        // therefore replaced off the main thread, before results arrive through dataLoadListener.
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                cachedBeans = BaseCache.getInstance().getCachedBeans();
                BaseCache.getInstance().addDataCallback(dataLoadListener);
            }
        });

    }

    /**
     * Registered with BaseCache on every initData; both callbacks change views directly, so they
     * must be invoked on the main thread.
     */
    BaseCache.DataCallback dataLoadListener = new BaseCache.DataCallback() {
        @Override
        public void onSuccess(boolean ok) {
            if(isShareRefresh){
                Analytics.track("shr_refresh_suc");
            }
            isShareRefresh = false;
            loadingImage.setVisibility(View.GONE);
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }

            // Replaces the list with the one BaseCache now holds; the delete and rename handlers
            // search this reference.
            publicBeans = BaseCache.getInstance().getPublicBases();
            // Reports the size bucket at most once per day as judged by DateUtil.isSameDay: a load
            // at 09:00 is logged and stores the time, and a load at 15:00 on the same day skips
            // it.
            if (!DateUtil.isSameDay(new Date().getTime(), PrefsUtil.getLong("public_time"))) {
                Analytics.track("data_base_public", CountFormatter.format(publicBeans.size()));
                PrefsUtil.putLong("public_time", new Date().getTime());
            }

            // The adapter receives the pre-load snapshot and the new list before a full rebind.
            adapter.setPreviousBeans(cachedBeans);
            adapter.setBeans(publicBeans);
            adapter.notifyDataSetChanged();
            // An empty result shows the status view whose content depends on login: logged in
            // gives the add-base prompt with a refresh button, logged out gives a login prompt.
            // Its button runs onClick, which reloads or opens login to match.
            if (publicBeans == null || publicBeans.size() == 0) {
                showStatusView();
                if (AccountManager.getInstance().isLoggedIn()) {
                    statusView.setIcon(R.drawable.icon_empty);
                    statusView.setDescription(R.string.add_base);
                    statusView.setStatusBtnText(R.string.network_refersh);
                } else {
                    statusView.setIcon(R.drawable.icon_check);
                    statusView.setDescription(R.string.login_check_base);
                    statusView.setStatusBtnText(R.string.login_button);
                }

            } else {
                shouldShowStatus = false;
            }
            // Stops the swipe spinner whether or not the list was empty.
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onError(int errorCode) {
            if(isShareRefresh){
                Analytics.track("shr_refresh_fail");
            }else{
                Analytics.track("mybase_pub_fail");
            }
            isShareRefresh = false;
            loadingImage.setVisibility(View.GONE);
            if (errorCode == 0) {
                // shouldShowStatus becomes false once a load or update() sees a non-empty list.
                // Nothing in this class sets it back, so later errors no longer cover the list.
                if (shouldShowStatus) {
                    showStatusView();
                    statusView.setIcon(R.drawable.network_error);
                    statusView.setDescription(R.string.network_error);
                }
                // When bases are already listed, a toast reports the failure without replacing the
                // list.
                if (publicBeans != null && publicBeans.size() > 0) {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (shouldShowStatus) {
                    showStatusView();
                    statusView.setIcon(R.drawable.icon_empty);
                    statusView.setDescription(R.string.add_base);
                }
            }
            refreshLayout.setRefreshing(false);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code used by detailListener when opening a base's detail screen.
            case 2002:

                if (resultCode == RESULT_BASEITEM_DELETE) {
                    adapter.notifyDataSetChanged();//item delete
                }
                if (data != null) {
                    //name change
                    int position = data.getIntExtra("pos", -1);
                    if (position != -1) {
                        adapter.setPreviousBeans(cachedBeans);
                        adapter.setBeans(publicBeans);
                        adapter.notifyItemChanged(position);
                    }
                }

                break;
            default:
                // Other request codes, including the login request from a move, only reach the log
                // below.
                break;
        }
        Logger.log(TAG, "requestCode ==" + requestCode + ";resultCode == " + resultCode + ";data == " + data);
    }

    private ShareBaseHolder.ItemActionListener moveListener = new ShareBaseHolder.ItemActionListener() {
        @Override
        public void onViewAction(View view) {

        }

        @Override
        public void onPositionAction(final int position) {
            Logger.log(TAG, "move private");
            movingBean = publicBeans.get(position);
            //移动验证是否需要重新登录
            if (AccountManager.getInstance().isLoggedIn()) {
                Logger.log(TAG, "move to private :" + position);
                movingPosition = position;
                // The move runs with moveResultListener, which reads movingBean and movingPosition
                // when the result arrives.
                BaseCache.getInstance().moveBase(publicBeans.get(position).getId(), true, moveResultListener);
                progressDialog = new LoadingOverlay(getActivity());
                progressDialog.show();
            } else {
                Intent intent = new Intent(getActivity(), LoginSignupGuidActivity.class);
                // A logged-out user is sent to login for a result; the move is not retried
                // afterwards.
                startActivityForResult(intent, 10001);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
            //move
            Analytics.track("mybase_moveto_pri");
        }
    };

    private ShareBaseHolder.ItemActionListener detailListener = new ShareBaseHolder.ItemActionListener() {
        @Override
        public void onViewAction(View view) {
            //hide last move
            hideMoveLayouts();

            TextView textView = (TextView) view.findViewById(R.id.tv_move);
            textView.setText(R.string.move_to_private);
            view.findViewById(R.id.move_layout).setVisibility(View.VISIBLE);

        }

        @Override
        public void onPositionAction(int position) {
            try {
                Intent intent = new Intent(getActivity(), BaseDetailActivity.class);
                intent.putExtra("pos", position);
                intent.putExtra("isPrivate", false);
                if (publicBeans.size() >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("baseInfo", (Serializable) publicBeans.get(position));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2002);
                }
                hideMoveLayouts();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BaseCache.DataCallback moveResultListener = new BaseCache.DataCallback() {
        @Override
        public void onSuccess(boolean ok) {
            Logger.log(TAG, "move success");
            BaseCache.getInstance().addPrivateBase(movingBean);
            BaseCache.getInstance().removePublicBase(movingPosition);
            ((HomeActivity) getActivity()).refresh();

            // The overlay is hidden and the field cleared so that a later move creates a new one.
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog = null;
            }
            //move success
            Analytics.track("mybase_moveto_pri_suc");
        }

        @Override
        public void onError(int errorCode) {
            Logger.log(TAG, "move fail");
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog = null;
            }
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
            //move fail
            Analytics.track("mybase_moveto_pri_fail");
        }
    };

    /**
     * Returns true after hiding the first open move panel found among the attached rows and stops
     * there. Otherwise it returns false and notifies the rows outside the visible range so their
     * holders are rebound when they scroll into view.
     */
    private boolean hideMoveLayouts() {
        boolean ret = false;
        //hide move first
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View item = recyclerView.getChildAt(i);
            if (item.findViewById(R.id.move_layout).getVisibility() == View.VISIBLE) {
                item.findViewById(R.id.move_layout).setVisibility(View.GONE);
                ret = true;
                return ret;
            }
        }

        //刷新可见范围之外的item
        int firstPos = layoutManager.findFirstVisibleItemPosition();
        if (firstPos > 0) {
            adapter.notifyItemRangeChanged(0, firstPos);
        }
        int lastPos = layoutManager.findLastVisibleItemPosition();
        if (lastPos < adapter.getItemCount()) {
            adapter.notifyItemRangeChanged(lastPos + 1, adapter.getItemCount() - 1 - lastPos);
        }

        return ret;
    }

    /**
     * Returns true only when an open move panel was closed here.
     */
    public boolean onBackPressed() {
        return hideMoveLayouts();
    }

    /**
     * Rebinds the current list without fetching; an empty list shows the add-base state, and a
     * non-empty one stops later errors from covering it.
     */
    public void update() {
        adapter.setBeans(publicBeans);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (publicBeans == null || publicBeans.size() == 0) {
            showStatusView();
            statusView.setIcon(R.drawable.icon_empty);
            statusView.setDescription(R.string.add_base);
        } else {
            shouldShowStatus = false;
        }

        adapter.notifyDataSetChanged();
    }

    private void showStatusView() {
        // A ViewStub can be inflated only once, so it is inflated only while statusView is still
        // null. The inflated views replace the stub, so they are looked up from the refresh
        // layout's parent.
        if (statusView == null) {
            networkErrorStub.inflate();
            View parent = (View) refreshLayout.getParent();
            statusView = (StatusView) parent.findViewById(R.id.status_view);
            errorOptionLayout = (RelativeLayout) parent.findViewById(R.id.error_option);
            errorOptionLayout.setOnClickListener(this);
        }
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // add_layout does nothing here; error_option reloads or opens login depending on login
        // state; upload_layout opens the upload screen.
        if (view.getId() == R.id.add_layout) {

        } else if (view.getId() == R.id.error_option) {
            if (AccountManager.getInstance().isLoggedIn()) {
                initData();
            } else {
                startActivity(new Intent(getActivity(), LoginSignupGuidActivity.class));
            }
        } else if (view.getId() == R.id.upload_layout) {
            Analytics.track("upl_toast_cli");
            startActivity(new Intent(getActivity(), UploadActivity.class));
        }
    }

    @Override
    public void firstItemAction() {

    }

    @Override
    public void secondItemAction() {
        // Opens the screen for entering a base code, with a custom transition.
        Intent intent = new Intent(getActivity(), InputBaseCodeActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_anim_in, R.anim.activity_anim_out);
    }

    @Override
    public void thirdItemAction() {

    }

    @Override
    public void onDisplay() {
        recyclerView.stopScroll();
        homeActivity.setDimmed(true);
    }

    @Override
    public void onDismiss() {
        homeActivity.setDimmed(false);
    }

    @Override
    public void onDetach() {
        // Drops all five bus subscriptions made in onCreate, so events no longer reach this
        // fragment after detach.
        super.onDetach();
        unsubscribe(baseAddSubscription);
        unsubscribe(baseRefreshSubscription);
        unsubscribe(baseLoginSubscription);
        unsubscribe(baseDeleteSubscription);
        unsubscribe(baseUpdateSubscription);
    }

    /**
     * Skips subscriptions that are null or already unsubscribed.
     */
    private static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onChange() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scaleAnimator == null) {
                    scaleAnimator = ValueAnimator.ofFloat(0f, 1f);
                    scaleAnimator.setDuration(500);
                    scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float currentValue = (float) valueAnimator.getAnimatedValue();
                            uploadLayout.setScaleX(currentValue);
                            uploadLayout.setScaleY(currentValue);
                        }
                    });
                }

                // With 3 uploads the text shows "3" and the button grows from 0 to 1.
                // removeAllListeners drops hide listeners left by earlier shrinks but keeps the
                // update listener that does the scaling.
                int count = UploadManager.Instance.getUploads().size();
                if (count > 0) {
                    uploadLayout.setVisibility(View.VISIBLE);
                    uploadCountText.setText(String.format("%d", count));
                    updateUploadButton(UploadManager.Instance.hasFailed());
                    scaleAnimator.start();
                    scaleAnimator.removeAllListeners();
                } else {
                    if (uploadLayout.getVisibility() == View.VISIBLE) {
                        // The button shrinks back to 0 and is set GONE when the animation ends;
                        // each shrink adds a new listener until the next grow clears them.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the addListener call in onViewCreated.
        UploadManager.Instance.removeListener(this);
    }

    /**
     * A failed upload gives a red button with a white plane and text colour c1, and logs analytics
     * on each call; otherwise the button is white with a blue plane and text colour c7.
     */
    private void updateUploadButton(boolean uploadFail) {
        if (uploadFail) {
            //fail
            Analytics.track("upl_toast_fail");

            Drawable planeIcon = getResources().getDrawable(R.drawable.icon_plane_white);
            // setCompoundDrawables uses the drawable's current bounds, so they are set to its
            // intrinsic size here; the icon is placed below the text.
            planeIcon.setBounds(0, 0, planeIcon.getIntrinsicWidth(), planeIcon.getIntrinsicHeight());
            uploadCountText.setCompoundDrawables(null, null, null, planeIcon);
            uploadLayout.setBackgroundResource(R.drawable.red_btn_selector);
            uploadCountText.setTextColor(getResources().getColor(R.color.c1));
        } else {
            Drawable planeIcon = getResources().getDrawable(R.drawable.icon_plane_blue);
            planeIcon.setBounds(0, 0, planeIcon.getIntrinsicWidth(), planeIcon.getIntrinsicHeight());
            uploadCountText.setCompoundDrawables(null, null, null, planeIcon);
            uploadLayout.setBackgroundResource(R.drawable.white_btn_selector);
            uploadCountText.setTextColor(getResources().getColor(R.color.c7));
        }
    }
}
