/*
 * Lets the user pick one of the cached bases that allow uploads as the place to share an asset.
 * onCreate reads the asset from the intent and filters BaseCache's bases into baseList.
 * ChooseBaseAdapter then renders the rows from this activity's fields. Tapping a row opens
 * ShareActivity for that base, and a RESULT_OK reply closes this screen as well.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.ImageSize;
import com.leo.basesecret.R;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ChooseBaseActivity extends BaseActivity{
    private static final String TAG = ChooseBaseActivity.class.getSimpleName();
    /**
     * The adapter only stores this activity. It reads baseList, imageLoader and thumbSize
     * when binding rows, so all three must be set before the list is first laid out.
     */
    private RecyclerView.Adapter<AssetViewHolder> adapter  = new ChooseBaseAdapter(this);
    private CommonTitleBar titleBar;
    private View networkErrorView;
    private CustomRecyclerView recyclerView;
    ImageLoader imageLoader;
    ImageSize thumbSize;
    List<MyBaseBean> baseList = new ArrayList<>();

    private AssetBean assetBean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_base);
        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        networkErrorView = findViewById(R.id.network_error);
        titleBar.setTitle("Choose Base");
        // May be null if the caller sent no such extra; it is passed on to ShareActivity as it
        // arrives.
        assetBean = (AssetBean)getIntent().getSerializableExtra("choosebase_share_assetbean");
        recyclerView = (CustomRecyclerView) findViewById(R.id.choose_base_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        imageLoader = ImageLoader.getInstance();
        // The cache list is only read. Bases whose isAuthUpload() is false are left out, so row
        // positions index baseList, not the cache.
        List<MyBaseBean> allList = BaseCache.getInstance().getBases();
        for (MyBaseBean base : allList) {
            if (base.isAuthUpload())
                baseList.add(base);
        }
        // With no uploadable bases the network_error view is shown, and nothing in this class
        // hides it again.
        if (baseList.size() == 0) {
            networkErrorView.setVisibility(View.VISIBLE);
        }
        // 53 by 30 dp, converted to pixels for the device; the adapter passes it to every
        // thumbnail load.
        thumbSize = new ImageSize(AppUtil.dpToPx(getApplicationContext(), 53), AppUtil.dpToPx(getApplicationContext(), 30));
    }

    /**
     * Request code 1 is the one used when a row starts ShareActivity, so a successful share also
     * closes this chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == 1) {
            finish();
        }
    }

    /**
     * Inner class, so each holder reaches this activity's assetBean and baseList when its row is
     * tapped.
     */
    final class AssetViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView, adminIcon;
        TextView nameText;

        public AssetViewHolder(View v) {
            super(v);
            adminIcon = (ImageView) v.findViewById(R.id.admin_iv);
            nameText = (TextView)v.findViewById(R.id.base_name_tv);
            thumbView = (ImageView) v.findViewById(R.id.base_thumil);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition() can be -1 when the holder has no position. Clamping sends such
                    // a tap to the first base, e.g. -1 becomes 0.
                    int position = getPosition();
                    Logger.debug(TAG, "position = " + position);
                    if (position < 0) {
                        position = 0;
                    }
                    // extra_from is fixed at 1 here, sent along with the asset and the chosen
                    // base's id.
                    Intent intent = new Intent(ChooseBaseActivity.this, ShareActivity.class);
                    intent.putExtra("extra_from", 1);
                    intent.putExtra("share_activity_assetbean", assetBean);
                    intent.putExtra("extra_base_id", baseList.get(position).getId());
                    startActivityForResult(intent, 1);
                }
            });
        }

    }
}
