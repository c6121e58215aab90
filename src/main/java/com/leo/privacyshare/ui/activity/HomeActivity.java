/*
 * Tab fragments are made on first use by createTab and are afterwards only hidden and shown, so
 * each tab keeps its state. App reports foreground through onForeground, which only sets
 * lockPending, and onResume then shows the locks. The notification badge refreshes on every resume
 * and on each IdMarker from RxBus. While setMenuShowing(true) holds, taps on the tabs are ignored.
 * onDestroy undoes the App listener, the content observer and the RxBus subscription made in
 * onCreate.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.IdMarker;
import com.leo.bus.model.LinkMarker;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppConstants;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.message.MessageFetcher;
import com.leo.privacyshare.chat.message.MessageListActivity;
import com.leo.privacyshare.fileclassify.ClassifyGidFragment;
import com.leo.privacyshare.fileclassify.HomeClassifyFragment;
import com.leo.privacyshare.base.MybaseFragment;

/**
 * The main screen: a navigation bar over the tabs (the vault, discovery and my bases). Extra
 * "choose_tab" picks the tab to show. The vault tab is HomeClassifyFragment (the folders), with
 * one folder's grid (ClassifyGidFragment) shown over it by setClassifyGridVisibility; it is
 * loaded again whenever the vault changes (a change on AppConstants.HIDE_IMAGE_URI). Back in the
 * foreground, the lock shows again over the private album and the private bases.
 */
public class HomeActivity extends BaseFragmentActivity implements App.ActivityListener {

    public static final String EXTRA_CHOOSE_TAB = "choose_tab";
    public static final int TAB_VAULT = 0;
    public static final int TAB_DISCOVERY = 1;
    public static final int TAB_MYBASE = 2;

    /**
     * This order sets both the tab indices and the navigation bar order. The two arrays below are
     * sized from it.
     */
    private static final int[] TAB_TITLES = {R.string.tab_vault, R.string.tab_discovery, R.string.tab_mybase};

    public boolean settingLock;
    public boolean toastFlag;

    /**
     * A null slot means the tab has never been shown.
     */
    private final Fragment[] tabs = new Fragment[TAB_TITLES.length];
    private final TextView[] tabViews = new TextView[TAB_TITLES.length];
    private LinearLayout navigationBar;
    /**
     * The value is -1 until the first showTab, so the first call is never skipped and has nothing
     * to hide.
     */
    private int currentTab = -1;
    private View classifyGrid;
    private HomeClassifyFragment vaultFragment;
    private ClassifyGidFragment classifyGidFragment;
    private boolean menuShowing;
    /**
     * Set on the first resume that finds the vault tab built, so the LinkMarker is posted once per
     * activity.
     */
    private boolean countsShown;
    /**
     * Set by onForeground and cleared in onResume after the locks are shown.
     */
    private boolean lockPending;

