/*
 * Lists the uploads loaded from BaseCache and keeps each row in step with its task. The activity
 * registers itself as the listener on every task; each state callback updates the row through
 * holderMap, which onBindViewHolder fills, and removes finished tasks from items, the adapter's
 * only data. Row buttons cancel a task or restart a failed one. When items becomes empty the
 * activity finishes, and both finish and back press return RESULT_OK with a "toFresh" flag saying
 * whether a finished upload had the base id the caller passed in.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.assist.FadeTransition;
import com.leo.imageloader.core.ImageScaleType;
import com.leo.imageloader.core.ImageSource;
import com.leo.bus.RxBus;
import com.leo.bus.model.ValueHolder;
import com.leo.basesecret.R;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.core.upload.UploadTask;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.manager.mapper.ErrorCodeMapper;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadActivity extends BaseActivity implements UploadTask.UploadListener {

    private CommonTitleBar titleBar;
    private RecyclerView recyclerView;

    /**
     * Backing list of the adapter; every removal or insertion here is followed by the matching
     * notify call so RecyclerView positions stay in line with it.
     */
    private List<UploadTask> items = new ArrayList<>();

    /**
     * Last holder bound to each task, written in onBindViewHolder and read by onUploadStateChanged
     * to update a row without going through the adapter.
     */
    private Map<UploadTask, UploadViewHolder> holderMap = new HashMap<>();

    private AppSettings imageOptions;

    /**
     * Base id passed by the caller under "base_id"; a finished upload with the same base id sets
     * needRefresh.
     */
    private String baseId = "";
    /**
     * Set once a finished task matches baseId and sent back as the "toFresh" result extra.
     */
    private boolean needRefresh = false;
    private Subscription subscription;

    private RecyclerView.Adapter<UploadViewHolder> adapter = new RecyclerView.Adapter<UploadViewHolder>() {
        @Override
        public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(getApplicationContext()).inflate(R.layout.test_item, null);
            return new UploadViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UploadViewHolder viewHolder, int position) {
            UploadTask task = items.get(position);
            // Records which holder shows this task so progress callbacks can reach the row
            // directly.
            holderMap.put(task, viewHolder);

            String path = task.getPath();
            if (task.getType() == AssetBean.TYPE_IMAGE || task.getType() == AssetBean.TYPE_GIF) {
                String uri;
                // Paths ending in .leotmi or .xtmi load through the loader's crypto scheme, any
                // other image path through the file scheme; a null path takes the file branch.
                if (path != null && (path.endsWith(".leotmi") || path.endsWith(".xtmi"))) {
                    uri = ImageSource.Scheme.CRYPTO.wrap(path);
                } else {
                    uri = ImageSource.Scheme.FILE.wrap(path);
                }

                ImageLoader.getInstance().displayImage(uri, viewHolder.thumbnail, imageOptions);
            } else if (task.getType() == AssetBean.TYPE_VIDEO) {
                // Video thumbnails are requested with a fixed scheme prefix on the raw path. Other
                // types get no request, so a recycled holder keeps its earlier image.
                path = "voidefile://" + path;
                ImageLoader.getInstance().displayImage(path, viewHolder.thumbnail, imageOptions);
            }

            // Failed rows show the cover and reupload button in color c9; the other two cases hide
            // both again, since holders are recycled, and show either the pending text or the byte
            // progress.
            if (task.isFailed()) {
                viewHolder.reuploadButton.setVisibility(View.VISIBLE);
                viewHolder.coverLayer.setVisibility(View.VISIBLE);
                viewHolder.progressText.setText("Upload failed");
                viewHolder.progressText.setTextColor(getResources().getColor(R.color.c9));
            } else {
                viewHolder.reuploadButton.setVisibility(View.GONE);
                viewHolder.coverLayer.setVisibility(View.GONE);
                viewHolder.progressText.setTextColor(getResources().getColor(R.color.c13));
                if (task.getState() == UploadTask.STATE_PENDING) {
                    viewHolder.progressText.setText("Uploading pending");
                    viewHolder.progressText.setTextColor(getResources().getColor(R.color.c13));
                } else {
                    viewHolder.progressText.setTextColor(getResources().getColor(R.color.c8));
                    // Progress reads as uploaded size, a slash, then total size, both passed
                    // through FileUtil.formatSize.
                    viewHolder.progressText.setText(
                            String.format("%s/%s",
                                    FileUtil.formatSize(task.getUploadedBytes()),
                                    FileUtil.formatSize(task.getTotalBytes())));
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle("Uploading");
        baseId = getIntent().getStringExtra("base_id");
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Keeps up to 30 off-screen rows in the view cache, so scrolling back to them needs no
        // rebind.
        recyclerView.setItemViewCacheSize(30);

        recyclerView.setAdapter(adapter);

        imageOptions = new AppSettings.Builder()
                .setLoadingRes(R.drawable.photo_bg_loading)
                .setErrorRes(R.drawable.photo_bg_loading)
                .setEmptyRes(R.drawable.photo_bg_loading)
                .setCenterCrop(true)
                .setSkipMemoryCache(true)
                .setTransformation(new FadeTransition(500))
                .setDiskCache(true)
                .setPixelFormat(Bitmap.Config.RGB_565)
                .setScaleType(ImageScaleType.DEFAULT)
                .build();


        // Tasks come from BaseCache, and the activity becomes each one's listener before any state
        // change can be shown.
        items.addAll(BaseCache.Instance.loadUploads());
        for (UploadTask task : items) {
            task.setListener(this);
        }

        // Any ValueHolder posted on the bus, whatever its content, empties the list on the main
        // thread; the tasks are copied into deleteList first and removed in one removeAll call.
        subscription = RxBus.getInstance().observe(ValueHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ValueHolder>() {
                    @Override
                    public void call(ValueHolder valueHolder) {
                        List<UploadTask> deleteList = new ArrayList<>();
                        for (UploadTask task : items) {
                            deleteList.add(task);
                        }

                        items.removeAll(deleteList);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the bus subscription so later events no longer touch items or the adapter.
        RxBus.getInstance().unsubscribeAll(subscription);

    }

    /**
     * Refreshes the task's row if it has a bound holder; a task in state 2 leaves the list whether
     * or not its row was ever bound.
     */
    @Override
    public final void onUploadStateChanged(UploadTask task, int state) {
        UploadViewHolder viewHolder = holderMap.get(task);
        if (viewHolder != null) {
            // The progress text is rewritten on every callback, including failures; the failed
            // look set at the end then replaces it.
            viewHolder.progressText.setTextColor(getResources().getColor(R.color.c8));
            viewHolder.progressText.setText(
                    String.format("%s/%s",
                            FileUtil.formatSize(task.getUploadedBytes()),
                            FileUtil.formatSize(task.getTotalBytes())));
        }

        // Example: a done task at index 2 of 3 is removed at 2 and notifyItemRemoved(2) runs,
        // leaving 2 rows and no finish; once the last task leaves, the size is 0 and finish runs.
        if (state == UploadTask.STATE_DONE) {
            // The task may already have left the list through cancel or a bus event, and then
            // nothing is removed.
            if (items.contains(task)) {
                // baseId is null when the intent had no "base_id" extra, and equals then returns
                // false.
                if (task.getBaseId().equals(baseId)) {
                    needRefresh = true;
                }

                int position = items.indexOf(task);
                items.remove(position);
                recyclerView.getAdapter().notifyItemRemoved(position);
                if (items.size() == 0) {
                    finish();
                }
            }
        }

        // A failed task gets the same failed look as onBindViewHolder would give it.
        if (viewHolder != null) {
            if (task.isFailed()) {
                viewHolder.coverLayer.setVisibility(View.VISIBLE);
                viewHolder.reuploadButton.setVisibility(View.VISIBLE);
                viewHolder.progressText.setText("Upload failed");
                viewHolder.progressText.setTextColor(getResources().getColor(R.color.c9));
            }
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("toFresh", needRefresh);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity and so sets
        // the same result again in finish.
        Intent intent = new Intent();
        intent.putExtra("toFresh", needRefresh);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Non-static so its click handlers can use the activity's items, adapter and recyclerView.
     */
    private final class UploadViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView progressText;
        ImageView cancelButton;

        View coverLayer;
        ImageView reuploadButton;

        public UploadViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.item_image);
            progressText = (TextView) itemView.findViewById(R.id.progress_tv);
            cancelButton = (ImageView) itemView.findViewById(R.id.cancel_iv);
            coverLayer = itemView.findViewById(R.id.layer_img);
            reuploadButton = (ImageView) itemView.findViewById(R.id.reupload_iv);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being removed reports NO_POSITION, and the tap is then ignored.
                    int position = getPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    Analytics.track("upl_uploading_cancel");

                    UploadTask task = items.get(position);
                    // The task is cancelled, then removed from BaseCache and saved again in that
                    // order, before its row goes away.
                    task.cancel();
                    BaseCache.Instance.remove(task);
                    BaseCache.Instance.save(task);


                    // Removes by object, while the notification uses the position read above.
                    items.remove(task);
                    recyclerView.getAdapter().notifyItemRemoved(position);
                    Logger.log("upload", "ret = " + ErrorCodeMapper.INSTANCE.map(task.getId()) + " id = " + task.getId());
                    if (items.size() == 0) {
                        finish();
                    }
                }
            });

            reuploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: a failed task at index 0 of 3 is removed at 0, restarted and
                    // appended at index 2, announced with notifyItemInserted(2).
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {

                        Analytics.track("upl_uploading_refresh");

                        UploadTask task = items.get(position);
                        BaseCache.Instance.save(task);
                        items.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Failure is cleared and the state set to pending before start, so the row
                        // bound at the new position shows the pending look.
                        task.setFailed(false);
                        task.setState(UploadTask.STATE_PENDING);
                        task.start();
                        items.add(task);
                        adapter.notifyItemInserted(items.size() - 1);
                    }
                }
            });
        }
    }
}
