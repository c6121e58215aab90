/*
 * Shows one member's profile header and the list of bases they hold, loaded through BaseCache for
 * the member passed in the launching intent. onCreate wires the views, the list adapter and a
 * scroll listener that shrinks the member name into the title bar, then calls loadData. The result
 * arrives in loadListener, which either fills the adapter and the bases list or shows a shared
 * empty/error view that reloads when tapped. A bus subscription drops a base whose id is posted,
 * and item clicks open a public base or, after an age prompt, a code-request chat.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.leo.imageloader.ImageLoader;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.ValueHolder;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.ItemClickListener;
import com.leo.privacyshare.widget.dialog.TipDialog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Serves as the click listener for the back button and error view, the header's send-message
 * callback and the list's item listener, so every user action on this screen is routed to a method
 * of this class.
 */
public class MembersAccountActivity extends Activity implements View.OnClickListener, MembersHeaderHolder.OnSendMessageListener, ItemClickListener {

    private static final String TAG = com.leo.privacyshare.base.MembersAccountActivity.class.getSimpleName();

    /**
     * Kept so onDestroy can release the bus subscription made at the end of onCreate.
     */
    private Subscription subscription;
    /**
     * Comes from the "isadmin" intent extra (false when absent) and is only forwarded to
     * MessageActivity.
     */
    private boolean isAdmin = false;

    /**
     * Both this and baseName are overwritten by getStringExtra in onCreate, which yields null when
     * the extra is missing. They are read only by onSendMessage; startAskCodeChat uses the clicked
     * bean's id and name instead.
     */
    private String baseId = "";
    private String baseName = "";

    /**
     * base details
     */
    private List<MyBaseBean> bases = new ArrayList<>();

    CustomRecyclerView baseItemList;

    LinearLayout backButton;

    ImageView genderIcon;
    TextView nameText;
    private RelativeLayout titleLayout;

    /**
     * loading view
     */
    private View loadingView;
    private RelativeLayout rootView;

    private Animation rotateAnimation;

    private TextView errorDesc;
    private RelativeLayout networkErrorView;
    private ImageView errorIcon;

    /**
     * Starts as the intent's "bean" and may be replaced by the member returned from the load. Its
     * uid keys the load, and its name, uid and avatar fill the chat intents.
     */
    private BaseMemberBean baseMember;

    MyBaseAdapter adapter;

    /**
     * Translation from the name's laid-out position to its collapsed spot beside the back button.
     * Recomputed on each scroll event while row 0 is visible; once row 0 leaves the screen, the
     * last computed values are reused (0 until the first computation).
     */
    int titleOffsetX = 0;
    int titleOffsetY = 0;