    /**
     * Runs on the main looper, so asyncLoad is started from the main thread.
     */
    private final ContentObserver vaultObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // getView is null before the vault fragment's view exists and after it is destroyed,
            // so no reload is started then.
            if (vaultFragment != null && vaultFragment.getView() != null) {
                vaultFragment.asyncLoad(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        navigationBar = (LinearLayout) findViewById(R.id.navigation_bar);
        classifyGrid = findViewById(R.id.classify_grid);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            // The index is copied into a final variable so each listener keeps its own tab.
            final int index = i;
            TextView tabView = (TextView) getLayoutInflater().inflate(R.layout.item_home_tab, navigationBar, false);
            tabView.setText(TAB_TITLES[i]);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!menuShowing) {
                        showTab(index);
                    }
                }
            });
            navigationBar.addView(tabView);
            tabViews[i] = tabView;
        }
        // An out-of-range extra is dropped by showTab, which leaves no tab shown.
        showTab(getIntent().getIntExtra(EXTRA_CHOOSE_TAB, TAB_VAULT));
        // With notifyForDescendants set to true, a change on any URI under HIDE_IMAGE_URI also
        // reloads the vault.
        getContentResolver().registerContentObserver(AppConstants.HIDE_IMAGE_URI, true, vaultObserver);
        // This must run before the first onResume, which calls refreshNoticeBadge and needs
        // noticeBadge set.
        setupNoticeBadge();
        App.getInstance().setListener(this);
    }

    /**
     * The locks show when this screen resumes, once its fragments may change again.
     */
    @Override
    public void onForeground() {
        lockPending = true;
    }

    @Override
    public void onBackground() {
    }

    /**
     * Once the vault tab is up, its folder counts and add button are shown (LinkMarker action 1).
     * The notifications are fetched and the badge refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lockPending) {
            lockPending = false;
            // The folder grid's lock shows only while that grid is open, and the bases tab's lock
            // shows only if that tab was ever created.
            if (classifyGidFragment != null && classifyGrid.getVisibility() == View.VISIBLE) {
                classifyGidFragment.showLock();
            }
            if (tabs[TAB_MYBASE] != null) {
                ((MybaseFragment) tabs[TAB_MYBASE]).showLock();
            }
        }
        MessageFetcher.Instance.fetch();
        refreshNoticeBadge();
        // If the app starts on another tab, vaultFragment is null here. The counts are then posted
        // on the first resume after the vault tab is built, not when the tab is switched to.
        if (vaultFragment != null && !countsShown) {
            countsShown = true;
            AsyncExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinkMarker marker = new LinkMarker();
                    marker.action = 1;
                    RxBus.getInstance().post(marker);
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().setListener(null);
        getContentResolver().unregisterContentObserver(vaultObserver);
        RxBus.unsubscribeAll(noticeSubscription);
    }

    /**
     * Back leaves a folder's edit mode, then the folder's grid, then the app.
     */
    @Override
    public void onBackPressed() {
        // Back is consumed while the folder grid is open. The fragment's onBackPressed goes first,
        // and when it returns false, onBackClick is called instead.
        if (classifyGidFragment != null && classifyGrid.getVisibility() == View.VISIBLE) {
            if (!classifyGidFragment.onBackPressed()) {
                classifyGidFragment.onBackClick();
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras.
        setIntent(intent);
        // Without the extra, the current tab stays. A repeated or unknown index is ignored by
        // showTab.
        if (intent.hasExtra(EXTRA_CHOOSE_TAB)) {
            showTab(intent.getIntExtra(EXTRA_CHOOSE_TAB, TAB_VAULT));
        }
    }

    public View getNavigationBar() {
        return navigationBar;
    }

    /**
     * The frame holding one folder's grid (ClassifyGidFragment) over the vault tab.
     */
    public View getClassifyGridView() {
        return classifyGrid;
    }

    /**
     * Shows (View.VISIBLE) or closes a folder's grid; a closed grid drops its files.
     */
    public void setClassifyGridVisibility(int visibility) {
        classifyGrid.setVisibility(visibility);
        // clearData runs only when the grid is hidden, never when it is shown.
        if (visibility != View.VISIBLE && classifyGidFragment != null) {
            classifyGidFragment.clearData();
        }
    }

    /**
     * Told while a tab's add menu is open: the tabs don't switch under it.
     */
    public void setMenuShowing(boolean showing) {
        menuShowing = showing;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    // The notifications badge: the signed-in user's unread count (refreshed on IdMarker); a tap
    // opens the notification list.
    private TextView noticeBadge;
    private rx.Subscription noticeSubscription;

    private void setupNoticeBadge() {
        noticeBadge = (TextView) findViewById(R.id.notice_badge);
        noticeBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, MessageListActivity.class));
            }
        });
        // Results arrive on the main thread because refreshNoticeBadge touches views. The
        // subscription is released in onDestroy.
        noticeSubscription = RxBus.getInstance().observe(IdMarker.class)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<IdMarker>() {
                    @Override
                    public void call(IdMarker marker) {
                        refreshNoticeBadge();
                    }
                });
    }

    private void refreshNoticeBadge() {
        // When signed out, the badge is hidden and no count is asked for.
        if (!AccountManager.getInstance().isLoggedIn()) {
            noticeBadge.setVisibility(View.GONE);
            return;
        }
        MessageFetcher.Instance.countUnread(new MessageFetcher.CountListener() {
            @Override
            public void onCount(int unread) {
                noticeBadge.setVisibility(View.VISIBLE);
                // With zero unread, the badge shows the plain notification label instead of a
                // count.
                noticeBadge.setText(unread > 0 ? getString(R.string.notices_unread, unread) : getString(R.string.notification));
            }
        });
    }

    /**
     * Shows tab {@code index}, making its fragment on first use.
     */
    public void showTab(int index) {
        // A repeated or invalid index does nothing, so a tap on the current tab costs no
        // transaction.
        if (index < 0 || index >= TAB_TITLES.length || index == currentTab) {
            return;
        }
        // Leaving the vault tab closes an open folder grid, which also drops its files through
        // setClassifyGridVisibility.
        if (currentTab == TAB_VAULT && classifyGrid.getVisibility() == View.VISIBLE) {
            setClassifyGridVisibility(View.GONE);
        }
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The old tab is hidden rather than removed, so its fragment and state survive the switch.
        if (currentTab >= 0 && tabs[currentTab] != null) {
            transaction.hide(tabs[currentTab]);
        }
        if (tabs[index] == null) {
            tabs[index] = createTab(index);
            if (tabs[index] != null) {
                transaction.add(R.id.tab_container, tabs[index]);
            }
        } else {
            transaction.show(tabs[index]);
        }
        // commitNow applies the change before the selection and currentTab update.
        transaction.commitNow();
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == index);
        }
        currentTab = index;
    }

    /**
     * Redraws the bases tab from BaseCache (a base was made or moved).
     */
    public void refresh() {
        // Before the bases tab exists there is nothing to redraw.
        if (tabs[TAB_MYBASE] != null) {
            ((MybaseFragment) tabs[TAB_MYBASE]).notifyUI();
        }
    }

    private View dimView;

    /**
     * Dims the home screen while a menu of the bases tab is open.
     */
    public void setDimmed(boolean dimmed) {
        // The dim view is made on first use and added on top of the content frame. Later calls
        // only toggle its visibility.
        if (dimView == null) {
            dimView = new View(this);
            dimView.setBackgroundResource(R.color.cm);
            ((ViewGroup) findViewById(android.R.id.content)).addView(dimView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dimView.setVisibility(dimmed ? View.VISIBLE : View.GONE);
    }

    private Fragment createTab(int index) {
        switch (index) {
            case TAB_VAULT:
                vaultFragment = new HomeClassifyFragment();
                classifyGidFragment = new ClassifyGidFragment();
                // The grid fragment goes into the classify_grid frame at once, in its own
                // transaction, so the vault fragment is handed a grid that is already attached.
                getSupportFragmentManager().beginTransaction().add(R.id.classify_grid, classifyGidFragment).commitNow();
                vaultFragment.setClassifyGidFragment(classifyGidFragment);
                // Offers to move hidden files found with no folder into the private album, once
                // the folders are loaded.
                vaultFragment.selectToShow();
                return vaultFragment;
            case TAB_DISCOVERY:
                return new com.leo.privacyshare.square.SquareFragment();
            case TAB_MYBASE:
                return new MybaseFragment();
            default:
                return null;
        }
    }
}
