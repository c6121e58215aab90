/*
 * Shows one shared base: a header with its name, description, visit count and share text, above a
 * two-page pager of the base's items and members under sliding tabs with pull-to-refresh. onCreate
 * resolves the base bean from the launching intent or from BaseCache, builds both page fragments,
 * wires the pager and tabs, and subscribes to RxBus events that update or close the screen. The
 * bean is the shared state: bus events, applyBaseInfo, applyBaseInfoPartial and decrementFileCount
 * write into it, and the title views and tab titles are rebuilt from it. A share through the
 * Facebook dialog or the WhatsApp send intent that comes back successful is recorded through
 * recordShare. Private bases get a lock check on every resume, and a logged-in user whose role on
 * the base is neither 1 nor 2 leaves through a join dialog.
 */
package com.leo.privacyshare.basedetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.BeanHolder;
import com.leo.bus.model.ValueHolder;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.manager.share.ShareRecorder;
import com.leo.privacyshare.parallaxviewpager.ParallaxPagerAdapter;
import com.leo.privacyshare.parallaxviewpager.ParallaxScrollListener;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.widget.dialog.JoinDialog;

public class BaseDetailActivity extends FragmentActivity
        implements View.OnClickListener,
        ParallaxScrollListener {

    /**
     * Receives activity results from onActivityResult and passes them to the Facebook SDK, which
     * is how facebookCallback learns how the share dialog ended; dropping that forwarding would
     * silence the callback.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    private SwipeRefreshLayout refreshLayout;
    private StickyScrollTabsLayout stickyTabsLayout;

    private TextView bigNameView;
    private TextView titleView;
    TextView descView;
    private TextView browsesView;
    private TextView shareDescView;

    private View facebookButton;
    private View whatsappButton;

    private SlidingTabLayout tabLayout;
    protected ViewPager pager;
    protected ParallaxPagerAdapter adapter;

    /**
     * Header height in pixels, computed once in onCreate from dimension resources.
     */
    protected int headerHeight;
    protected int minHeaderHeight;

    /**
     * Number of pager pages; also used as the offscreen page limit, so both fragments stay alive
     * while the other page is shown.
     */
    protected int pageLimit;
    protected int currentTab;

    private View backButton;
    private TextView nameView;
    private View optionButton;

    private View grayHead;
    private View stickyHead;

    /**
     * The base on screen; assigned only in onCreate and afterwards changed in place through its
     * setters, so the fragments and every view keep sharing one instance.
     */
    MyBaseBean baseBean;
    /**
     * Index of the base in the BaseCache public or private list, or -1 when the intent carried the
     * base (or just its id) directly.
     */
    private int position;

    BaseItemListFragment itemsFragment;
    MemberListFragment membersFragment;
    /**
     * Taken from the "is_create" extra and passed on to the items fragment.
     */
    private boolean created = false;

    /**
     * Built on the first showExitDialog call and reused on later calls.
     */
    private JoinDialog exitDialog;

    private Subscription deleteSubscription;
    private Subscription profileSubscription;

    /**
     * From the "isPrivate" extra; selects the private cache list in onCreate and turns on the lock
     * check in onResume.
     */
    private boolean isPrivate = false;

    /**
     * Read by getPageTitle to choose which tab gets the emphasized style; getPageTitle sets it
     * back to false after building the members tab title.
     */
    boolean titleHighlighted = false;

    private FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result shareResult) {
            // Only a non-null result counts as a share; it is recorded, and as everywhere in this
            // class analytics events are skipped for graph-movie bases.
            if (shareResult != null) {
                recordShare();
                if (!baseBean.isGraphMovie()) {
                    Analytics.track("base_share_fb_suc");
                }
            }
        }

        @Override
        public void onCancel() {
            // A cancelled dialog is tracked as a failed share for analytics; nothing is recorded.
            if (!baseBean.isGraphMovie()) {
                Analytics.track("base_share_fb_fail");
            }
        }

        @Override
        public void onError(FacebookException error) {

        }
    };
    private boolean initialized = false;
    /**
     * Wall-clock milliseconds of the latest onResume.
     */
    private long resumeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_detail);
        Analytics.track("base_show");
        final int tabHeight =
                getResources().getDimensionPixelSize(R.dimen.tab_height);
        int titleHeight = getResources().getDimensionPixelSize(R.dimen.title_height);
        minHeaderHeight =
                getResources().getDimensionPixelSize(R.dimen.min_header_height);
        currentTab = 0;
        // Worked example: with a tab height of 48, a title height of 200 and a minimum header of
        // 56 pixels, headerHeight = 48 + 200 - 56 = 192.
        headerHeight = tabHeight + titleHeight - minHeaderHeight;
        pageLimit = 2;

        Intent intent = getIntent();
        created = intent.getBooleanExtra("is_create", false);
        position = intent.getIntExtra("pos", -1);
        isPrivate = intent.getBooleanExtra("isPrivate", false);

        // Without a list position the base comes from the serialized "baseInfo" extra, or else a
        // fresh bean holding only the "baseId" extra; getExtras() is dereferenced, so the intent
        // must carry extras.
        if (-1 == position) {
            Object value = intent.getExtras().get("baseInfo");
            if (value != null) {
                baseBean = (MyBaseBean) value;
            } else {
                baseBean = new MyBaseBean();
                String baseId = intent.getStringExtra("baseId");
                baseBean.setId(baseId);
            }
        } else {
            // With a position the bean is read from the cached list at that index, and the
            // "baseInfo" extra is used only when that list is empty, so a non-empty list must
            // contain the index.
            if (!isPrivate) { // public
                if (BaseCache.getInstance().getPublicBases().size() > 0) {
                    baseBean = BaseCache.getInstance().getPublicBases().get(position);
                } else {
                    baseBean = (MyBaseBean) intent.getExtras().get("baseInfo");
                }
            } else { // private
                if (BaseCache.getInstance().getPrivateBases().size() > 0) {
                    baseBean = BaseCache.getInstance().getPrivateBases().get(position);
                } else {
                    baseBean = (MyBaseBean) intent.getExtras().get("baseInfo");
                }
            }

            // Presets a cancelled result carrying the position, so the caller gets the index back
            // however the screen closes; the lock path in onActivityResult replaces it with result
            // 769.
            setResult(RESULT_CANCELED, new Intent().putExtra("pos", position));
        }
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        stickyTabsLayout = (StickyScrollTabsLayout) findViewById(R.id.sticky_scroll_tabs);
        // The sticky layout gets the refresh layout here and both title views below.
        stickyTabsLayout.setSwipeRefreshLayout(refreshLayout);

        bigNameView = (TextView)findViewById(R.id.base_name_big);
        bigNameView.setText(baseBean.getShareBaseName());
        stickyTabsLayout.setBaseTitleTextView(bigNameView);
        titleView = (TextView)findViewById(R.id.base_title);
        titleView.setText(baseBean.getShareBaseName());
        descView = (TextView)findViewById(R.id.base_desc);
        descView.setText(baseBean.getDescription());
        browsesView = (TextView)findViewById(R.id.browses_count);
        updateBrowsesCount();

        shareDescView = (TextView)findViewById(R.id.share_desc);
        facebookButton = findViewById(R.id.share_facebook_button);
        facebookButton.setOnClickListener(this);
        whatsappButton = findViewById(R.id.share_whatsapp_button);
        // The WhatsApp button is clickable and shown only when that package is installed;
        // otherwise it takes no space.
        if (AppUtil.isPackageInstalled(this, "com.whatsapp")) {
            whatsappButton.setOnClickListener(this);
            whatsappButton.setVisibility(View.VISIBLE);
        } else {
            whatsappButton.setVisibility(View.GONE);
        }
        tabLayout = (SlidingTabLayout)findViewById(R.id.id_sticky_scroll_tabs_tabs);

        pager = (ViewPager)findViewById(R.id.id_sticky_scroll_tabs_content);
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        nameView = (TextView)findViewById(R.id.base_name);
        nameView.setText(baseBean.getShareBaseName());
        stickyTabsLayout.setNavigationBaseTitleTextView(nameView);
        optionButton = findViewById(R.id.option_button);
        optionButton.setOnClickListener(this);
        grayHead = findViewById(R.id.gray_head);
        stickyHead = findViewById(R.id.id_sticky_scroll_tabs_head);
        // The callback manager must exist before the share dialog registers facebookCallback with
        // it.
        callbackManager = new CallbackManagerImpl();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, facebookCallback);
        // Pull-to-refresh reloads both pages; the fragments are assigned a few lines below, which
        // works because this only runs on a later swipe.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                itemsFragment.loadData(true);
                membersFragment.loadData(true);
            }
        });
        // Page 0 lists items and page 1 lists members; the third argument is true when the base
        // came from a cached list position.
        itemsFragment = BaseItemListFragment.newInstance(0, baseBean, -1 != position, created, isPrivate);
        itemsFragment.setSwipeRefreshLayout(refreshLayout);
        membersFragment = MemberListFragment.newInstance(1, baseBean);
        membersFragment.setSwipeRefreshLayout(refreshLayout);

        // Keeps an adapter that is already set and only creates the PageAdapter when none exists.
        if (adapter == null) {
            adapter = new PageAdapter(getSupportFragmentManager(), pageLimit);
        }
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(pageLimit);
        // The page-change listener keeps refreshLayout's tag pointing at the selected page's list.
        tabLayout.setOnPageChangeListener(new BaseDetailActivity.BasePageChangeListener(pager, adapter));

        // Rebuilds a tab's label from the bean's file or member count whenever its highlight
        // changes: highlighted, the text before the first space gets font f3 in color c8 and the
        // rest font f5 in c13; otherwise the whole label is font f5 in the unchecked color.
        tabLayout.setOnPageTitleChangedListener(new SlidingTabLayout.OnPageTitleChangedListener() {
            @Override
            public void onPageTitleChanged(View view, boolean highlight, int position) {
                if (highlight) {
                    String hintText;
                    if (position == 0) {
                        hintText = getString(R.string.contents_tab,
                                CountFormatter.format(baseBean.getShareBaseFileCount()));
                    } else {
                        hintText = getString(R.string.members_tab,
                                CountFormatter.format(baseBean.getShareBaseUserCount()));
                    }
                    if (view instanceof TextView) {
                        // The formatted tab string must contain a space: indexOf returns -1
                        // otherwise, and setSpan rejects a negative end.
                        int sep = hintText.indexOf(" ");
                        SpannableString spannableString = new SpannableString(hintText);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f3)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c8)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f5)), sep,
                                hintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c13)), sep,
                                hintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView)view).setText(spannableString);
                    }
                } else {
                    String hintText;
                    if (position == 0) {
                        hintText = getString(R.string.contents_tab,
                                CountFormatter.format(baseBean.getShareBaseFileCount()));
                    } else {
                        hintText = getString(R.string.members_tab,
                                CountFormatter.format(baseBean.getShareBaseUserCount()));
                    }
                    if (view instanceof TextView) {
                        int sep = hintText.indexOf(" ");
                        SpannableString spannableString = new SpannableString(hintText);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f5)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.unchecked)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f5)), sep,
                                hintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.unchecked)), sep,
                                hintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView)view).setText(spannableString);
                    }
                }

            }
        });


        tabLayout.setViewPager(pager);

        // Copies counts, description, thumbnail, name and public flag from each posted BeanHolder
        // into the shared bean, then refreshes the description and the three title views; delivery
        // is switched to the main thread so the views can be touched.
        profileSubscription = RxBus.getInstance().observe(BeanHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BeanHolder>() {
                    @Override
                    public void call(BeanHolder holder) {
                        MyBaseBean holderBean = holder.bean;
                        baseBean.setVisitors(holderBean.getVisitors());
                        baseBean.setShareBaseFileCount(holderBean.getShareBaseFileCount());
                        baseBean.setShareBaseUserCount(holderBean.getShareBaseUserCount());
                        baseBean.setDescription(holderBean.getDescription());
                        baseBean.setThumb(holderBean.getThumb());
                        baseBean.setShareBaseName(holderBean.getShareBaseName());
                        baseBean.setAuthPublic(holderBean.isAuthPublic());
                        descView.setText(holderBean.getDescription());
                        updateTitles();
                    }
                });
        // Closes the screen when a ValueHolder whose value equals this base's id is posted on the
        // bus.
        deleteSubscription = RxBus.getInstance().observe(ValueHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ValueHolder>() {
                    @Override
                    public void call(ValueHolder holder) {
                        if (holder.getValue().equals(baseBean.getId())) {
                            finish();
                        }
                    }
                });
    }

    public final void shareWhatsApp(String info) {
        // Marks the next lock to be skipped before leaving for the share chooser, since onResume
        // runs a lock check for private bases when the user comes back.
        LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        lockManager.skipNextLock();
        Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        whatsappIntent.setPackage("com.whatsapp");

        whatsappIntent.putExtra(android.content.Intent.EXTRA_TEXT, info);
        // Request code 10001 is what onActivityResult treats as a finished WhatsApp share when the
        // result is RESULT_OK.
        startActivityForResult(Intent.createChooser(whatsappIntent, "Share with"), 10001);
    }

    public final void refreshMembers() {
        // Forces a full reload of the members page, the same call pull-to-refresh makes.
        membersFragment.loadData(true);
    }

    private void updateBrowsesCount() {
        // Formats the bean's visitor count with CountFormatter into the browses string.
        String countText = getString(R.string.browses_count,
                CountFormatter.format(baseBean.getVisitors()));
        browsesView.setText(countText);
    }

    /**
     * Keeps the navigation title, the big header name and the header title showing the same base
     * name.
     */
    final void updateTitles() {
        String title = baseBean.getShareBaseName();
        nameView.setText(title);
        bigNameView.setText(title);
        titleView.setText(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must run for every result so the Facebook share dialog's outcome reaches
        // facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // A successful return from request 10001 or 10002 counts as a share.
        if ((requestCode == 10001 || requestCode == 10002) && resultCode == RESULT_OK) {
            recordShare();
        }
        // the lock screen was left without unlocking
        if (requestCode == 514 && resultCode != RESULT_OK) {
            // Replaces the cancelled result preset in onCreate with 769 before closing.
            setResult(769);
            finish();
        }
    }

    private void recordShare() {
        // Records the share for this base and the current user, then tells the items page a share
        // has happened.
        ShareRecorder.Instance.recordShare(baseBean.getId(), AccountManager.getInstance().getUserId());
        itemsFragment.setHasShare(true);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        // Each resume of a private base asks the lock manager to check the lock; its result
        // returns with request code 514 and is handled in onActivityResult.
        if (isPrivate) {
            LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
            lockManager.checkLock(this, 514);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both bus subscriptions so no later event calls finish() or updates views on a
        // destroyed activity.
        RxBus.unsubscribeAll(deleteSubscription, profileSubscription);
    }

    /**
     * Copies the fetched counts, description, thumbnail and code into the shared bean, refreshes
     * header text and visit count, then builds the styled share text around the base code.
     */
    public final void applyBaseInfo(MyBaseBean baseInfo) {
        baseBean.setVisitors(baseInfo.getVisitors());
        baseBean.setShareBaseFileCount(baseInfo.getShareBaseFileCount());
        baseBean.setShareBaseUserCount(baseInfo.getShareBaseUserCount());
        baseBean.setDescription(baseInfo.getDescription());
        baseBean.setThumb(baseInfo.getThumb());
        baseBean.setCode(baseInfo.getCode());

        descView.setText(baseInfo.getDescription());
        updateTitles();
        updateBrowsesCount();
        String shareDescTemp = getResources().getString(R.string.this_base_code);
        String code = baseBean.getSpaceCode();
        String shareDescTxt = String.format(shareDescTemp, code);
        // Span ranges are fixed: characters 0 to 13 form the leading phrase, then the code, then
        // the rest; with a 6-character code the code span covers 13 to 19 and the tail runs from
        // 19 to the end, so the formatted text must be at least 13 plus the code length long.
        int codeLength = code.length();
        SpannableString spannableString = new SpannableString(shareDescTxt);
        spannableString.setSpan(new AbsoluteSizeSpan(
                        (int) getResources().getDimension(R.dimen.font_f5)), 0,
                13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_code_share)), 0,
                13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(
                        (int) getResources().getDimension(R.dimen.font_f4)), 13,
                13 + codeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c8)), 13,
                13 + codeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(
                        (int) getResources().getDimension(R.dimen.font_f5)), 13 + codeLength,
                shareDescTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_code_share)), 13 + codeLength,
                shareDescTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        shareDescView.setText(spannableString);
        shareDescView.setVisibility(View.VISIBLE);
        // Asks the tab strip to redraw; tab titles are built from the bean's counts in
        // getPageTitle and onPageTitleChanged.
        tabLayout.updateTabStrip();
    }

    /**
     * Updates only the bean's counts, description and thumbnail and the tab strip; the title
     * views, visit count text, code and share text are left as they were.
     */
    public final void applyBaseInfoPartial(MyBaseBean baseInfo) {
        baseBean.setVisitors(baseInfo.getVisitors());
        baseBean.setShareBaseFileCount(baseInfo.getShareBaseFileCount());
        baseBean.setShareBaseUserCount(baseInfo.getShareBaseUserCount());
        baseBean.setDescription(baseInfo.getDescription());
        baseBean.setThumb(baseInfo.getThumb());
        tabLayout.updateTabStrip();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_facebook_button:
                // Analytics are tracked for each button except on graph-movie bases, and the
                // action itself runs either way.
                if (!baseBean.isGraphMovie()) {
                    Analytics.track("base_share_fb_cli");
                }
                shareFacebook();
                break;
            case R.id.share_whatsapp_button:
                if (!baseBean.isGraphMovie()) {
                    Analytics.track("base_share_wp_cli");
                }
                // The share text and link both embed the bean's code, which applyBaseInfo fills
                // in.
                shareWhatsApp("Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: 【" + baseBean.getCode() + "】 Download here:\nhttp://api.share.example/bases/web?code=" + baseBean.getCode());
                break;
            case R.id.back_button:
                // A logged-in user whose role on the base is neither 1 nor 2 is asked through the
                // exit dialog; anyone else leaves at once.
                if (AccountManager.getInstance().isLoggedIn() &&
                        (baseBean.getAuthRole() != 1) && (baseBean.getAuthRole() != 2)) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.option_button:
                // Logged-in users open the base info screen with the bean as a serializable extra;
                // others are sent to the login screen with request code 10003.
                if (AccountManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(this, BaseInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("base_info", baseBean);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 10101);
                } else {
                    startActivityForResult(new Intent(this, LoginSignupGuidActivity.class),
                            10003);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
                if (!baseBean.isGraphMovie()) {
                    Analytics.track("base_info_cli");
                }
                break;
            case R.id.upload_layout:
                startActivity(new Intent(this, UploadActivity.class));
                break;
        }
    }

    public final void shareFacebook() {
        // The dialog reports its outcome through onActivityResult and callbackManager to
        // facebookCallback.
        ShareLinkContent linkContent =
                new ShareLinkContent.Builder()
                .setContentTitle("Secret Base")
                .setContentDescription("Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: " + baseBean.getCode())
                .setContentUrl(Uri.parse("http://api.share.example/bases/web?code=" + baseBean.getCode()))
                .build();
        shareDialog.show(linkContent);
    }

    @Override
    public void onBackPressed() {
        // Uses the same role check as the back button, so the system back key and the on-screen
        // button behave alike.
        if (AccountManager.getInstance().isLoggedIn() &&
                (baseBean.getAuthRole() != 1) && (baseBean.getAuthRole() != 2)) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        // A second call while the dialog is showing counts as confirming the exit: the dialog
        // closes and so does the activity.
        if (null != exitDialog && exitDialog.isShowing()) {
            exitDialog.dismiss();
            finish();
        } else {
            if (null == exitDialog) {
                exitDialog = new JoinDialog(this);
                // Pressing back while the dialog is open closes both the dialog and the activity
                // instead of only the dialog.
                exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            exitDialog.dismiss();
                            finish();
                            handled = true;
                        }
                        return handled;
                    }
                });
                exitDialog.setListener(new JoinDialog.ClickCallback() {
                    @Override
                    public void onButtonClick(int position) {
                        // Button 0 leaves without joining; button 1 joins before leaving.
                        if (0 == position) {
                            Analytics.track("base_back_drop");
                            exitDialog.dismiss();
                            finish();
                        } else if (1 == position) {
                            Analytics.track("base_back_join");
                            if (AccountManager.getInstance().isLoggedIn()) {
                                // Offline, the join fails with a toast and the dialog stays open
                                // so the user can retry or leave.
                                if (!NetworkUtil.isConnected()) {
                                    Toast.makeText(BaseDetailActivity.this,
                                            R.string.join_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The join request goes through the items page before the
                                    // dialog and activity close.
                                    itemsFragment.joinBase(baseBean.getId(), true);
                                    exitDialog.dismiss();
                                    finish();
                                }
                            } else {
                                // A logged-out user is sent to the login screen and the dialog
                                // stays open behind it.
                                Intent intent = new Intent(BaseDetailActivity.this, LoginSignupGuidActivity.class);
                                startActivityForResult(intent, 10003);
                                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }
                        }

                    }
                });
            }
            exitDialog.show();
            Analytics.track("base_back_shw");
        }
    }

    /**
     * Serves the two fragments built in onCreate and their styled tab titles.
     */
    private final class PageAdapter extends ParallaxPagerAdapter {

        public PageAdapter(FragmentManager mgr, int pageLimit) {
            super(mgr, pageLimit);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Returns the same instances created in onCreate rather than new fragments, so
                    // the refresh listener and other methods act on the pages actually shown.
                    return itemsFragment;
                case 1:
                    return membersFragment;
                default:
                    throw new IllegalArgumentException("Wrong page given " + position);
            }
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Builds the styled label for tab 0 (file count) or tab 1 (member count); like
            // onPageTitleChanged it splits at the first space, so the string must contain one.
            String title = null;
            SpannableString spannableString = null;
            int sep = 0;
            switch (position) {
                case 0:
                    // While titleHighlighted is false, tab 0 gets the emphasized style (font f3,
                    // color c8 before the space, c13 after) and tab 1 is all unchecked; when it is
                    // true the two styles swap.
                    if (!titleHighlighted) {
                        title = getString(R.string.contents_tab,
                                CountFormatter.format(baseBean.getShareBaseFileCount()));
                        sep = title.indexOf(" ");
                        spannableString = new SpannableString(title);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f3)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c8)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c13)), sep,
                                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f6)), sep,
                                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        title = getString(R.string.contents_tab,
                                CountFormatter.format(baseBean.getShareBaseFileCount()));
                        sep = title.indexOf(" ");
                        spannableString = new SpannableString(title);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f6)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.unchecked)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.unchecked)), sep,
                                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f6)), sep,
                                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    break;
                case 1:
                    if (!titleHighlighted) {
                        title = getString(R.string.members_tab,
                                CountFormatter.format(baseBean.getShareBaseUserCount()));
                        sep = title.indexOf(" ");
                        spannableString = new SpannableString(title);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f6)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.unchecked)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.unchecked)), sep,
                                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f6)), sep,
                                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        title = getString(R.string.members_tab,
                                CountFormatter.format(baseBean.getShareBaseUserCount()));
                        sep = title.indexOf(" ");
                        spannableString = new SpannableString(title);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f3)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c8)), 0,
                                sep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c13)), sep,
                                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        (int) getResources().getDimension(R.dimen.font_f6)), sep,
                                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Reset after building tab 1, so unless titleHighlighted is set again the next
                    // rebuild emphasizes tab 0.
                    titleHighlighted = false;
                    break;
                default:
                    throw new IllegalArgumentException("wrong position for the fragment in vehicle page");
            }
            return spannableString;
        }
    }

    /**
     * Updates refreshLayout's tag on page changes; the scroll callbacks are no-ops.
     */
    private class BasePageChangeListener implements ViewPager.OnPageChangeListener {

        private ViewPager pager;
        private ParallaxPagerAdapter adapter;

        BasePageChangeListener(ViewPager pager, ParallaxPagerAdapter adapter) {
            this.pager = pager;
            this.adapter = adapter;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    // The tag holds the scrolling list of the selected page, so it always refers
                    // to the page now in view.
                    refreshLayout.setTag(itemsFragment.itemList);
                    break;
                case 1:
                    refreshLayout.setTag(membersFragment.getRecyclerView());
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public final void showGrayHead() {
        // Sizes the gray head to the sticky head's current height only once, caching the params;
        // later calls just show it, so a later change in the sticky head's height is not picked
        // up.
        if (null == grayHeadParams) {
            ViewGroup.LayoutParams layoutParams = grayHead.getLayoutParams();
            layoutParams.height = stickyHead.getHeight();
            grayHead.setLayoutParams(layoutParams);
            grayHeadParams = layoutParams;
        }
        grayHead.setVisibility(View.VISIBLE);
    }

    /**
     * Non-null once showGrayHead has sized the gray head.
     */
    private ViewGroup.LayoutParams grayHeadParams = null;
    public final void hideGrayHead() {
        grayHead.setVisibility(View.GONE);
    }

    @Override
    public void onScrollViewScroll(ScrollView scrollView, int x, int y, int oldX, int oldY, int maxScrollY) {

    }

    @Override
    public void onRecyclerViewScroll(RecyclerView recyclerView, int x, int y, int oldX, int oldY) {

    }

    public final void decrementFileCount() {
        // Lowers the file count by one and clamps it at zero: 5 becomes 4, while 0 becomes -1 and
        // is set back to 0; the tab strip then redraws with the new count.
        int newCount = baseBean.getShareBaseFileCount() -1;
        newCount = newCount < 0 ? 0 : newCount;
        baseBean.setShareBaseFileCount(newCount);
        tabLayout.updateTabStrip();
    }
}