    /**
     * Its height is subtracted from the first row's height to give the distance over which the
     * title collapses.
     */
    View titleBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members_accout);

        titleBackground = findViewById(R.id.small_title_background);
        baseItemList = (CustomRecyclerView) findViewById(R.id.base_item_list);
        networkErrorView = (RelativeLayout) findViewById(R.id.network_error);
        networkErrorView.setOnClickListener(this);
        errorIcon = (ImageView) findViewById(R.id.error_icon);
        errorDesc = (TextView) findViewById(R.id.error_desc);

        nameText = (TextView) findViewById(R.id.accout_name);
        genderIcon = (ImageView) findViewById(R.id.gender_icon);
        backButton = (LinearLayout) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        rootView = (RelativeLayout) findViewById(R.id.root_view);

        // Every extra is optional at the intent level. Without a "bean" there is no member to
        // show or load, so the screen closes.
        baseMember = (BaseMemberBean) getIntent().getSerializableExtra("bean");
        baseId = getIntent().getStringExtra("base_id");
        baseName = getIntent().getStringExtra("basename");
        isAdmin = getIntent().getBooleanExtra("isadmin", false);
        if (baseMember == null) {
            finish();
            return;
        }
        nameText.setText(baseMember.name);

        // A gender of 0 selects the female icon; any other value shows the male icon.
        if (baseMember.gender == 0) {
            genderIcon.setImageResource(R.drawable.female_icon);
        } else {
            genderIcon.setImageResource(R.drawable.male_icon);
        }

        adapter = new MyBaseAdapter(this);
        baseItemList.setLayoutManager(new LinearLayoutManager(this));
        // The member is handed to the adapter before the list is attached, so the first binding
        // already has it; loadListener sets it again after loading.
        adapter.setMemberBean(baseMember);
        baseItemList.setAdapter(adapter);
        baseItemList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast relies on the LinearLayoutManager set on this list a few lines above.
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // The title is animated only while row 0, whose height defines the collapse range,
                // is on screen. Otherwise the else branch pins the fully collapsed state.
                if (firstVisibleItem == 0) {
                    View firstVisibleItemView = baseItemList.getChildAt(0);
                    int top = firstVisibleItemView.getTop();
                    int height = firstVisibleItemView.getHeight();

                    // Example: a 600 px first row under a 150 px title background gives a 450 px
                    // range over which the name moves from its place to the title bar.
                    int scrollRange = height - titleBackground.getHeight();
                    //测量title位置
                    int locationY = nameText.getTop();
                    int locationX = nameText.getLeft();
                    // Centres the name, shrunk to 0.8 of its height, inside the back button's
                    // height. Example: a 100 px button and a 50 px name give (100 - 40) / 2 = 30,
                    // from which the name's top is then subtracted.
                    titleOffsetY = (int) ((backButton.getHeight() - nameText.getHeight() * 0.8f) / 2);
                    titleOffsetX = backButton.getRight();
                    //初始化位置,设置轴
                    nameText.setPivotX(0);
                    nameText.setPivotY(0);
                    titleOffsetX -= locationX;
                    titleOffsetY -= locationY;

                    // Inside the range, progress is -top / scrollRange. Example: top -225 with a
                    // 450 px range gives scale 0.5, half the offset, a text scale of 1 - 0.5 * 0.2
                    // = 0.9 and a gender icon alpha of 0.5.
                    if (top <= 0 && (-top) <= scrollRange) {
                        //移动部分
                        float scale = ((float) (-top)) / scrollRange;
                        float xOffset = scale * titleOffsetX;
                        float yOffset = scale * titleOffsetY;
                        nameText.setTranslationX(xOffset);
                        nameText.setTranslationY(yOffset);
                        //缩放部分
                        float totalScale = 1 - 0.8f;
                        float scaleOffset = scale * totalScale;
                        nameText.setScaleX(1-scaleOffset);
                        nameText.setScaleY(1-scaleOffset);

                        //genderIcon
                        genderIcon.setTranslationX(xOffset);
                        genderIcon.setTranslationY(yOffset);
                        genderIcon.setAlpha(1-scale);


                    } else {
                        nameText.setTranslationX(titleOffsetX);
                        nameText.setTranslationY(titleOffsetY);
                        nameText.setScaleX(0.8f);
                        nameText.setScaleY(0.8f);

                        //genderIcon
                        genderIcon.setTranslationX(titleOffsetX);
                        genderIcon.setTranslationY(titleOffsetY);
                        genderIcon.setAlpha(0);
                    }
                } else {
                    nameText.setTranslationX(titleOffsetX);
                    nameText.setTranslationY(titleOffsetY);
                    nameText.setScaleX(0.8f);
                    nameText.setScaleY(0.8f);

                    //genderIcon
                    genderIcon.setTranslationX(titleOffsetX);
                    genderIcon.setTranslationY(titleOffsetY);
                    genderIcon.setAlpha(0);
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The image loader is paused and every cached GIF is stopped while the list moves,
                // then both are resumed once scrolling goes idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //加载图片
                    ImageLoader.getInstance().resume();
                    //加载GIF图片
                    Map<String, SoftReference<GifDrawable>> gifMap = adapter.getGifCache();
                    for (String key : gifMap.keySet()) {
                        GifDrawable gifDrawable = null;
                        // Entries are soft references, so the referent may already be cleared;
                        // cleared and recycled drawables are skipped.
                        if (gifMap.get(key) != null) {
                            gifDrawable = gifMap.get(key).get();
                        }
                        if (gifDrawable != null && !gifDrawable.isRecycled())
                            gifDrawable.start();
                    }
                } else { //暂停图片加载
                    ImageLoader.getInstance().pause();
                    Map<String, SoftReference<GifDrawable>> gifMap = adapter.getGifCache();
                    for (String key : gifMap.keySet()) {
                        GifDrawable gifDrawable = null;
                        if (gifMap.get(key) != null) {
                            gifDrawable = gifMap.get(key).get();
                        }
                        if (gifDrawable != null && !gifDrawable.isRecycled())
                            gifDrawable.stop();
                    }
                }
            }
        });

        rotateAnimation = AnimationUtils.loadAnimation(this,
                R.anim.clockwise_rotate_animation);
        // A linear interpolator keeps the rotation at constant speed instead of the default
        // ease-in/ease-out.
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        loadData();
        Analytics.track("other_shw");

        // Bus events are delivered on the main thread, so bases and the adapter are changed on the
        // UI thread. The first base whose id equals the posted value is removed. The break is
        // needed because continuing the for-each loop after a removal would throw
        // ConcurrentModificationException. The adapter is reset and redrawn even when no id
        // matched.
        subscription = RxBus.getInstance().observe(ValueHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        ValueHolder holder = (ValueHolder) o;

                        for (MyBaseBean base : bases) {
                            Logger.log(TAG, "event3 = " + base.getId());
                            if (base.getId().equals(holder.getValue())) {
                                bases.remove(base);
                                Logger.log(TAG, "event2 = " + holder.getValue());
                                break;
                            }
                        }
                        adapter.setBeans(bases);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bus subscription so no later event touches this activity's list or adapter
        // after it is destroyed.
        RxBus.unsubscribeAll(subscription);
    }

    /**
     * Receives the result of BaseCache.loadUserBases started in loadData. Both paths first detach
     * the loading view, but only when it is still attached to rootView, so a second callback does
     * no harm.
     */
    private BaseCache.UserBasesCallback loadListener = new BaseCache.UserBasesCallback() {
        @Override
        public void onSuccess(BaseMemberBean member, List<MyBaseBean> result) {
            Logger.log(TAG, "loadSuccess baseMemberBean == " + member + ";list == " + result);
            //关闭加载框
            if (loadingView != null && loadingView.getParent() == rootView) {
                rootView.removeView(loadingView);
            }

            // The member from the server replaces the one from the intent unless it is null;
            // then the member and the name text keep their old values.
            if (member != null) {
                baseMember = member;
                nameText.setText(baseMember.name);
            }
            adapter.setMemberBean(baseMember);
            // An empty result leaves bases and the adapter's list as they were and reuses the
            // network error view with the empty icon. Because that view has a click listener,
            // tapping it reloads.
            if (result.size() > 0) {
                adapter.setBeans(result);
                bases = result;
            } else {
                Analytics.track("other_no");
                networkErrorView.setVisibility(View.VISIBLE);
                errorIcon.setImageResource(R.drawable.icon_empty);
                errorDesc.setText(R.string.no_base);
            }
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onFailed() {

            if (loadingView != null && loadingView.getParent() == rootView) {
                rootView.removeView(loadingView);
            }
            adapter.notifyDataSetChanged();
            networkErrorView.setVisibility(View.VISIBLE);
            errorIcon.setImageResource(R.drawable.network_error);
            errorDesc.setText(R.string.network_error);
        }
    };

    /**
     * On the first call, page_loading is inflated and attached to rootView, and the inflate call
     * returns rootView, from which loading_layout is looked up. Later calls re-attach that same
     * view only if a callback removed it. The error view is hidden before the request for the
     * member's bases is sent.
     */
    private void loadData() {
        if (loadingView == null) {
            View layout = LayoutInflater.from(this).inflate(R.layout.page_loading, rootView, true);
            loadingView = layout.findViewById(R.id.loading_layout);
        } else {
            if (loadingView.getParent() == null) {
                rootView.addView(loadingView);
            }
        }
        networkErrorView.setVisibility(View.GONE);
        BaseCache.getInstance().loadUserBases(baseMember.uid, loadListener);
    }

    @Override
    public void onItemClick(int position) {
        Logger.log(TAG, "onItemClick position == " + position);
        if (bases.size() >= position) {
            final MyBaseBean bean = bases.get(position - 1);
            // A public base opens BaseDetailActivity with the bean as the serializable "baseInfo"
            // extra; any exception while starting it is only printed.
            if (bean.isAuthPublic()) {
                try {
                    Intent intent = new Intent(MembersAccountActivity.this, BaseDetailActivity.class);
                    if (bases.size() >= 0) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("baseInfo", bean);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        Analytics.track("other_base_cli");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A private base first shows an age prompt that cannot be closed with the back key
                // but can be closed by touching outside. Button type 1 starts the code-request
                // chat for this bean; any other type is only tracked.
                Analytics.track("other_pri_cli");
                final TipDialog dialog = new TipDialog(this);
                dialog.setListener(new TipDialog.ClickCallback() {
                    @Override
                    public void onButtonClick(int type) {
                        dialog.dismiss();
                        if (type == 1) {
                            startAskCodeChat(bean);
                            Analytics.track("other_pri_18yes");
                        } else {
                            Analytics.track("other_pri_18no");
                        }
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.setBackKeyEnabled(false);
                dialog.setMainText(getString(R.string.age_threshold));
                dialog.setRightButtonText(getString(R.string.yes));
                dialog.setLeftButtonText(getString(R.string.no));
                dialog.show();
            }
        }
    }

    @Override
    public void onItemLongClick(int position, View view) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            finish();
        } else if (view.getId() == R.id.network_error) {
            loadData();
        }
    }

    @Override
    public final void onSendMessage() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            Intent loginLogoutIntent = new Intent(MembersAccountActivity.this, LoginSignupGuidActivity.class);
            startActivity(loginLogoutIntent);
            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        } else {
            Intent messageIntent = new Intent(MembersAccountActivity.this, MessageActivity.class);
            messageIntent.putExtra("extra_uid", baseMember.uid);
            messageIntent.putExtra("extra_nickname", baseMember.name);
            messageIntent.putExtra("extra_avatar", baseMember.avatar);
            messageIntent.putExtra("extra_base_id", baseId);
            messageIntent.putExtra("extra_base_name", baseName);
            messageIntent.putExtra("extra_is_admin", isAdmin);
            messageIntent.putExtra("extra_from", 2);
            startActivity(messageIntent);
        }
    }


    /**
     * Same login check and chat launch as onSendMessage, but it marks the chat as a code request
     * and uses the clicked base's id and name instead of the intent's.
     */
    public final void startAskCodeChat(MyBaseBean bean) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            Intent loginLogoutIntent = new Intent(this, LoginSignupGuidActivity.class);
            startActivity(loginLogoutIntent);
            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        } else {
            Intent messageIntent = new Intent(this, MessageActivity.class);
            messageIntent.putExtra("extra_is_askcode", true);
            messageIntent.putExtra("extra_uid", baseMember.uid);
            messageIntent.putExtra("extra_nickname", baseMember.name);
            messageIntent.putExtra("extra_avatar", baseMember.avatar);
            messageIntent.putExtra("extra_base_id", bean.getId());
            messageIntent.putExtra("extra_base_name", bean.getShareBaseName());
            messageIntent.putExtra("extra_is_admin", isAdmin);
            messageIntent.putExtra("extra_from", 2);
            startActivity(messageIntent);
        }
    }

}
