/*
 * Shows the videos of one folder in a three-column grid, lets the user select them and hides the
 * selection. Each tap toggles a video in or out of selectedItems, and updateTitleAndButton and the
 * adapter's binding both read that list, so the title, the button and the checks follow it. The
 * bottom button opens ChooseClassifyActivity (request 1, handled in onActivityResult) when no
 * classify name was passed. Otherwise it runs startHiding on a background thread, whose result
 * comes back through messageHandler to onHideFinished on the main thread. Cancelling the progress
 * dialog clears isHiding, which the background loop checks before each video.
 */
package com.leo.privacyshare.addhide;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.BitmapDisplayer;
import com.leo.imageloader.core.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageScaleType;
import com.leo.imageloader.core.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.leo.basesecret.R;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.data.model.FolderBean;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.GridSpacingDecoration;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.widget.dialog.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class VideoGridActivity extends BaseActivity implements View.OnClickListener, VideoHolder.Listener {
    private static final String logTag = VideoGridActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    /**
     * Set true when a hide run starts and false when the progress dialog is cancelled; the
     * background loop checks it before each video and stops at the first check that finds it
     * false.
     */
    private boolean isHiding = false;
    private CommonTitleBar titleBar;
    /**
     * Sent for every finished run, not only successful ones; msg.obj carries whether all videos
     * were hidden.
     */
    private static final int MSG_HIDE_SUCCESS = 0x1b;
    private AppSettings settings;
    public static String secondSavedPath;
    public static String lastSavedPath;
    CustomRecyclerView recyclerView;
    private VideoAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private Button bottomButton;
    private ProgressDialog waitDialog;
    private EditDialog confirmDialog;
    ConfirmDialog hideDialog;
    /**
     * The folder's videos as loaded in onCreate; each successful move removes its entry here, and
     * the adapter only sees that change after setItems.
     */
    List<AssetBean> videoItems;
    private int viewMode;
    private FolderBean folder;
    private com.leo.imageloader.AppSettings displayOptions;
    private ImageLoader imageLoader;
    private boolean isInitialized = false;
    /**
     * Declared as ArrayList so startHiding can clone it and onClick can put it into the Intent for
     * ChooseClassifyActivity; membership, not order, drives the checks and the title count.
     */
    private ArrayList<AssetBean> selectedItems = new ArrayList<AssetBean>();
    private List<Integer> selectedPositions = new ArrayList<>();
    private List<Object> pendingObjects = new ArrayList<Object>();
    /**
     * Paths taken into a hide run; a path is dropped again when its file is not accessible.
     */
    private ArrayList<String> hiddenPaths = new ArrayList<String>();
    /**
     * An empty value sends the bottom button through ChooseClassifyActivity instead of hiding
     * directly.
     */
    private String classifyName = "";
    /**
     * Pivot of the opening scale animation, taken from the posX and posY extras with 0 as the
     * default.
     */
    int posX = 0;
    int posY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_grid);
        bottomButton = (Button) findViewById(R.id.bottom_bar);
        titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        recyclerView = (CustomRecyclerView) findViewById(R.id.Image_hide_folder);
        gridLayoutManager = new GridLayoutManager(VideoGridActivity.this, 3);
