package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;

/**
 * The main screen: a navigation bar over the tabs (the vault, discovery and my bases). Extra
 * "choose_tab" picks the tab to show.
 */
public class HomeActivity extends BaseFragmentActivity {

    public static final String EXTRA_CHOOSE_TAB = "choose_tab";
    public static final int TAB_VAULT = 0;
    public static final int TAB_DISCOVERY = 1;
    public static final int TAB_MYBASE = 2;

    private static final int[] TAB_TITLES = {R.string.tab_vault, R.string.tab_discovery, R.string.tab_mybase};

    public boolean settingLock;
    public boolean toastFlag;

    private final Fragment[] tabs = new Fragment[TAB_TITLES.length];
    private final TextView[] tabViews = new TextView[TAB_TITLES.length];
    private LinearLayout navigationBar;
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        navigationBar = (LinearLayout) findViewById(R.id.navigation_bar);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            final int index = i;
            TextView tabView = (TextView) getLayoutInflater().inflate(R.layout.item_home_tab, navigationBar, false);
            tabView.setText(TAB_TITLES[i]);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
            navigationBar.addView(tabView);
            tabViews[i] = tabView;
        }
        showTab(getIntent().getIntExtra(EXTRA_CHOOSE_TAB, TAB_VAULT));
        setupNoticeBadge();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(EXTRA_CHOOSE_TAB)) {
            showTab(intent.getIntExtra(EXTRA_CHOOSE_TAB, TAB_VAULT));
        }
    }

    public View getNavigationBar() {
        return navigationBar;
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
                startActivity(new Intent(HomeActivity.this, com.leo.privacyshare.chat.message.MessageListActivity.class));
            }
        });
        noticeSubscription = com.leo.bus.RxBus.getInstance().observe(com.leo.bus.model.IdMarker.class)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<com.leo.bus.model.IdMarker>() {
                    @Override
                    public void call(com.leo.bus.model.IdMarker marker) {
                        refreshNoticeBadge();
                    }
                });
    }

    private void refreshNoticeBadge() {
        if (!com.leo.privacyshare.account.protocol.AccountManager.getInstance().isLoggedIn()) {
            noticeBadge.setVisibility(View.GONE);
            return;
        }
        com.leo.privacyshare.chat.message.MessageFetcher.Instance.countUnread(new com.leo.privacyshare.chat.message.MessageFetcher.CountListener() {
            @Override
            public void onCount(int unread) {
                noticeBadge.setVisibility(View.VISIBLE);
                noticeBadge.setText(unread > 0 ? getString(R.string.notices_unread, unread) : getString(R.string.notification));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.leo.privacyshare.chat.message.MessageFetcher.Instance.fetch();
        refreshNoticeBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        com.leo.bus.RxBus.unsubscribeAll(noticeSubscription);
    }

    /**
     * Shows tab {@code index}, making its fragment on first use.
     */
    public void showTab(int index) {
        if (index < 0 || index >= TAB_TITLES.length || index == currentTab) {
            return;
        }
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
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
        transaction.commitNow();
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == index);
        }
        currentTab = index;
    }

    private Fragment createTab(int index) {
        switch (index) {
            default:
                return null;
        }
    }
}
