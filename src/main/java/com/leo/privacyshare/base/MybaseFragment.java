/*
 * Shows two pages in a ViewPager, public bases and private bases, each backed by a child fragment,
 * and keeps the tab labels and underlines in step with the page on screen. Setup in onViewCreated
 * runs in a fixed order: initView finds views and wires listeners, then initData builds the
 * fragment array, and only then is the pager adapter created, since getItem and getCount read that
 * array. Tab taps and swipes both end in showPublicBase or showPrivateBase. The create button
 * opens the base dialog for a logged-in user and otherwise starts the login guide for a result.
 */
package com.leo.privacyshare.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.bus.model.CounterHolder;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.widget.AddFileMenu;
import com.leo.privacyshare.widget.dialog.CreateBaseDialog;

public class MybaseFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MybaseFragment.class.getSimpleName();
    private RelativeLayout publicLayout;
    private RelativeLayout privateLayout;
    private TextView publicFolderText;
    private TextView privateFolderText;
    
    private ImageView createBaseButton;
    private MyBasePublicFolderFragment publicFolderFragment;
    private MyBasePrivateFolderFragment privateFolderFragment;
    private View publicLine;
    private View privateLine;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Pages in pager order: index 0 is public and index 1 is private; the casts in instantiateItem
     * depend on this order.
     */
    private Fragment[] fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mybase_fragment, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	initView(view);
    	initData();
    	
    	// The child fragment manager is used because the pages are nested inside this fragment.
    	pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public final Fragment getItem(int pos) {
                return fragments[pos];
            }

            @Override
            public final Object instantiateItem(ViewGroup container, int pos) {
                // A page kept by the manager from an earlier view is reused instead of getItem's;
                // the fields follow the page shown.
                Object page = super.instantiateItem(container, pos);
                if (pos == 0) {
                    publicFolderFragment = (MyBasePublicFolderFragment) page;
                } else {
                    privateFolderFragment = (MyBasePrivateFolderFragment) page;
                    privateFolderFragment.setMybaseFragment(MybaseFragment.this);
                }
                return page;
            }

            @Override
            public final int getCount() {
                return fragments.length;
            }
        };
        
        viewPager.setAdapter(pagerAdapter);
    }
    
    /**
     * Must not run before onViewCreated, since both fields stay null until initData sets them.
     */
    public void notifyUI() {
        publicFolderFragment.update();
        privateFolderFragment.update();
    }
    
    /**
     * Always returns false, leaving back handling to the caller.
     */
    public boolean onBackPressed() {
        return false;
    }
    
    public void initView(View view) {
    	createBaseButton = (ImageView) view.findViewById(R.id.create_base);
    	publicLayout = (RelativeLayout)view.findViewById(R.id.public_layout);
    	privateLayout = (RelativeLayout)view.findViewById(R.id.private_layout);
    	publicFolderText = (TextView)view.findViewById(R.id.public_folder);
    	privateFolderText = (TextView)view.findViewById(R.id.private_folder);
    	publicLine = view.findViewById(R.id.public_line);
    	privateLine = view.findViewById(R.id.private_line);
    	
    	createBaseButton.setOnClickListener(this);
    	view.findViewById(R.id.mybase_add).setOnClickListener(this);
    	publicLayout.setOnClickListener(this);
    	privateLayout.setOnClickListener(this);
    	
    	// The public tab starts selected, matching the pager's initial page 0.
    	publicFolderText.setSelected(true);
	    privateFolderText.setSelected(false);
	    
    	viewPager = (ViewPager)view.findViewById(R.id.mybase_viewpager);
    	viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Swiping keeps the tabs in step. The show methods then call setCurrentItem on the
				// page already current, which ViewPager ignores, so this does not loop.
				switch (position) {
				case 0:
					showPublicBase();
					break;
				case 1:
					showPrivateBase();
					break;
				}
			}
		});
    }
    
    public void initData() {
    	publicFolderFragment = new MyBasePublicFolderFragment();
        privateFolderFragment = new MyBasePrivateFolderFragment();
        fragments = new Fragment[] { publicFolderFragment, privateFolderFragment };
        // result 769 from a private base switches back to the public page through this
        privateFolderFragment.setMybaseFragment(this);
    }
    
    @Override
    public void onClick(View v) {
    	// Creating a base needs an account. A logged-in user gets the dialog; others go to the
    	// login guide with request code 10001, which comes back to this fragment's
    	// onActivityResult.
    	if(v.getId() == R.id.create_base) {
    		if(AccountManager.getInstance().isLoggedIn()) {
    			final CreateBaseDialog dialog = new CreateBaseDialog(getActivity());
	      		dialog.show();
	      		// focusNameInput runs 200 ms after show through AsyncExecutor, not right after it.
	      		AsyncExecutor.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.focusNameInput();
					}
				}, 200);
	      		
	      		Analytics.track("newbase_show");
	    	} else {
	    		startActivityForResult(new Intent(getActivity(), LoginSignupGuidActivity.class), 10001);
	            // The transition override applies to the login guide just started, because it
	            // follows startActivityForResult.
	            getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	    	}
    	} else if(v.getId() == R.id.public_layout) {
    		showPublicBase();
    		
           	Analytics.track("mybase_pub_show");
           	Analytics.track("mybase_puc_cli");
    	} else if(v.getId() == R.id.mybase_add) {
    		// the add menu acts for the page on screen: its second item opens the code entry
    		AddFileMenu addMenu = new AddFileMenu();
    		// The listener is chosen from the page on screen at tap time: private when page 1 is
    		// current, public otherwise.
    		addMenu.setListener(isPrivateBaseShowing() ? privateFolderFragment : publicFolderFragment);
    		addMenu.show(getActivity(), getView(), v, R.layout.mybase_add_menu, 88);
    	} else if(v.getId() == R.id.private_layout) {
           	Analytics.track("mybase_pri_cli");
    		showPrivateBase();
    	}
    }
    
    public void showPublicBase() {
        viewPager.setCurrentItem(0);
        publicLine.setVisibility(View.VISIBLE);
        privateLine.setVisibility(View.GONE);
        publicFolderText.setSelected(true);
        privateFolderText.setSelected(false);
    }
    
    public void showPrivateBase() {
    	// Sets the shared static counter to 2 before switching to the private page.
    	CounterHolder.count = 2;
    	viewPager.setCurrentItem(1);
    	publicLine.setVisibility(View.GONE);
        privateLine.setVisibility(View.VISIBLE);
        publicFolderText.setSelected(false);
        privateFolderText.setSelected(true);
    }
    
    public boolean isPrivateBaseShowing() {
        // False before initView has run, since the pager is still null then.
        return viewPager != null && viewPager.getCurrentItem() == 1;
    }
    
    /**
     * Forwards to the private page; relies on initData having created it.
     */
    public void showLock() {
    	privateFolderFragment.showLock();
    }
}
