/*
 * Lists the members of one shared base in a RecyclerView page, loaded through BaseCache for the
 * signed-in user. newInstance keeps the page position in the arguments and the bean in a field.
 * onCreateView builds the list and starts the first load. A successful load copies the server's
 * base details into the bean, refills the adapter and hands the bean to the BaseDetailActivity
 * host. A failure shows the error view only when no members are loaded yet. Tapping a member opens
 * MembersAccountActivity with that member and the base details.
 */
package com.leo.privacyshare.basedetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.ValueHolder;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.App;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.parallaxviewpager.RecyclerViewFragment;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.scroll.ScrollListener;

import java.util.ArrayList;
import java.util.List;

public class MemberListFragment extends RecyclerViewFragment implements View.OnClickListener, BaseMemberAdapter.OnMemberClickListener {
    public static final String TAG = MemberListFragment.class.getSimpleName();
    private BaseMemberAdapter adapter;
    private MyBaseBean baseBean;
    /**
     * The adapter shares this list, so it is cleared and refilled in place rather than replaced.
     */
    private List<BaseMemberBean> members = new ArrayList<>();
    private View errorView;
    private Activity activity;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private FrameLayout containerLayout;

    public static MemberListFragment newInstance(int position, MyBaseBean baseBean) {
        MemberListFragment fragment = new MemberListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        fragment.setShareBaseBean(baseBean);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        position = getArguments().getInt("position");
        View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        containerLayout = (FrameLayout) rootView.findViewById(R.id.container);

        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(new ScrollListener<BaseResource>() {
            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {

            }
        });

        errorView = rootView.findViewById(R.id.network_error);
        errorView.findViewById(R.id.error_option).setOnClickListener(this);
        errorView.setOnClickListener(this);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BaseMemberAdapter(members, this);
        recyclerView.setAdapter(adapter);
        setupRecyclerView();
        loadData(false);
        return rootView;
    }

    @Override
    protected final void adjustScroll(int y) {
        // Places item 0 y pixels above the top edge. For example, y = 120 shows the list as if it
        // had been scrolled 120 pixels.
        layoutManager.scrollToPositionWithOffset(0, -y);
    }

    public void setShareBaseBean(MyBaseBean baseBean) {
        this.baseBean = baseBean;
    }

    /**
     * Must be set before a load finishes, because both callbacks call setRefreshing on it.
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    /**
     * refresh only chooses which analytics event a failure records; the request is the same either
     * way. Nothing is loaded when no bean was set.
     */
    public void loadData(final boolean refresh) {
        if (this.baseBean != null) {
            BaseCache.getInstance().loadMembers(baseBean.getId(), AccountManager.getInstance().getUserInfo().getUserId(), new BaseCache.MembersCallback() {
                @Override
                public void onSuccess(MyBaseBean resultBean, List<BaseMemberBean> data) {
                    // Updates the bean held by this fragment in place rather than replacing it, so
                    // code holding the same object sees the new details.
                    MemberListFragment.this.baseBean.setDescription(resultBean.getDescription());
                    MemberListFragment.this.baseBean.setShareBaseName(resultBean.getShareBaseName());
                    MemberListFragment.this.baseBean.setShareBaseFileCount(resultBean.getShareBaseFileCount());
                    MemberListFragment.this.baseBean.setShareBaseUserCount(resultBean.getShareBaseUserCount());
                    MemberListFragment.this.baseBean.setOwner(resultBean.getOwner());
                    MemberListFragment.this.baseBean.setOwnerId(resultBean.getOwnerId());
                    MemberListFragment.this.baseBean.setAvatar(resultBean.getAvatar());
                    MemberListFragment.this.baseBean.setNickName(resultBean.getNickName());

                    members.clear();
                    members.addAll(data);
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    errorView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Fewer than nine members shows memberlist_footer, and nine or more passes 0
                    // instead. For example, 8 members show the footer.
                    if (data.size() < 9) {
                        adapter.setFooterLayout(R.layout.memberlist_footer);
                    } else {
                        adapter.setFooterLayout(0);
                    }

                    // activity is captured in onCreateView, and the cast requires the host to be a
                    // BaseDetailActivity.
                    if (activity != null) {
                        ((BaseDetailActivity) activity).applyBaseInfoPartial(baseBean);
                    }
                }

                @Override
                public void onError(int code) {
                    Analytics.track(refresh ? "base_member_refresh_fail" : "base_member_fail");
                    // For 410 the user is told the base is deleted, and its id is posted on RxBus
                    // in a ValueHolder, the same signal BaseInfoActivity posts after a delete. The
                    // refresh indicator and error view are left unchanged in this case.
                    if (code == 410) {
                        ToastUtil.show(R.string.base_is_delete);
                        RxBus.getInstance().post(new ValueHolder(baseBean.getId()));
                    } else {
                        refreshLayout.setRefreshing(false);
                        // A list that is already loaded stays on screen after an error. The error
                        // view replaces the list only when nothing is loaded.
                        if (members.size() == 0) {
                            errorView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        Toast.makeText(App.getInstance(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        Analytics.track("base_member_cli");
        Intent intent = new Intent(getActivity(), MembersAccountActivity.class);
        intent.putExtra("bean", members.get(position));
        intent.putExtra("base_id", baseBean.getId());
        intent.putExtra("basename", baseBean.getShareBaseName());
        // Role 2 counts as admin, the same test BaseInfoActivity uses.
        intent.putExtra("isadmin", baseBean.getAuthRole() == 2);
        startActivity(intent);
    }

    public void addDescriptionClick(View v, int position) {

    }

    @Override
    public void onClick(View view) {
        // Tapping the error view or its option button retries the load.
        switch (view.getId()) {
            case R.id.error_option:
            case R.id.network_error:
                loadData(false);
                break;
            default:
                break;
        }
    }

}
