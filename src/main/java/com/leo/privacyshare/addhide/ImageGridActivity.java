/*
 * Shows one folder's photos in a three-column grid, lets the user pick some, and moves the picked
 * files into hidden storage under a classify name. onCreate either uses an ImageFolder passed in
 * the intent or loads one by position on a background thread, then posts it as message 25 to
 * messageHandler, which builds the adapter. Taps go from the adapter's touch listener to
 * onItemClick, which updates selectedImages and the title through refreshTitleAndCount. The bottom
 * bar either opens ChooseClassifyActivity or starts hideImages, whose worker posts message 27 with
 * a result code to onHideFinished. The chooser's result also ends in onHideFinished, and images
 * and selectedImages are read and changed by both the main thread and the hide worker.
 */
package com.leo.privacyshare.addhide;

import android.animation.ValueAnimator;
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

import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageSize;
import com.leo.basesecret.R;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.data.model.ImageFolder;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.GridSpacingDecoration;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.widget.dialog.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImageGridActivity extends BaseActivity implements View.OnClickListener, PhotoHolder.Listener {
    public static final String TAG = ImageGridActivity.class.getSimpleName();

    private GridLayoutManager layoutManager;
    private ImageAdapter adapter;
    private AppSettings settings;
    private ImageLoader imageLoader;
    private Button bottomBar;
    private CommonTitleBar titleBar;
    private ProgressDialog loadingDialog;
    ConfirmDialog confirmDialog;
    private ProgressDialog progressDialog;
    private EditDialog waitDialog;

    private ImageView loadingImage;

    private ImageSize frameSize;

    private AssetBean currentItem;
    CustomRecyclerView recyclerView;
    ImageFolder folder;
    int position;
    private int mode = 1;// 0预览图片 1选择图片
    /**
     * Beans the user has checked. contains and remove match entries by AssetBean equality, and
     * this list is what the chooser receives and what the hide worker iterates.
     */
    private ArrayList<AssetBean> selectedImages = new ArrayList<>();
    /**
     * Adapter positions in the order they were tapped, kept alongside selectedImages by
     * onItemClick and cleared after a hide pass that leaves photos.
     */
    private LinkedList<Integer> selectedPositions = new LinkedList<>();



    List<AssetBean> images = new ArrayList<>();
    /**
     * Used only together with mode 0, where it decides whether selection icons are drawn and
     * whether the back key clears the selection instead of closing.
     */
    private boolean selectMode = false;

    /**
     * Set true by hideImages and false when the progress dialog is cancelled. The worker reads it
     * before each file to stop early, and onHideFinished reads it to choose the failure toast.
     */
    boolean hiding = false;
    private String classifyName = "";

    int posX = 0;
    int posY = 0;

    /**
     * Written by the hide worker and by onActivityResult, then handed to onHideFinished. "3" is
     * the starting value, "4" means there was too little space, and other values come from
     * FileUtil.copyToHidden.
     */
    private String resultCode = "";
    /**
     * Target path plus the hidden suffix for the file being processed. It is rebuilt for each file
     * in the loop.
     */
    private String hiddenName = "";

    /**
     * Length of the file being processed. The copy fallback uses it to check free space.
     */
    private long fileSize = 1L;

    /**
     * Set by onHideFinished and returned to the caller as the "needrefresh" extra when the screen
     * closes with result 10004.
     */
    private boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);

        // The span count of 3 must match the 3 given to GridSpacingDecoration below, or the
        // spacing would be worked out for a different number of columns.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView = (CustomRecyclerView) findViewById(R.id.image_gallery_image);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(8);
        // With no item animator, the notifyItemRangeChanged and notifyDataSetChanged calls below
        // redraw cells without change animations.
        recyclerView.setItemAnimator(null);
        int spacing = AppUtil.dpToPx(this, 3.0f);
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, spacing, true));

        bottomBar = (Button) findViewById(R.id.bottom_bar);

        titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        titleBar.setTitle("");
        titleBar.setOptionImage(R.drawable.icon_tick);
        titleBar.setOptionImageVisibility(View.VISIBLE);
        titleBar.setOptionListener(this);
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        loadingImage = (ImageView) findViewById(R.id.pb_loading_pic);
        // The bar stays disabled until refreshTitleAndCount sees at least one selection.
        setBottomBarEnabled(false);

        Intent intent = getIntent();

        // A missing extra means select mode (1), so selection icons are shown from the start.
        mode =intent.getIntExtra("mode",1);
        classifyName = intent.getStringExtra("classify_name");

        Bundle bundle = intent.getExtras();
        Object obj = bundle.get("data");
        // Only an ImageFolder under "data" is used. Anything else leaves folder null, and the
        // folder is then loaded by the "pos" index.
        if (obj != null && obj instanceof ImageFolder) {
            folder = (ImageFolder) obj;
        }
        if (folder == null) {
            position = intent.getIntExtra("pos", 0);
        }
        if (folder != null) {
            images = folder.getImages();
            titleBar.setTitle(folder.getName());
        }


        // Must run before any ImageAdapter binds, because binding uses imageLoader.
        initServices();
        // classify_name is read again from the same intent, so classifyName keeps the value set
        // above. posX and posY are taken from here too.
        Intent i=getIntent();
        classifyName=i.getStringExtra("classify_name");
        posX=i.getIntExtra("posX", 0);
        posY=i.getIntExtra("posY", 0);
        // With no folder yet, the spinner stays up and the grid stays hidden until message 25
        // arrives.
        if(folder==null){
            loadingImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            AsyncExecutor.runInBackground(new Runnable() {

                public void run() {

                    List<AssetBean> image=null;
                    // If images were loaded, a new folder holding just those images replaces the
                    // loaded one. If nothing was loaded, a folder with an empty name and the null
                    // list is posted, and the grid keeps its empty list.
                    folder = LocalPrivacyManager.loadImageFolder(position, ImageGridActivity.this);
                    if(folder!=null&&folder.getImages()!=null){
                        image=folder.getImages();
                    }
                    if(image!=null){
                        folder=new ImageFolder();
                        folder.setImages(image);
                    }
                    if(folder==null){
                        folder=new ImageFolder();
                        folder.setImages(image);
                        folder.setName("");
                    }
                    // onDestroy sets messageHandler to null, so a load that ends after the
                    // activity is gone posts nothing.
                    if(messageHandler!=null){
                        Message message=new Message();
                        message.what=25;
                        message.obj=folder;
                        messageHandler.sendMessage(message);
                    }
                }
            });
        }else{
            // A folder from the intent is shown at once. The title stays the bare folder name
            // until the first selection calls refreshTitleAndCount.
            loadingImage.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
            adapter = new ImageAdapter(this);
            adapter.setData(images);
            recyclerView.setAdapter(adapter);

            ValueAnimator anim =   ValueAnimator.ofFloat(0.0f, 1.0f);
            anim.setDuration(400);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                public void onAnimationUpdate(ValueAnimator va){
                }
            });
            anim.start();
        }
        bottomBar.setOnClickListener(this);
    }

    private void setBottomBarEnabled(boolean enable){
           bottomBar.setEnabled(enable);
    }

    /**
     * Shows "name(selected/total)" and sets the tick icon and bar state. For example, 2 of 10
     * gives "(2/10)", the plain tick and an enabled bar. 10 of 10 gives the all-tick icon. 0 gives
     * "(0/10)" and a disabled bar. folder must be non-null here.
     */
    private void  refreshTitleAndCount(){

        if(selectedImages.size() > 0){
            titleBar.setTitle(folder.getName() + "(" + selectedImages.size()+"/"+images.size() +")" );
            setBottomBarEnabled(true);
            if (selectedImages.size() == images.size()){
                titleBar.setOptionImage(R.drawable.icon_all_tick);
            } else {
                titleBar.setOptionImage(R.drawable.icon_tick);
            }
        } else {
            titleBar.setTitle(folder.getName() + "(0/" + images.size() + ")" );
            titleBar.setOptionImage(R.drawable.icon_tick);
            setBottomBarEnabled(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // In preview mode with selection turned on, back leaves selection (clearing checks and
        // hiding the bar) instead of closing the screen.
        if(mode == 0 && selectMode){
            selectMode = false;
            selectedImages.clear();
            adapter.notifyDataSetChanged();
            bottomBar.setVisibility(View.GONE);
            titleBar.setOptionImage(R.drawable.icon_tick);
            refreshTitleAndCount();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called from onCreate and again from every ImageAdapter constructor. Each call reassigns the
     * options, frame size and the shared ImageLoader instance.
     */
    private void initServices() {
        settings = ImageOptions.createPlainOptions();
        frameSize = ImageOptions.getFrameSize();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping queued messages and then the handler itself stops both background workers from
        // delivering 25 or 27 to a destroyed activity.
        if(messageHandler!=null){
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler=null;
        }
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.destroy();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Loading stops as soon as the screen starts closing, before onDestroy also destroys the
        // loader.
        if (imageLoader!=null){
            imageLoader.stop();
        }
    }

    /**
     * Created while the activity is being built on the main thread, so both background workers
     * reach the UI only through this handler.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Replaces any adapter with one built from the loaded images, then shows the
                // "(0/total)" title.
                case 25:
                    loadingImage.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    if (folder != null && folder.getImages() != null) {
                        images = folder.getImages();
                        titleBar.setTitle(folder.getName());
                    }
                    adapter = new ImageAdapter(ImageGridActivity.this);
                    adapter.setData(images);
                    recyclerView.setAdapter(adapter);

                    refreshTitleAndCount();
                    break;
                case 27:
                    // msg.obj is the result code string set by the hide worker.
                    onHideFinished((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public final  void onItemClick(int position){
        // Turns the adapter position into a child index by subtracting the first visible position.
        // For example, a tap on item 8 with item 6 first on screen reads child 2. The tap then
        // toggles the check icon and both selection lists.
        int childIndex = position - layoutManager.findFirstVisibleItemPosition();
        View cellView = recyclerView.getChildAt(childIndex);
        ImageView indicator = (ImageView) cellView.findViewById(R.id.photo_select);
        if (!selectedImages.contains(images.get(position))) {
            indicator.setImageResource(R.drawable.check);
            selectedImages.add(images.get(position));
            selectedPositions.add(position);
        } else {


            indicator.setImageResource(R.drawable.uncheck);
            selectedImages.remove(images.get(position));
            // Boxing with Integer.valueOf makes LinkedList remove the value itself. remove(int)
            // would instead remove by index.
            selectedPositions.remove(Integer.valueOf(position));
        }
        refreshTitleAndCount();

        // Returns the cell to full size after the touch listener shrank it to 0.95 on ACTION_DOWN.
        cellView.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(150)
                .start();
    }

    /**
     * Keeps its own copy of the bean list. setData clears it and copies the list in, so later
     * changes to images appear only after setData is called again.
     */
    public final class ImageAdapter extends RecyclerView.Adapter {

        private List<AssetBean> items = new ArrayList<>();
        PhotoHolder.Listener listener;

        public ImageAdapter(PhotoHolder.Listener listener){
            this.listener = listener;
            initServices();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            PhotoHolder holder = (PhotoHolder)viewHolder;
            // Positions past the copied list skip drawing but still get a touch listener.
            if(position < items.size()){
                final AssetBean item = items.get(position);
                long  imageId = item.getId();
                String path = item.getPath();
                // Icons are shown in select mode (1) or in preview mode once selectMode is on.
                // Their check state is read from selectedImages, so recycled cells show the right
                // state.
                if (mode != 0 || selectMode) {
                    holder.selectIcon.setVisibility(View.VISIBLE);
                    if (selectedImages.contains(item)) {
                        holder.selectIcon.setImageResource(R.drawable.check);
                    } else {
                        holder.selectIcon.setImageResource(R.drawable.uncheck);
                    }
                } else {
                    holder.selectIcon.setVisibility(View.GONE);
                }

                // The thumbnail key is built from the image id. Storing it as the view's tag lets
                // the callbacks below ignore results meant for a cell that has since been rebound
                // to another image.
                final String url = "thumbnailimage://" + imageId;
                final ImageView thumbnail = holder.thumbnail;
                thumbnail.setTag(url);
                // Thumbnails are requested at 232 by 232. Failed or cancelled loads leave the
                // loading placeholder in place.
                imageLoader.loadImage(url, new ImageSize(232, 232), new ImageLoadListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                        if (arg0.equals(thumbnail.getTag())) {
                            thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                            thumbnail.setImageResource(R.drawable.photo_bg_loading);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                        if (arg0.equals(thumbnail.getTag())) {
                            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumbnail.setImageBitmap(arg2);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {

                    }
                });
                if (FileUtil.isGif(path)) {
                    holder.gifFlag.setVisibility(View.VISIBLE);
                } else {
                    holder.gifFlag.setVisibility(View.GONE);
                }
            }
            // Set again on every bind, replacing the old listener, so each cell reports the
            // position it was last bound to.
            holder.container.setOnTouchListener(new View.OnTouchListener() {


                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (listener != null) {
                        switch (motionEvent.getAction()) {
                            // Press feedback: shrink to 0.95 in 50 ms. A cancelled gesture
                            // restores full size, and a release hands off to onItemClick, which
                            // restores it in 150 ms.
                            case MotionEvent.ACTION_DOWN: {
                                view.animate().scaleX(0.95f)
                                        .scaleY(0.95f)
                                        .setDuration(50)
                                        .start();
                                break;
                            }
                            case MotionEvent.ACTION_CANCEL: {
                                view.animate().scaleX(1.0f)
                                        .scaleY(1.0f)
                                        .setDuration(50)
                                        .start();
                                break;
                            }
                            case MotionEvent.ACTION_UP: {
                                listener.onItemClick(position);
                                break;
                            }
                        }
                        // Returning true takes the whole gesture so ACTION_UP arrives here. With
                        // no listener the touch is passed on.
                        return true;
                    }
                    return false;
                }
            });
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PhotoHolder holder = null;
            View v =LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image,null);
            holder = new PhotoHolder(v);
            holder.listener = this.listener;
            return holder;
        }

        @Override
        public int getItemCount() {
            // items is created in the field initializer and never reassigned here, so the null
            // branch only guards against that changing.
            return items == null ? 0 : items.size();
        }

        public void setData(List<AssetBean> list) {
            items.clear();
            items.addAll(list);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The tick in the title toggles select-all. For example, 3 of 10 selected becomes all
            // 10, and 10 of 10 becomes none. setAllChecked repaints the cells, then the title is
            // refreshed.
            case R.id.tv_option_image_content:
                // While the folder is still loading there is no adapter and nothing to select.
                if (adapter == null) {
                    break;
                }
                if(selectedImages.size()<images.size()){
                    selectedImages.clear();
                    selectedImages.addAll(images);
                    Analytics.track("glry_ful");
                    setAllChecked(true);

                } else {
                    selectedImages.clear();
                    setAllChecked(false);
                }
                refreshTitleAndCount();
				break;
            case R.id.bottom_bar:
                // Nothing selected means the tap does nothing. The bar is normally disabled in
                // that state anyway.
                if (selectedImages == null || selectedImages.size() <= 0) {
                } else {
                    if(TextUtils.isEmpty(classifyName)){
                        // Without a classify name the chooser gets the selected list and handles
                        // the hide itself. Its answer comes back to onActivityResult under request
                        // code 1.
                        Intent i = new Intent(this, ChooseClassifyActivity.class);
                        i.putExtra("extra_choose_list", selectedImages);
                        i.putExtra("extra_from", 1);
                        startActivityForResult(i, 1);
                    }  else {
                        // Only the first selected file is tested. It is renamed to its path plus
                        // the hidden suffix and renamed straight back, so the file ends where it
                        // started.
                        File src = new File(selectedImages.get(0).getPath());
                        File dest = new File(selectedImages.get(0).getPath() + ".xtmi");
                        // a successful rename means the file can be moved in place instead of copied
                        boolean enableRename = src.renameTo(dest);
                        if (enableRename) {
                            dest.renameTo(src);
                            // A cancelable progress dialog is shown before the worker starts, so
                            // cancelling can clear hiding between files.
                            showProgress(getString(R.string.tips), getString(R.string.app_hide_image) + "...", true);
                            hideImages(classifyName);
                        } else {
                            // When the rename test fails, the user is asked to confirm copying.
                            // Both buttons go to dialogClickListener.
                            confirmDialog = new ConfirmDialog(this);
                            confirmDialog.setTitle(getString(R.string.hide_copy_title));
                            confirmDialog.setSubtitle(getString(R.string.hide_copy_content));
                            confirmDialog.setRightButtonText(getString(R.string.confirm));
                            confirmDialog.setLeftButtonText(getString(R.string.cancel));
                            confirmDialog.setCanceledOnTouchOutside(false);
                            confirmDialog.setLeftButtonListener(dialogClickListener);
                            confirmDialog.setRightButtonListener(dialogClickListener);
                            if (!isFinishing()) {
                                confirmDialog.show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Attached cells get their icon set directly. Off-screen positions are then marked changed so
     * they rebind from selectedImages. For example, with 30 items and items 6 to 14 on screen,
     * positions 0 to 5 and 15 to 29 are notified.
     */
    private void setAllChecked(boolean  isAll){
        ImageView temp;

                int  childCount=recyclerView.getChildCount();
                if(isAll){
                    for(int i=0;i<childCount;i++){
                        temp=(ImageView) recyclerView.getChildAt(i)
                                .findViewById(R.id.photo_select);
                        temp.setImageResource(R.drawable.check);
                    }
                } else{
                    for (int i = 0; i <childCount;i++){
                        temp=(ImageView) recyclerView.getChildAt(i)
                                .findViewById(R.id.photo_select);
                        temp.setImageResource(R.drawable.uncheck);
                    }
                }

        if (layoutManager.findFirstVisibleItemPosition() > 0) {
            adapter.notifyItemRangeChanged(0, layoutManager.findFirstVisibleItemPosition());
        }
        int lastVisibleItemPosition=layoutManager.findLastVisibleItemPosition();
        if(lastVisibleItemPosition<adapter.getItemCount()){
            adapter.notifyItemRangeChanged(lastVisibleItemPosition+1, adapter.getItemCount()-1-lastVisibleItemPosition);
        }
    }
    /**
     * One dialog is built and then reused for later passes. Its cancel listener clears hiding,
     * which the worker checks before each file.
     */
    private void showProgress(String aTitle, String aMessage, boolean aIsHiding) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface aDialog) {
                    hiding = false;
                }
            });
        }

        loadingDialog.setCancelable(aIsHiding);
        loadingDialog.setBottomButtonVisible(aIsHiding);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setTitle(aTitle);
        loadingDialog.setSubtitle(aMessage);
        loadingDialog.show();
    }


    /**
     * A hide pass that succeeded closes the activity. Hide status 1 shows a notice first, but only
     * if the activity is not already finishing, and the activity closes when it is confirmed.
     */
    private void onHideFinished(String resultCode) {
        // The flag reaches the caller only if the screen closes through the 10004 result below.
        needRefresh = true;
        selectedImages.clear();
        // Hide status is set by the worker: -1 at the start of a pass and 0 after each successful
        // move. With status 1 the screen waits for the notice instead of closing on its own.
        if (FileUtil.getHideStatus() == 1) {
            confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle(getString(R.string.no_image_hide_dialog_title));
            confirmDialog.setSubtitle(getString(R.string.no_image_hide_dialog_content));
            confirmDialog.setRightButtonText(getString(R.string.confirm));
            confirmDialog.setLeftButtonText(getString(R.string.cancel));
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface aDialog, int aWhich) {
                    confirmDialog.dismiss();
                    finish();
                }
            });
            if(!isFinishing()){
                confirmDialog.show();
            }
        }
        // Photos are left: the dialog is dropped, the title is refreshed and the adapter is
        // rebuilt from the trimmed images list.
        if (images.size() > 0) {
            selectedPositions.clear();
            try {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            } catch (Exception e) {
            }
            refreshTitleAndCount();

            if (adapter!=null){
                adapter.setData(images);
                adapter.notifyDataSetChanged();
            }

        } else if("0".equals(resultCode)) {
            if (adapter!=null){
                adapter.setData(images);
                adapter.notifyDataSetChanged();
            }

        } else if (FileUtil.getHideStatus() != 1) {
            Intent data = new Intent();
            data.putExtra("needrefresh", needRefresh);
            this.setResult(10004, data);
            finish();
        }
        ((LocalPrivacyManager)ManagerRegistry.getManager("mgr_local_privacy")).refresh();
        // A pass of this screen that was cancelled, or that left photos for lack of space ("4") or
        // a failed copy ("-1", "-2"), keeps the grid open with the photos left.
        if ((!hiding && !TextUtils.isEmpty(classifyName)) || "4".equals(resultCode)
                || "-1".equals(resultCode) || "-2".equals(resultCode)) {
            Toast.makeText(this, R.string.app_hide_image_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only for results other than "4", "-1" and "-2", and only if the pass was not
        // cancelled or had no classify name.
        Toast.makeText(this, "Hidden successfully!", Toast.LENGTH_SHORT).show();
        this.setResult(RESULT_OK);
        if (FileUtil.getHideStatus() != 1) {
            finish();
        }
    }

    private void hideImages(final String classifyName) {
        // Set before the worker starts, so the cancel check in the loop passes for the first file.
        hiding = true;
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                LocalPrivacyManager fileManager = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");
                // The code posted at the end is whatever the last copy attempt left. For example,
                // a failed copy returning "-1" followed by a successful move still posts "-1",
                // because a move does not change resultCode.
                resultCode = "3";
                try {
                    FileUtil.setHideStatus(-1);
                    if (selectedImages != null && selectedImages.size() > 0) {
                        // The loop walks a shallow copy, so taps on the main thread that change
                        // selectedImages cannot break the iteration.
                        Iterator<AssetBean> i = ((ArrayList<AssetBean>) selectedImages.clone()).iterator();
                        ArrayList<AssetBean> list = new ArrayList<>();
                        // beginBatch and endBatch bracket the whole batch. An exception skips
                        // endBatch and goes straight to the catch.
                        fileManager.beginBatch();
                        while (i.hasNext()) {
                            currentItem = i.next();
                            // A cancelled pass stops here and leaves the remaining files
                            // untouched.
                            if (!hiding) {
                                break;
                            }
                            File imageFile = new File(currentItem.getPath());
                            fileSize = imageFile.length();
                            hiddenName = FileUtil.getTargetPath(currentItem.getPath());
                            hiddenName += ".xtmi";
                            // An empty result is treated as a failed move and leads to the copy
                            // fallback.
                            String hidden = FileUtil.moveToHidden(ImageGridActivity.this, currentItem.getPath(), hiddenName);
                            if (TextUtils.isEmpty(hidden)) {
                                // moving failed, fall back to copying when there is enough space
                                String categoryPath = currentItem.getCategoryPath();
                                String[] storage = FileUtil.getStoragePaths(ImageGridActivity.this);
                                if (storage != null) {
                                    boolean hasSpace = FileUtil.hasEnoughSpace(fileSize, storage[0], 10);
                                    resultCode = "4";
                                    if (hasSpace) {
                                        resultCode = FileUtil.copyToHidden(ImageGridActivity.this, currentItem.getPath(), ".xtmi");
                                        if (resultCode != "-1" && resultCode != "-2") {
                                            hidden = resultCode;
                                            FileUtil.hideToClassify(hidden, classifyName, ImageGridActivity.this, categoryPath);
                                        }
                                    }
                                }
                            } else {
                                // A successful move sets the hide status to 0. The file is then
                                // filed under the classify name with its category path.
                                FileUtil.setHideStatus(0);
                                FileUtil.hideToClassify(hidden, classifyName, ImageGridActivity.this, currentItem.getCategoryPath());

                                // The media store entry is removed only once the source file is
                                // really gone.
                                if (!new File(currentItem.getPath()).exists()) {
                                    FileUtil.removeFromMediaStore(currentItem.getPath(), ImageGridActivity.this);
                                }
                                // Only moved files are collected. Copied files stay in images and
                                // remain in the grid.
                                list.add(currentItem);
                            }
                        }
                        Logger.log(TAG, "" + list.size());
                        if(list.size() > 0){
                            // images is changed on this worker thread. The main thread sees the
                            // result when message 27 calls onHideFinished.
                            images.removeAll(list);
                        }
                        fileManager.endBatch();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Message 27 is posted even after an exception, so the UI always leaves the hiding
                // state.
                if (messageHandler != null) {
                    Message msg = new Message();
                    msg.obj = resultCode;
                    msg.what = 27;
                    messageHandler.sendMessage(msg);
                }
            }
        });
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface aDialog, int aWhich) {
            // Value 1 starts the hide with the progress dialog, but only when a classify name
            // exists. Any other value just dismisses the dialog.
            switch (aWhich) {
                case 1:
                    if (!TextUtils.isEmpty(classifyName)) {
                        showProgress(getString(R.string.tips), getString(R.string.app_hide_image) + "...", true);
                        hideImages(classifyName);
                    }
                    confirmDialog.dismiss();
                    break;

                default:
                    confirmDialog.dismiss();
                    break;
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the chooser reports "isSd" true, the selected images are left in the list. Either
        // way the normal hide-finished path runs with code "3". The chooser reports a finished
        // hide as 2003, with no data.
        if((RESULT_OK == resultCode || 2003 == resultCode) && requestCode == 1){
            // The field is set here because the resultCode parameter of this method hides it.
            this.resultCode = "3";
            boolean isSd = data != null && data.getBooleanExtra("isSd", false);
            if (!isSd) {
                // removeAll matches by AssetBean equality, so the grid loses exactly the beans
                // that were sent to the chooser.
                images.removeAll(selectedImages);
            }
            onHideFinished(this.resultCode);
        }
    }

}
