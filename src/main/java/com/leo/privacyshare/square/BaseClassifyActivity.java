/*
 * Builds a title bar and a vertical list, then asks SquareApi for the square bases of the stored
 * country code in the intent's category. A successful answer is appended to bases, the list given
 * to the adapter, and followed by notifyDataSetChanged. A failed answer or an error shows the
 * network error toast instead. The subscription is dropped in onDestroy.
 */
package com.leo.privacyshare.square;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.leo.basesecret.R;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.response.SquareDataResponse;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;

import rx.Subscription;

/**
 * The public bases of my country in one category of the discovery square (extras
 * "extra_classify_name" for the title, "extra_category" the category's code); a tap opens a base.
 */
public class BaseClassifyActivity extends BaseActivity {

    private final ArrayList<MyBaseBean> bases = new ArrayList<>();
    private SquareListAdapter adapter;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_classify);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        titleBar.setTitle(getIntent().getStringExtra("extra_classify_name"));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SquareListAdapter(this, bases);
        recyclerView.setAdapter(adapter);
        // Defaults to -1 when the extra is missing, and that value is sent as is.
        int category = getIntent().getIntExtra("extra_category", -1);
        subscription = SquareApi.getInstance().loadSquareData(AppSettings.getInstance().getCountryCode(), category,
                new XbaseSubscriber<OkJson<SquareDataResponse>>() {
                    @Override
                    public void onNext(OkJson<SquareDataResponse> response) {
                        super.onNext(response);
                        if (response.ok) {
                            // Bases are appended, never replaced. The request runs once per
                            // onCreate, and each activity instance starts with an empty list, so a
                            // recreated screen loads afresh.
                            bases.addAll(response.data.mBases);
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.show(R.string.network_error);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ToastUtil.show(R.string.network_error);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request if it is still running, so neither onNext nor onError runs against a
        // destroyed screen.
        subscription.unsubscribe();
    }
}
