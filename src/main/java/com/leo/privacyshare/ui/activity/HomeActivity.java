package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.base.MybaseFragment;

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

    /**
     * Redraws the bases tab from BaseCache (a base was made or moved).
     */
    public void refresh() {
        if (tabs[TAB_MYBASE] != null) {
            ((MybaseFragment) tabs[TAB_MYBASE]).notifyUI();
        }
    }

    private View dimView;

    /**
     * Dims the home screen while a menu of the bases tab is open.
     */
    public void setDimmed(boolean dimmed) {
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
            case TAB_MYBASE:
                return new MybaseFragment();
            default:
                return null;
        }
    }
}