//        明确 RecyclerView 的大小改变时不会影响其高度和宽度，item的变化不会导致RecyclerView大小的改变，从而可以避免重新验证布局的问题，提高性能。（高度和宽度都固定/或者GridView高度和宽度都固定）
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
//       缓存大小
        recyclerView.setItemViewCacheSize(8);
        //去除item动画
        recyclerView.setItemAnimator(null);

        int space = AppUtil.dpToPx(this, 3f);
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, space, true));
        Intent intent = getIntent();
        viewMode = intent.getIntExtra("mode", 1);
        // The extras bundle and its "data" folder must be present, since both are used without a
        // null check and the folder's name feeds every title.
        folder = (FolderBean) intent.getExtras().getSerializable("data");
        classifyName = intent.getStringExtra("classify_name");
        ManagerRegistry.getManager("mgr_local_privacy");
        videoItems = LocalPrivacyManager.getVideos(folder);
        titleBar.setTitle(folder.getName());
        // No adapter is created for a null or empty list, which is why the option button and
        // onHideFinished check adapter for null.
        if (videoItems != null && videoItems.size() != 0) {
            adapter = new VideoAdapter(this);
            adapter.setItems(videoItems);
            recyclerView.setAdapter(adapter);
        }
        updateTitleAndButton();
        posX = intent.getIntExtra("posX", 0);
        posY = intent.getIntExtra("posY", 0);
        // Grows the grid out of the tap point: at fraction 0 the alpha is 0.3 and the scale 0.4,
        // at 0.5 they are 0.65 and 0.7, and at 1 both reach 1 after 400 ms.
        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0f, 1f);
        scaleAnimator.setDuration(400);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();    //得到0-1
                final float fraction = value;
                // The pivot is set on every frame so that the scale centres on the point the
                // caller passed.
                recyclerView.setPivotX(posX);
                recyclerView.setPivotY(posY);
                recyclerView.setAlpha(0.3f + fraction * 0.7f);
                recyclerView.setScaleX(0.4f + fraction * 0.6f);
                recyclerView.setScaleY(0.4f + fraction * 0.6f);
            }
        });
        scaleAnimator.start();
        titleBar.setOptionImageVisibility(View.VISIBLE);
        titleBar.setOptionListener(this);
        bottomButton.setOnClickListener(this);
        settings = AppSettings.getInstance();
        lastSavedPath = settings.getLastSavedPath();
        secondSavedPath = settings.getSecondSavedPath();
        Logger.info("testIntent", "getFromSp Last  is : " + lastSavedPath);
        Logger.info("testIntent", "getFromSp Second is : " + secondSavedPath);
    }

    /**
     * 刷新所有可见的item的选择图标
     */
    private void updateItemChecks(boolean isCheck) {
        // getChildCount counts only attached cells, so those are updated directly; off-screen
        // items are rebound through notifyItemRangeChanged, where onBindViewHolder reads
        // selectedItems again.
        int itemCount = recyclerView.getChildCount();

        if (isCheck) {
            for (int i = 0; i < itemCount; i++) {
                ImageView selector = (ImageView) recyclerView.getChildAt(i).findViewById(R.id.video_select);
                selector.setImageResource(R.drawable.check);
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                ImageView selector = (ImageView) recyclerView.getChildAt(i).findViewById(R.id.video_select);
                selector.setImageResource(R.drawable.uncheck);
            }
        }
        // The test is > 0 because findFirstVisibleItemPosition gives -1 when nothing is visible,
        // and a first position of 0 leaves no range above. Example: 30 items with positions 6 to
        // 17 visible notifies 0 to 5 (count 6) and 18 to 29 (count 12).
        if (gridLayoutManager.findFirstVisibleItemPosition() > 0) {
            adapter.notifyItemRangeChanged(0, gridLayoutManager.findFirstVisibleItemPosition());
        }
        int last = gridLayoutManager.findLastVisibleItemPosition();
        // When the last item is visible the count works out to 0, so nothing is notified.
        if (last < adapter.getItemCount()) {
            adapter.notifyItemRangeChanged(last + 1, adapter.getItemCount() - 1 - last);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Child views are indexed from the first visible item, so adapter position 8 with 6 first
        // visible is child 2; the tapped cell must therefore be on screen.
        int childIndex = position - gridLayoutManager.findFirstVisibleItemPosition();
        View view = recyclerView.getChildAt(childIndex);

        ImageView image = (ImageView) view.findViewById(R.id.video_select);
        // contains and remove compare AssetBean with equals, so the tap toggles the bean at this
        // position in or out of the selection.
        if (!selectedItems.contains(videoItems.get(position))) {
            image.setImageResource(R.drawable.check);
            selectedItems.add(videoItems.get(position));
            selectedPositions.add(position);
        } else {
            image.setImageResource(R.drawable.uncheck);
            selectedItems.remove(videoItems.get(position));
            // The cast makes remove drop the value rather than the element at that index; without
            // it, position 3 would remove the fourth entry.
            selectedPositions.remove((Integer) position);
        }
        updateTitleAndButton();
        view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottom_bar:
                // Nothing happens without a selection, and updateTitleAndButton also disables the
                // button in that state.
                if (selectedItems == null || (selectedItems != null && selectedItems.size() <= 0)) {
                    break;
                }
                // Without a classify name the choice moves to ChooseClassifyActivity, whose result
                // arrives in onActivityResult with request code 1.
                if (TextUtils.isEmpty(classifyName)) {
                    Intent intent = new Intent(this, ChooseClassifyActivity.class);

                    intent.putExtra("extra_choose_list", selectedItems);
                    intent.putExtra("extra_from", 2);
                    startActivityForResult(intent, 1);
                } else {
                    // Only the first selected file is probed: renaming it to the .xtmv name and
                    // back shows whether files here may be changed. If the rename fails, the user
                    // must confirm hideDialog before startHiding runs.
                    File file = new File(selectedItems.get(0).getPath());
                    File file2 = new File(selectedItems.get(0).getPath() + ".xtmv");
                    boolean isRenameDone = file.renameTo(file2);
                    if (isRenameDone) { // 有修改权限再进度条
                        // The rename is undone at once, so the file keeps its original path for
                        // startHiding.
                        file2.renameTo(file);
                        showProgress(getString(R.string.tips), getString(R.string.app_hide_image) + "...", true);

                        startHiding(classifyName);
                    } else {
                        hideDialog = new ConfirmDialog(this);
                        hideDialog.setTitle(getString(R.string.hide_copy_title));
                        hideDialog.setSubtitle(getString(R.string.hide_copy_content));
                        hideDialog.setRightButtonText(getString(R.string.confirm));
                        hideDialog.setLeftButtonText(getString(R.string.cancel));
                        hideDialog.setCanceledOnTouchOutside(false);
                        hideDialog.setLeftButtonListener(new DialogClickListener());
                        hideDialog.setRightButtonListener(new DialogClickListener());
                        if (!isFinishing()) {
                            hideDialog.show();
                            Logger.debug(logTag, "show dialog");
                        }
                    }
                }
                break;

            case R.id.tv_option_image_content:
                // With no videos no adapter was attached, and there is nothing to select.
                if (adapter == null) {
                    break;
                }
                // Toggles select-all: when fewer videos are selected than listed, every video is
                // selected; otherwise the selection is cleared.
                if (selectedItems.size() < videoItems.size()) {
                    selectedItems.clear();
                    selectedItems.addAll(videoItems);
                    Analytics.track("glry_ful");
                    updateItemChecks(true);
                } else {
                    selectedItems.clear();
                    updateItemChecks(false);
                }
                updateTitleAndButton();
                break;

            default:
                break;
        }
    }

    /**
     * Keeps its own list of items; callers change videoItems and then call setItems and
     * notifyDataSetChanged for the grid to follow.
     */
    final class VideoAdapter extends RecyclerView.Adapter {

        List<AssetBean> items = new ArrayList<AssetBean>();
        VideoHolder.Listener listener;

        /**
         * Also sets the activity's displayOptions and imageLoader fields, so the loader used in
         * binding exists as soon as an adapter is made.
         */
        public VideoAdapter(VideoHolder.Listener listener) {
            this.listener = listener;
            displayOptions = new com.leo.imageloader.AppSettings.Builder()
                    .setLoadingRes(R.drawable.photo_bg_loading)
                    .setEmptyRes(R.drawable.photo_bg_loading).setErrorRes(R.drawable.photo_bg_loading)
                    .setSkipMemoryCache(false).setDiskCache(true).considerExifParams(true).setPixelFormat(Bitmap.Config.RGB_565)
                    .setScaleType(ImageScaleType.EXACTLY).
                            setTransformation(new BitmapDisplayer() {
                                @Override
                                public void display(Bitmap loadedBitmap, ImageAware imageAware, LoadedFrom from) {

                                }
                            }).build();
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            VideoHolder h = (VideoHolder) holder;
            String filePath = "";

            final int pos = position;
            if (null != items) {
                if (position < items.size()) {
                    AssetBean photo = items.get(position);
                    long mediaId = photo.getId();
                    final StringBuilder sb = new StringBuilder();

                    h.selectIcon.setVisibility(View.VISIBLE);

                    // The check icon is recomputed from selectedItems on every bind, which is what
                    // lets the notify calls in updateItemChecks and onHideFinished refresh checks
                    // that are off screen.
                    if (selectedItems.contains(items.get(position))) {
                        h.selectIcon.setImageResource(R.drawable.check);
                    } else {
                        h.selectIcon.setImageResource(R.drawable.uncheck);
                    }
                    h.durationText.setText(photo.getDuration());

                    sb.append("thumbnail://").append(mediaId);


                    filePath = sb.toString();
                }
                Logger.debug(logTag, "position:" + pos + ";filePath :" + filePath);

                final ImageView thumbView = h.thumbnail;
                // The tag records which URI this ImageView now wants, so callbacks for a URI
                // requested before the holder was rebound no longer match and are ignored.
                thumbView.setTag(filePath);
                imageLoader.loadImage(filePath, new ImageSize(232, 232), new ImageLoadListener() {

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                        if (imageUri.equals(thumbView.getTag())) {
                            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumbView.setImageBitmap(loadedBitmap);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (imageUri.equals(thumbView.getTag())) {
                            thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
                            thumbView.setImageResource(R.drawable.photo_bg_loading);
                        }
                    }
                });

                // Selection toggles on ACTION_UP, so a scroll that starts on a cell (the grid takes
                // it over with ACTION_CANCEL) selects nothing. Returning true consumes the gesture,
                // so touches inside the container do not also reach the holder's click listener on
                // the root view.
                h.container.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(400).start();
                                break;
                            case MotionEvent.ACTION_UP:
                                v.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
                                // pos is the position at bind time; after removals the grid is
                                // rebound through notifyDataSetChanged, which refreshes it.
                                listener.onItemClick(pos);
                                break;
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item_video_grid, null);
            VideoHolder holder = new VideoHolder(view);
            holder.setListener(listener);
            return holder;
        }

        /**
         * Replaces the contents by copying the elements into this adapter's own list, so later
         * changes to the passed list are not seen until the next call.
         */
        public void setItems(List<AssetBean> items) {
            this.items.clear();
            this.items.addAll(items);
        }
    }


    /**
     * Serves both buttons of the confirmation shown when the rename probe fails; a button value of
     * 1 starts hiding, and any other value only closes the dialog.
     */
    private final class DialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {

                case 1:
                    // This dialog is only shown on the branch where classifyName is not empty, so
                    // this check passes whenever the dialog is in use.
                    if (!TextUtils.isEmpty(classifyName)) {
                        showProgress(getString(R.string.tips), getString(R.string.app_hide_image) + "...", true);
                        startHiding(classifyName);
                    }
                    hideDialog.dismiss();
                    break;

                default:
                    hideDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Runs the hide on a background thread through AsyncExecutor and reports through
     * messageHandler, because Android views and dialogs may only be touched on the main thread.
     */
    private void startHiding(final String classifyName) {
        isHiding = true;
        final Runnable hideTask = new Runnable() {

            @Override
            public void run() {
                Logger.debug(logTag, "startDoingBack");

                LocalPrivacyManager fm = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");
                // Whether the current item is hidden; allHidden, which the message sends, stays
                // true only while every item processed was.
                Boolean isSuccess = true;
                boolean allHidden = true;
                // Works on a clone, so changes to selectedItems on the main thread during the run
                // do not disturb the loop.
                ArrayList<AssetBean> list = (ArrayList<AssetBean>) selectedItems.clone();
                selectedSnapshot = list;

                //隐藏提示用
                FileUtil.setHideStatus(-1);

                if (null != list && list.size() > 0) {
                    // All records of one run are written between beginBatch and
                    // endBatch.
                    fm.beginBatch();
                    for (AssetBean photo : list) {
                        // Checked before each video, so cancelling the progress dialog stops the
                        // run after the current one; a stopped run still sends its result.
                        if (isHiding) {
                            isSuccess = true;
                            hiddenPaths.add(photo.getPath());
                            String targetPath = FileUtil.getTargetPath(photo.getPath());
                            try {
                                // The target is the mapped path plus the .xtmv suffix, the same
                                // suffix that the rename probe and the copy fallback use.
                                targetPath = targetPath + ".xtmv";
                                ManagerRegistry.getManager("mgr_local_privacy");
                                if (LocalPrivacyManager.isFileAccessible(photo.getPath())) {
                                    String recordPath = FileUtil.moveToHidden(VideoGridActivity.this, FileUtil.normalizePath(photo.getPath()), targetPath);
                                    // A video that could not be moved (another volume) takes the
                                    // copy fallback like any other failure.
                                    if (TextUtils.isEmpty(recordPath)) {
                                        throw new IllegalStateException("not moved: " + photo.getPath());
                                    }
                                    FileUtil.hideToClassify(recordPath, classifyName, VideoGridActivity.this, photo.getDuration());
                                    FileUtil.removeFromMediaStore(photo.getPath(), VideoGridActivity.this);
                                    // Removing the moved video from videoItems drops it from the
                                    // refreshed grid and from the title counts.
                                    videoItems.remove(photo);
                                } else {
                                    hiddenPaths.remove(photo.getPath());
                                    isSuccess = false;
                                }
                            } catch (Exception e) {
                                isSuccess = false;
                            }
                            Logger.debug(logTag, "isSuccess : " + isSuccess);
                            // A failed move or an inaccessible file falls back to copying, and the
                            // copy only counts as hidden under the result and status test below.
                            if (!isSuccess) {
                                String result = FileUtil.copyToHidden(VideoGridActivity.this, photo.getPath(), ".xtmv");
                                Logger.debug(logTag, "result :" + result);
                                if (result != null && !"-1".equals(result) && !"-2".equals(result) && FileUtil.getHideStatus() == 1) {
                                    isSuccess = true;
                                    FileUtil.hideToClassify(result, classifyName, VideoGridActivity.this, photo.getDuration());
                                } else {
                                    Logger.debug("testHidePic", "file is empy");
                                }
                            }
                            // Example: with three videos where only the second fails both ways,
                            // allHidden ends false, so onHideFinished reports failure even though
                            // two videos were hidden.
                            allHidden = allHidden && isSuccess;
                        } else {
                            break;
                        }
                    }
                }
                fm.endBatch();

                if (messageHandler != null) {
                    Message msg = new Message();
                    msg.obj = allHidden;
                    msg.what = MSG_HIDE_SUCCESS;
                    messageHandler.sendMessage(msg);
                }
            }
        };
        AsyncExecutor.runInBackground(hideTask);
    }

    /**
     * Created in a field initializer during construction on the main thread, so it is bound to the
     * main looper and runs onHideFinished there.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_SUCCESS:
                    boolean success = (Boolean) msg.obj;
                    onHideFinished(success);
                    break;
                default:
                    break;
            }
        }

    };
    private ArrayList<AssetBean> selectedSnapshot = new ArrayList<AssetBean>();

    /**
     * The selection is always cleared. Failure shows a toast and keeps the screen open with the
     * videos left; success refreshes the data, returns RESULT_OK and finishes.
     */
    private void onHideFinished(boolean success) {
        selectedItems.clear();
        // videoItems has already lost the videos that were moved, so rebinding shows only those
        // left.
        if (!success) {
            Toast fail = Toast.makeText(this, getString(R.string.app_hide_video_fail), Toast.LENGTH_SHORT);

            fail.show();
            dismissProgress();
            updateTitleAndButton();
            if (null != adapter) {
                adapter.setItems(videoItems);
                adapter.notifyDataSetChanged();
            }
        } else {
            // A status of 1 after the run shows a second notice in hideDialog, replacing the
            // earlier confirmation object; its confirm button finishes the activity.
            if (FileUtil.getHideStatus() == 1) {
                hideDialog = new ConfirmDialog(this);
                hideDialog.setTitle(getString(R.string.no_image_hide_dialog_title));
                hideDialog.setSubtitle(getString(R.string.no_image_hide_dialog_content));
                hideDialog.setRightButtonText(getString(R.string.confirm));
                hideDialog.setLeftButtonText(getString(R.string.cancel));
                hideDialog.setCanceledOnTouchOutside(false);
                hideDialog.setRightButtonListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideDialog.dismiss();
                        finish();
                    }
                });
                if (!isFinishing()) {
                    hideDialog.show();
                }
            }

            LocalPrivacyManager fm = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");
            fm.refresh();
            Logger.info("testcancelHide", "mVideoItems size : " + videoItems.size());
            // With videos left, the grid and counts are reloaded; in either case the progress
            // dialog is closed.
            if (videoItems.size() > 0) {
                selectedPositions.clear();
                dismissProgress();
                updateTitleAndButton();
                if (null != adapter) {
                    adapter.setItems(videoItems);
                    adapter.notifyDataSetChanged();
                }
            } else {
                dismissProgress();
            }
            // Set on every success, including when the notice keeps the screen open.
            setResult(RESULT_OK);
            // With the notice shown, the activity closes when it is confirmed.
            if (FileUtil.getHideStatus() != 1) {
                finish();
            }
        }
    }

    /**
     * Clears all lists and stops the loader; a hide that is still running keeps its own clone of
     * the selection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        selectedItems.clear();
        pendingObjects.clear();
        hiddenPaths.clear();
        videoItems.clear();
        selectedPositions.clear();
        // imageLoader is only set once an adapter exists, hence the null check.
        if (imageLoader != null) {
            imageLoader.stop();
        }

        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * The title shows selected/total, so folder Camera with 2 of 5 videos selected reads
     * "Camera(2/5)". The button is enabled only with a selection, and the all-tick icon appears
     * only when every video is selected.
     */
    private void updateTitleAndButton() {
        if (selectedItems.size() > 0) {
            titleBar.setTitle(folder.getName() + "(" + selectedItems.size() + "/" + videoItems.size() + ")");
            bottomButton.setEnabled(true);
            if (selectedItems.size() == videoItems.size()) {
                titleBar.setOptionImage(R.drawable.icon_all_tick);

            } else {
                titleBar.setOptionImage(R.drawable.icon_tick);

            }
        } else {
            titleBar.setTitle(folder.getName() + "(0/" + videoItems.size() + ")");
            bottomButton.setEnabled(false);
            titleBar.setOptionImage(R.drawable.icon_tick);
        }
    }

    /**
     * Reuses one dialog until dismissProgress clears it; its cancel listener clears isHiding,
     * which is how a running hide is stopped.
     */
    private void showProgress(String title, String message,
                              boolean isCancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isHiding = false;
                }
            });
        }
        progressDialog.setCancelable(isCancelable);
        progressDialog.setBottomButtonVisible(isCancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(title);
        progressDialog.setSubtitle(message);

        progressDialog.show();
    }

    /**
     * Setting the field to null makes the next showProgress build a fresh dialog with its
     * listener; if dismiss throws, the trace is printed and the field is kept.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from ChooseClassifyActivity. When isSd is false the selected items are
        // dropped from the local list before finishing; when true the list is left as is. The
        // chooser reports a finished hide as 2003, with no data.
        if (resultCode == RESULT_OK || resultCode == 2003) {
            switch (requestCode) {
                case 1:
                    // data may be null, as with result 2003, in which case isSd counts as false
                    // and the selected videos are removed.
                    boolean isSd = data != null && data.getBooleanExtra("isSd", false);
                    if (!isSd) {
                        videoItems.removeAll(selectedItems);
                    }
                    // Handled as a success, so it sets RESULT_OK and finishes unless the hide
                    // status is 1.
                    onHideFinished(true);
                    break;

            }
        }
    }
}
