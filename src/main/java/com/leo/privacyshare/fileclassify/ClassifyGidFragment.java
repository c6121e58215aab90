/*
 * Shows the hidden images and videos of one file classify as a three-column grid inside the home
 * screen, with an edit mode for selecting items and acting on them. The host calls
 * updateClassifyItemsData to load a classify. That fills assetList, the list the adapter reads,
 * and themes the page; the private album may also open a lock or lock-setup overlay. In edit mode
 * the bottom bar moves the selection to another classify or to the private album, unhides it to
 * the system gallery, or deletes it. Unhide and delete post a message to workHandler, which runs
 * the batch on an RxJava computation thread; cancelling the progress dialog clears
 * operationRunning to stop the loop. Finished operations end in onOperationFinished on the UI
 * thread.
 */
package com.leo.privacyshare.fileclassify;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.CounterHolder;
import com.leo.bus.model.LinkMarker;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppConstants;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.addhide.ImageFolderActivity;
import com.leo.privacyshare.addhide.VideoFolderActivity;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fragment.LockScreenFragment;
import com.leo.privacyshare.fragment.LockSettingFragment;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.GridSpacingDecoration;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.MediaViewHolder;
import com.leo.privacyshare.ui.activity.PictureViewPager;
import com.leo.privacyshare.ui.adapter.MediaAdapter;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.DeviceProtectUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.PrefsUtil;
import com.leo.privacyshare.widget.AddFileMenu;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.MoveToPopup;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.ProgressDialog;
import com.leo.privacyshare.widget.dialog.TipDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ClassifyGidFragment extends Fragment implements View.OnClickListener,
        LocalPrivacyManager.FetchListener, MediaViewHolder.OnItemClickListener,
        MediaViewHolder.OnItemLongClickListener, AddFileMenu.AddFileMenuListener {

    static final String TAG = ClassifyGidFragment.class.getSimpleName();

    /**
     * Action codes passed to showActionDialog; they pick the dialog text and whether confirming
     * starts the delete batch or the unhide batch.
     */
    public static final int DELETE_ACTION = 1;
    public static final int UNHIDE_ACTION = 0;

    /**
     * Message codes for workHandler: START_CANCEL_OR_HIDE_PIC and START_DELETE_PIC each start one
     * batch on a computation thread.
     */
    public static final int START_CANCEL_OR_HIDE_PIC = 0;
    public static final int START_DELETE_PIC = 1;
    public static final int HIDE_FINISH = 2;

    public static final int PHOTO_REQUEST_GALLERY = 2;
    public static final int PHOTO_REQUEST_VIDEO_GALLERY = 3;
    /**
     * Request code for the picture viewer; onActivityResult also accepts it as a result code and
     * then prunes assetList to the paths the viewer returns.
     */
    public static final int PHOTO_REQUEST_VIEWPAGER = 4;
    public static final int PHOTO_REQUEST_SHAREACTIVITY = 5;

    /**
     * The message MoveDoneHandler handles once MoveToPrivateAlbumTask has moved its items.
     */
    private static final int MSG_MOVE_TO_PRIVATE_DONE = 17;

    LockManager lockManager;

    private RelativeLayout moveToButton;
    private RelativeLayout deleteButton;
    private ImageView addButton;
    private TextView moveToText;
    private TextView tvDelete;
    private View divider;

    HomeActivity homeActivity;
    FrameLayout lockLayout;
    private ConfirmDialog actionDialog;
    private Subscription lockSubscription;
    private Subscription eventSubscription;

    private View rootView;
    CommonTitleBar titleBar;
    /**
     * Set by updateClassifyItemsData; leaving edit mode, the fetch filter and the folder menu
     * actions read its name directly, so they expect a classify to be loaded first.
     */
    ClassifyItem currentClassify;
    // 17: private album, 18: any other classify
    private int classifyType = 18;
    private GridLayoutManager layoutManager;
    /**
     * Stored from updateClassifyItemsData; nothing in this class reads them.
     */
    int sectionIndex = 0;
    int sectionCount = 0;
    CustomRecyclerView recyclerView;
    private View classifyLayout;

    private LinearLayout bottomBar;
    private Context context;
    private AddFileMenu addFolderPopup;
    private GridSpacingDecoration itemDecoration;
    private View grayLayer;
    /**
     * True while a batch may proceed. requestCancelOrHide and requestDelete set it, the progress
     * dialog's cancel listener clears it, and each batch loop checks it before every item.
     */
    boolean operationRunning = false;
    private RelativeLayout addLayout;
    private RelativeLayout noPictureLayout;
    private MediaAdapter adapter;
    /**
     * The list the adapter displays; every MediaAdapter built in initViews gets this same
     * instance, so it is changed in place with clear, addAll and removeAll and never replaced.
     */
    private List<AssetBean> assetList = new ArrayList<AssetBean>();
    private MoveDoneHandler moveDoneHandler;
    private MoveToPopup moveToPopup;
    private boolean editMode = false;
    /**
     * Set just before the delete button launches the other app's image-hide screen, so the next
     * onResume reloads the data and toggles edit mode once.
     */
    private boolean returningFromAppMaster = false;

    /**
     * Moves a snapshot of the selection into the private album on a background thread, then
     * reports back through the fragment's MoveDoneHandler.
     */
    private static final class MoveToPrivateAlbumTask implements Runnable {
        /**
         * Weak, so a queued or running task does not keep a closed fragment alive; if the fragment
         * is gone, the move still happens but nothing is reported.
         */
        private WeakReference<ClassifyGidFragment> fragmentRef = null;
        private List<AssetBean> movedItems = null;

        public MoveToPrivateAlbumTask(ClassifyGidFragment fragment,
                List<AssetBean> assetList) {
            this.fragmentRef = new WeakReference<ClassifyGidFragment>(
                    fragment);
            // Copied at construction, so later changes to the adapter's selection list change
            // neither what this task moves nor what the handler later removes.
            this.movedItems = new ArrayList<AssetBean>();
            this.movedItems.addAll(assetList);
        }

        @Override
        public void run() {
            // An empty snapshot returns without moving anything or posting a message.
            if (movedItems != null && movedItems.size() > 0) {
                FileClassifyManager.getInstance().moveToClassify(movedItems, FileClassifyManager.PRIVATE_ALBUM);
                ClassifyGidFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    // The same snapshot goes as msg.obj, so the handler removes exactly the moved
                    // items from assetList on the handler's thread.
                    fragment.moveDoneHandler.obtainMessage(MSG_MOVE_TO_PRIVATE_DONE, movedItems)
                            .sendToTarget();
                }
            }
        }
    }

    /**
     * Created in onCreate with no looper argument, so it handles messages on the thread that ran
     * onCreate, the UI thread; the weak reference lets the fragment be collected while a message
     * waits.
     */
    private static final class MoveDoneHandler extends Handler {
        private WeakReference<ClassifyGidFragment> fragmentRef = null;

        public MoveDoneHandler(ClassifyGidFragment fragment) {
            this.fragmentRef = new WeakReference<ClassifyGidFragment>(
                    fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ClassifyGidFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_MOVE_TO_PRIVATE_DONE:
                        // msg.obj is the task's snapshot list; removing it before
                        // onOperationFinished lets refreshViews draw the shorter grid.
                        fragment.assetList.removeAll((List<AssetBean>) msg.obj);
                        fragment.dismissProgressDialog();
                        Toast.makeText(
                                fragment.getActivity(),
                                R.string.had_move_to_private_album,
                                Toast.LENGTH_SHORT).show();
                        fragment.onOperationFinished();
                        break;

                }
            }
        }
    }

    /**
     * The dialog is built once and reused until dismissProgressDialog drops it. Cancelling it
     * clears operationRunning, which stops a running batch before its next item.
     */
    private void showProgressDialog(String title, String content,
                                    boolean canCancel, boolean outsideCancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(homeActivity);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    operationRunning = false;
                }
            });
        }
        progressDialog.setCancelable(true);
        progressDialog.setBottomButtonVisible(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(title);
        progressDialog.setSubtitle(content);
        progressDialog.show();
    }

    private ProgressDialog progressDialog;

    /**
     * Unhides each selected file back to the system gallery and removes the handled files from the
     * grid. It runs on a computation thread from workHandler and walks a clone of the selection,
     * so the adapter's list can change meanwhile without disturbing the iterator.
     */
    private void cancelOrHideSelected() {
        LocalPrivacyManager privacyManager = (LocalPrivacyManager) ManagerRegistry
                .getManager("mgr_local_privacy");
        final ArrayList<AssetBean> selectedList = adapter.getSelectedList();
        try {
            FileUtil.setHideStatus(-1);
            if (selectedList != null && selectedList.size() > 0) {
                ArrayList<AssetBean> localcopy = (ArrayList<AssetBean>) selectedList
                        .clone();
                Iterator<AssetBean> iter = localcopy.iterator();
                AssetBean assetItem;
                String filepath;
                String result;
                ArrayList<AssetBean> movedFiles = new ArrayList<AssetBean>();
                // A batch is opened only when there is something to unhide, and it is closed both
                // at the normal end and in the catch.
                privacyManager.beginBatch();
                while (iter.hasNext()) {
                    // Checked before each file. Cancelling the progress dialog stops the loop
                    // here, and the files already handled are still removed from the grid below.
                    if (!operationRunning) {
                        break;
                    }
                    assetItem = iter.next();
                    filepath = assetItem.getPath();
                    boolean isVideo = false;
                    Logger.debug("testHidePic", "filepath : " + filepath);
                    // Files with these two extensions go through the static video unhide; every
                    // other path is unhidden as an image.
                    if (filepath.endsWith(".leotmv") || filepath.endsWith(".xtmv")) {
                        result = LocalPrivacyManager.unhideVideo(filepath);
                        isVideo = true;
                    } else {
                        result = privacyManager.unhideImage(filepath);
                    }
                    Logger.debug("testHidePic", "result : " + result);
                    Logger.debug("testHidePic", "---------------------------------------");
                    // Result strings: null, "-1" and "2" skip the file; "0" records an image path
                    // in the hide-image provider; "4" ends the loop; any other value is taken as
                    // the file's new path. Example: results "0" for an image, then "2", then
                    // "/sdcard/a.jpg" leave the first and third files in movedFiles.
                    if (result != null && !"-1".equals(result) && !"2".equals(result)) {
                        if ("0".equals(result)) {
                            // A video that returns "0" is neither recorded nor removed from the
                            // grid.
                            if (!isVideo) {
                                ContentValues values = new ContentValues();
                                values.put("image_path", filepath);
                                App.getInstance().getContentResolver()
                                        .insert(AppConstants.HIDE_IMAGE_URI,
                                                values);
                                movedFiles.add(assetItem);
                            }

                        } else {
                            if (!"4".equals(result)) {

                                // The returned path is added to the media store and the hidden
                                // path is removed from it, so the media store lists the returned
                                // path instead of the hidden one.
                                if (isVideo) {
                                    FileUtil.addVideoToMediaStore(result,
                                            context);
                                    FileUtil.removeFromMediaStore(
                                            filepath,
                                            context);
                                } else {
                                    FileUtil.addImageToMediaStore(result, context);
                                    FileUtil.removeFromMediaStore(filepath,
                                            context);
                                }
                                movedFiles.add(assetItem);
                            } else {
                                // Stops the whole batch; files after this one stay hidden, while
                                // the files already moved are still removed below.
                                break;
                            }
                        }
                    } else {
                        continue;
                    }
                }
                // The grid removal is posted to the UI thread because this method runs on a worker
                // thread and assetList backs the adapter.
                if (movedFiles.size() > 0) {
                    removeOnUiThread(movedFiles);
                }

                privacyManager.endBatch();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The batch is closed and the failure goes on to the subscriber's onError.
            privacyManager.endBatch();
            throw new RuntimeException(e);
        }
    }

    /**
     * The grid's list changes on the UI thread, together with its notify.
     */
    private void removeOnUiThread(final List<AssetBean> files) {
        AsyncExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                assetList.removeAll(files);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Deletes each selected hidden file and drops it from the media store, on a computation thread
     * from workHandler. Unlike the unhide batch, every file the loop reaches is counted as
     * removed, whatever the delete call does. A null selection does nothing.
     */
    private void deleteSelected() {
        LocalPrivacyManager privacyManager = (LocalPrivacyManager) ManagerRegistry
                .getManager("mgr_local_privacy");
        final ArrayList<AssetBean> selectedList = adapter.getSelectedList();
        if (selectedList != null) {
            try {
                if (selectedList.size() > 0) {
                    ArrayList<AssetBean> localcopy = (ArrayList<AssetBean>) selectedList
                            .clone();
                    Iterator<AssetBean> iter = localcopy.iterator();
                    AssetBean assetItem;
                    String filepath;

                    ArrayList<AssetBean> removeFiles = new ArrayList<AssetBean>();
                    privacyManager.beginBatch();
                    while (iter.hasNext()) {
                        // Cancelling the progress dialog stops the loop before the next file; the
                        // files already deleted are still taken off the grid.
                        if (!operationRunning) {
                            break;
                        }
                        assetItem = iter.next();
                        filepath = assetItem.getPath();
                        Logger.debug("testHidePic", "filepath : " + filepath);
                        LocalPrivacyManager.deleteHiddenFile(
                                filepath);
                        FileUtil.removeFromMediaStore(filepath,
                                context);
                        removeFiles.add(assetItem);
                    }
                    if (removeFiles.size() > 0) {
                        removeOnUiThread(removeFiles);
                    }
                    Logger.info(TAG, "mAssetList size = " + assetList.size());
                    privacyManager.endBatch();
                }
            } catch (Exception e) {
                e.printStackTrace();
                privacyManager.endBatch();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sets operationRunning before posting so the batch loop does not stop at its first check; the
     * work itself starts when workHandler handles START_CANCEL_OR_HIDE_PIC.
     */
    private void requestCancelOrHide() {
        operationRunning = true;
        if (workHandler != null) {
            Message msg = new Message();
            msg.what = START_CANCEL_OR_HIDE_PIC;
            workHandler.sendMessage(msg);
        }

    }

    /**
     * Same as requestCancelOrHide, but posts START_DELETE_PIC.
     */
    private void requestDelete() {
        operationRunning = true;
        if (workHandler != null) {
            Message msg = new Message();
            msg.what = START_DELETE_PIC;
            workHandler.sendMessage(msg);
        }
    }

    /**
     * Built when the fragment is constructed, so its messages arrive on that thread's looper. Both
     * cases run the batch, then call onOperationFinished from onNext. A batch that throws reaches
     * onError instead, which closes the progress dialog and says so.
     */
    private Handler workHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_CANCEL_OR_HIDE_PIC:
                    // The OnSubscribe runs the unhide batch synchronously inside subscribe, which
                    // subscribeOn moves to a computation thread; observeOn delivers onNext,
                    // onError and onCompleted on the main thread, where views can be touched.
                    Observable.create(new Observable.OnSubscribe() {
                        @Override
                        public final void call(Object o1) {
                            Subscriber subscriber = (Subscriber) o1;
                            cancelOrHideSelected();
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers
                            .mainThread()).subscribe(new Subscriber<Object>() {
                        @Override
                        public final void onCompleted() {
                            unsubscribe();
                        }

                        @Override
                        public final void onError(Throwable throwable) {
                            // A failed batch skips onOperationFinished, so the selection stays.
                            // Files handled before the failure also stay in the grid, because
                            // their removal is posted only after the loop ends.
                            dismissProgressDialog();
                            Toast.makeText(getActivity(), R.string.unkown_error, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public final void onNext(Object obj) {
                            onOperationFinished();
                        }
                    });
                    break;
                case START_DELETE_PIC:
                    // Same pipeline as the unhide case above, running deleteSelected instead.
                    Observable.create(new Observable.OnSubscribe() {
                        @Override
                        public final void call(Object o1) {
                            Subscriber subscriber = (Subscriber) o1;
                            deleteSelected();
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers
                            .mainThread()).subscribe(new Subscriber<Object>() {
                        @Override
                        public final void onCompleted() {
                            unsubscribe();
                        }

                        @Override
                        public final void onError(Throwable throwable) {
                            dismissProgressDialog();
                            Toast.makeText(getActivity(), R.string.unkown_error, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public final void onNext(Object obj) {
                            onOperationFinished();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Gets the managers and the host activity, creates MoveDoneHandler and subscribes to two bus
     * events for the fragment's lifetime; onDestroy releases both subscriptions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockManager = (LockManager) ManagerRegistry
                .getManager("mgr_lock");
        context = App.getInstance();
        homeActivity = (HomeActivity) getActivity();
        // Created here so it is bound to the UI thread's looper.
        moveDoneHandler = new MoveDoneHandler(this);
        // On each CounterHolder event the lock overlay is hidden, the edit icon is shown and the
        // lock manager is set unlocked. The handler uses titleBar and lockLayout, which
        // onViewCreated assigns.
        lockSubscription = RxBus.getInstance()
                .observe(CounterHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object counterHolder) {
                        titleBar.setOptionImageVisibility(View.VISIBLE);
                        lockLayout.setVisibility(View.GONE);
                        lockManager.setLocked(false);
                        // showLock sets count to 1 and also sets settingLock, which here chooses
                        // between the set-lock and unlock analytics events; settingLock is reset
                        // afterwards in every case.
                        if (CounterHolder.count == 1) {
                            if(((HomeActivity)getActivity()).settingLock){
                                Analytics.track("glry_pri_setlock_suc");
                            }else {
                                Analytics.track("glry_pri_unlock_suc");
                            }

                        }
                        ((HomeActivity)getActivity()).settingLock = false;
                    }
                });

        // On a LinkMarker event, waits 500 ms on the main thread, where observeOn delivers it,
        // then starts the activity for the main-activity intent action; any exception is printed
        // and dropped.
        eventSubscription = RxBus.getInstance()
                .observe(LinkMarker.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object linkMarker) {
                        try {
                            Thread.sleep(500);
                            startActivity(
                                    new Intent(
                                            AppConstants.INTENT_ACTION_MAIN_ACTIVITY));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Inflates without attaching; the fragment manager adds the returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_gridfragment_layout, container, false);
    }

    /**
     * initViews runs first because it binds the grid and the bottom bar. Before any classify is
     * loaded, classifyType holds its default 18, which gives the light edit icon.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        initViews();

        titleBar = (CommonTitleBar) view.findViewById(R.id.ctb_main);
        if (classifyType == 18) {
            titleBar.setOptionImage(R.drawable.edit_button_selecter);
        } else {
            titleBar.setOptionImage(R.drawable.edit_white);
        }
        titleBar.setOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });
        titleBar.setBackViewListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackClick();
            }
        });
    }

    /**
     * Finds the views and builds a fresh MediaAdapter over assetList in a three-column grid.
     * updateClassifyItemsData calls it again for an empty classify, so repeated calls re-find the
     * same views and hide the bottom bar again. The spacing decoration is added only once, because
     * each added decoration would add its spacing again.
     */
    private void initViews() {
        layoutManager = new GridLayoutManager(context, 3);
        noPictureLayout = (RelativeLayout) rootView
                .findViewById(R.id.no_picture);
        bottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.GONE);

        moveToButton = (RelativeLayout) rootView
                .findViewById(R.id.move_to_button);
        moveToButton.setOnClickListener(this);
        deleteButton = (RelativeLayout) rootView
                .findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        grayLayer = rootView
                .findViewById(R.id.gray_layer);
        addButton = (ImageView) rootView
                .findViewById(R.id.add_button);
        addLayout = (RelativeLayout) rootView
                .findViewById(R.id.add_layout);
        addLayout.setOnClickListener(this);

        recyclerView = (CustomRecyclerView) rootView
                .findViewById(R.id.recycler_view);
        moveToText = (TextView) rootView
                .findViewById(R.id.tv_move_to);
        tvDelete = (TextView) rootView.findViewById(R.id.tv_delete);
        divider = rootView.findViewById(R.id.divider);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 30 scrolled-off item views ready for reuse without rebinding.
        recyclerView.setItemViewCacheSize(30);

        // 3 dp converted to pixels for the gaps between the three columns.
        int spacing = AppUtil.dpToPx(
                context, 3.0F);
        if (itemDecoration == null) {
            itemDecoration = new GridSpacingDecoration(3, spacing,
                    true);
            recyclerView.addItemDecoration(itemDecoration);
        }

        // The fragment is passed twice, as both of the item listeners it implements, so taps reach
        // onItemClick and long presses reach onItemLongClick.
        adapter = new MediaAdapter(context, assetList,
                false, this, this);
        recyclerView.setAdapter(adapter);

        classifyLayout = rootView.findViewById(R.id.classify_layout);
        lockLayout = (FrameLayout) rootView.findViewById(R.id.lock_layout);


    }

    /**
     * Closes the classify grid in the host activity. For a non-empty private album, when device
     * admin is off and DeviceProtectUtil allows the tip, it shows the device-manager tip instead,
     * stores the show time and a running show count in prefs, and returns without closing.
     */
    public void onBackClick() {
        if(isPrivateAlbum() && assetList.size() > 0){
            if(!DeviceProtectUtil.Instance.isAdminActive(getActivity())){
                if (DeviceProtectUtil.shouldShowProtectTip()) {
                    Analytics.track("device_dialog_show");
                    final TipDialog tipDialog = new TipDialog(getActivity());
                    tipDialog.setMainTextRes(R.string.device_manager_dialog_title);
                    tipDialog.setSubtitleRes(R.string.device_manager_dialog_content);

                    tipDialog.setLeftButtonTextRes(R.string.device_manager_dialog_button2);
                    tipDialog.setRightButtonTextRes(R.string.device_manager_dialog_button1);
                    tipDialog.show();
                    PrefsUtil.putLong("last.show.protect.tip.time", new Date().getTime());
                    PrefsUtil.putInt("show.protect.tip.count", PrefsUtil.getInt("show.protect.tip.count") + 1);
                    tipDialog.setListener(new TipDialog.ClickCallback() {
                        @Override
                        public void onButtonClick(int index) {
                            if (index == 1) {
                                // Agreeing in the tip closes the grid exactly like
                                // the normal back path. Cancelling keeps the grid open.
                                homeActivity.setClassifyGridVisibility(View.GONE);
                                tipDialog.dismiss();
                            } else {
                                tipDialog.dismiss();
                            }
                        }
                    });
                    return;
                }
            }
        }
        homeActivity.setClassifyGridVisibility(View.GONE);
    }

    /**
     * Sets the title-bar icon for the mode being entered, then flips the mode. Leaving edit mode
     * shows the icon only if the grid has items; entering picks the done icon, light or dark by
     * classifyType. Example: in the private album (17), entering edit mode shows the white tick.
     */
    final void toggleEditMode() {
        if (isEditMode()) {
            if (assetList.size() > 0) {
                titleBar.setOptionImageVisibility(View.VISIBLE);
            } else {
                titleBar.setOptionImageVisibility(View.GONE);
            }
            if (classifyType == 18) {
                titleBar.setOptionImage(R.drawable.edit_button_selecter);
            } else {
                titleBar.setOptionImage(R.drawable.edit_white);
            }

        } else {
            if (classifyType == 18) {
                titleBar.setOptionImage(R.drawable.edit_done_selecter);
            } else {
                titleBar.setOptionImage(R.drawable.tick_whtie);
            }
        }
        setEditMode(!isEditMode());
    }

    /**
     * Loads a classify into the grid and themes the page; the views must already exist, since it
     * touches addLayout and the title bar. The private album gets the dark theme and may open the
     * lock overlay; any other classify gets the light theme and hides the overlay. A null
     * classifyItem only shows the add layout.
     */
    public void updateClassifyItemsData(ClassifyItem classifyItem,
                                        int sectionIndex, final int sectionCount) {
        currentClassify = classifyItem;
        this.sectionIndex = sectionIndex;
        this.sectionCount = sectionCount;
        // The ALL classify hides the add button; setEditMode also keeps it hidden when leaving
        // edit mode.
        if (currentClassify != null && currentClassify.name.equals(FileClassifyManager.ALL)) {
            addLayout.setVisibility(View.GONE);
        } else {
            addLayout.setVisibility(View.VISIBLE);
        }
        if (currentClassify != null) {
            if (currentClassify.name.equals(FileClassifyManager.PRIVATE_ALBUM)) {
                classifyType = 17;
                classifyLayout
                        .setBackgroundResource(R.color.c13);
                titleBar.getDivider().setBackgroundResource(R.color.divider);
                titleBar.setBackArrowImg(R.drawable.back_white);
                titleBar.setTitleColor(android.R.color.white);
                titleBar.setOptionImage(R.drawable.edit_white);
                Analytics.track("glry_pri_cli");
                showLock();
            } else {
                titleBar.setOptionImageVisibility(View.VISIBLE);
                classifyType = 18;
                classifyLayout.setBackgroundResource(android.R.color.white);
                titleBar.getDivider().setBackgroundResource(R.color.cgray4);
                titleBar.setBackArrowImg(R.drawable.back_blue);
                titleBar.setTitleColor(R.color.c13);
                titleBar.setOptionImage(R.drawable.edit_button_selecter);
                lockLayout.setVisibility(View.GONE);
            }

            // The assets are copied into assetList, so later removals from assetList leave the
            // classify's own assets list unchanged.
            assetList.clear();
            assetList.addAll(currentClassify.assets);
            if (assetList.size() > 0) {
                // For a non-empty classify, noPictureLayout's alpha runs linearly from 0 to 1 over
                // 300 ms.
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.setDuration(300);
                animator.setInterpolator(new LinearInterpolator());
                animator
                        .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(
                                    ValueAnimator animation) {
                                float alpha = (float) animation.getAnimatedValue();
                                noPictureLayout.setAlpha(alpha);
                            }
                        });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.start();
            } else {
                // An empty classify rebuilds the views and a new adapter over the now-empty list,
                // which also hides the bottom bar again.
                initViews();
            }

            if (assetList.size() > 0) {
                // A locked private album keeps the edit icon hidden until the CounterHolder
                // handler in onCreate shows it again.
                if (isPrivateAlbum()
                        && lockManager.isLocked()) {
                    titleBar.setOptionImageVisibility(View.GONE);
                } else {
                    titleBar.setOptionImageVisibility(View.VISIBLE);
                }
                noPictureLayout.setVisibility(View.GONE);
            } else {
                Logger.info(TAG, "mAssetList.size() :"
                        + assetList.size());
                titleBar.setOptionImageVisibility(View.GONE);
                noPictureLayout.setVisibility(View.VISIBLE);
            }
            titleBar.setTitle(currentClassify.name);

            // Nothing is selected right after a load, so the bottom-bar actions start disabled.
            moveToButton.setEnabled(false);
            deleteButton.setEnabled(false);
            moveToText.setEnabled(false);
            tvDelete.setEnabled(false);
            divider.setEnabled(false);
        }
    }

    /**
     * Opens the lock overlay only for a locked private album. It shows the lock-setting screen
     * when no lock type is set yet and the unlock screen otherwise; each one replaces whatever
     * child fragment fills lock_layout. CounterHolder.count and settingLock tell the CounterHolder
     * handler in onCreate which analytics event to send when the next event arrives.
     */
    public void showLock() {
        if (isPrivateAlbum()
                && lockManager.isLocked()) {
            titleBar.setOptionImageVisibility(View.GONE);
            CounterHolder.count = 1;
            if (lockManager.getLockType() == LockManager.TYPE_NONE) {
                Analytics.track("glry_pri_setlock_shw");
                ((HomeActivity)getActivity()).settingLock = true;
                LockSettingFragment f = new LockSettingFragment();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.lock_layout, f);
                transaction.commit();
                lockLayout.setVisibility(View.VISIBLE);
            } else {
                Analytics.track("glry_pri_unlock_shw");
                ((HomeActivity)getActivity()).settingLock = false;
                LockScreenFragment f = new LockScreenFragment();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.lock_layout, f);
                transaction.commit();
                lockLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties the grid and scrolls to the top. If edit mode was on, it restores the normal edit
     * icon and leaves edit mode, which also clears the selection and hides the bottom bar.
     */
    public void clearData() {
        recyclerView.scrollToPosition(0);
        assetList.clear();
        adapter.notifyDataSetChanged();
        if (isEditMode()) {
            if (classifyType == 18) {
                titleBar.setOptionImage(R.drawable.edit_button_selecter);
            } else {
                titleBar.setOptionImage(R.drawable.edit_white);
            }
            setEditMode(false);
        }
    }

    /**
     * Returns true when the back key was used to leave edit mode, so the caller stops there;
     * otherwise it closes the add-file menu if one exists and returns false so the caller handles
     * back.
     */
    public boolean onBackPressed() {
        boolean eatKey = false;
        if (editMode) {
            // An emptied grid loses the edit icon on the way out of edit mode.
            if (assetList.size() == 0) {
                titleBar.setOptionImageVisibility(View.GONE);
            }
            if (classifyType == 18) {
                titleBar.setOptionImage(R.drawable.edit_button_selecter);
            } else {
                titleBar.setOptionImage(R.drawable.edit_white);
            }
            eatKey = true;
            setEditMode(!isEditMode());
        } else {
            if (addFolderPopup != null) {
                addFolderPopup.dismiss();
            }

        }
        return eatKey;
    }

    /**
     * After returning from the other app's image-hide screen, reloads the manager's data and
     * toggles edit mode. The delete button that led there sits in the bottom bar, which
     * setEditMode shows only in edit mode, so this toggle leaves edit mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (returningFromAppMaster) {
            returningFromAppMaster = false;
            LocalPrivacyManager privacyManager = (LocalPrivacyManager) ManagerRegistry
                    .getManager("mgr_local_privacy");
            privacyManager.refresh();
            toggleEditMode();
        }
    }

    /**
     * Closes a still-showing confirm dialog and releases both bus subscriptions made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionDialog != null && actionDialog.isShowing()) {
            actionDialog.dismiss();
        }
        RxBus.getInstance().unsubscribeAll(eventSubscription,
                lockSubscription);
    }

    /**
     * Reloads every asset through LocalPrivacyManager, with this fragment as the FetchListener.
     */
    public void asyncLoad() {
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                LocalPrivacyManager privacyManager = (LocalPrivacyManager) ManagerRegistry
                        .getManager("mgr_local_privacy");
                // Fetches on a background thread. onFetchDone then filters the result and posts
                // the new list and the view refresh to the UI thread.
                privacyManager.fetchAssets(ClassifyGidFragment.this, false);
            }
        });
    }

    /**
     * Only redraws the grid from the current assetList on the UI thread; no data is fetched.
     */
    public void asyncLoadShare() {
        AsyncExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /**
     * Notifies the adapter of a whole-list change and toggles the empty state. The edit icon is
     * shown for a non-empty list, but it is not hidden here for an empty one.
     */
    private void refreshViews() {
        adapter.notifyDataSetChanged();
        if (assetList.size() > 0) {
            titleBar.setOptionImageVisibility(View.VISIBLE);

            noPictureLayout.setVisibility(View.GONE);
        } else {
            noPictureLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored while the home navigation bar is hidden or partly transparent. In edit mode a tap
     * toggles the item's selection; otherwise it opens the picture viewer at that item.
     */
    @Override
    public void onItemClick(int position) {
        if (isNavigationHidden()) {
            return;
        }
        if (editMode) {

            // Adapter positions map to child indexes by subtracting the first visible position.
            // Example: first visible 6 and tapped position 9 give child index 3. The check icon is
            // set directly on that child, and a true return from toggleSelection shows the check.
            int firstPos = layoutManager.findFirstVisibleItemPosition();
            if (position - firstPos >= 0) {
                View view = recyclerView.getChildAt(position - firstPos);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder != null) {
                    MediaViewHolder mediaViewHolder = (MediaViewHolder) recyclerView.getChildViewHolder(view);

                    if (adapter
                            .toggleSelection(position)) {
                        mediaViewHolder.checkButton.setImageResource(R.drawable.check);
                    } else {
                        mediaViewHolder.checkButton.setImageResource(R.drawable.uncheck);
                    }
                }
            }
            // The bottom-bar actions follow the selection size, so deselecting the last item
            // disables them again.
            if (adapter.getSelectedList()
                    .size() > 0) {
                setActionButtonsEnabled(true);
            } else {
                setActionButtonsEnabled(false);
            }

            // Scales the tapped cell back to full size over 150 ms.
            int pos = position - layoutManager.findFirstVisibleItemPosition();
            recyclerView.getChildAt(pos).animate().scaleX(1).scaleY(1)
                    .setDuration(150).start();
        }// 浏览图片
        else {
            Intent intent = new Intent(getActivity(), PictureViewPager.class);
            // The viewer gets every path in grid order plus the tapped index, so its "pos" extra
            // indexes into "list".
            ArrayList<String> fileList = new ArrayList<String>();
            int size = assetList.size();
            for (int i = 0; i < size; i++) {
                fileList.add(assetList.get(i).getPath());
            }
            intent.putExtra("key_classify", assetList.get(position).getClassifyName());
            intent.putStringArrayListExtra("list", fileList);
            intent.putExtra("pos", position);

            // The tapped cell's center and size are passed on. getLeft and getTop are relative to
            // the grid, and the title bar height is added to y. Example: left 120 and width 240
            // give posX 240. A cell that is not attached sends none of these extras.
            int index = position
                    - layoutManager.findFirstVisibleItemPosition();
            View view = recyclerView.getChildAt(index);
            if (view != null) {
                int w = view.getWidth();
                int h = view.getHeight();
                int x = view.getLeft() + (w >> 1);
                int y = view.getTop() + (h >> 1);
                intent.putExtra("posX", x);
                intent.putExtra("posY", y + titleBar.getHeight());
                intent.putExtra("itemW", w);
                intent.putExtra("itemH", h);
            }
            startActivityForResult(intent, PHOTO_REQUEST_VIEWPAGER);
            // 0, 0 turns off the default window animation for this launch.
            getActivity().overridePendingTransition(0, 0);

            // The analytics event uses the same two video extensions as the unhide batch.
            if (assetList.get(position).getPath().endsWith(".leotmv") || assetList
                            .get(position)
                            .getPath()
                            .endsWith(".xtmv")) {
                Analytics.track("glry_viewvid_clk");
            } else {
                Analytics.track("glry_viewpic_clk");
            }
        }
    }

    /**
     * Enables or disables the five bottom-bar views together: both buttons, their labels and the
     * divider.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        if (enabled) {
            moveToButton.setEnabled(true);
            deleteButton.setEnabled(true);
            moveToText.setEnabled(true);
            tvDelete.setEnabled(true);
            divider.setEnabled(true);
        } else {
            moveToButton.setEnabled(false);
            deleteButton.setEnabled(false);
            moveToText.setEnabled(false);
            tvDelete.setEnabled(false);
            divider.setEnabled(false);
        }
    }

    /**
     * Switches the adapter and the visible cells between browse and select mode; a call with the
     * current mode does nothing. Entering shows the bottom bar with its two buttons disabled and
     * hides the add button. Leaving clears the selection, shows the add button unless the classify
     * is ALL, and hides the bar; it reads currentClassify.name, so a classify must be loaded.
     */
    public void setEditMode(boolean editmode) {
        if (editMode != editmode) {
            editMode = editmode;
            adapter.setEditMode(editMode);
            int pos = layoutManager.findFirstVisibleItemPosition();
            // Rows off screen are notified so they rebind in the new mode. Visible rows are
            // changed directly by displayCheckBox. Example: visible rows 6..17 of 40 notify ranges
            // (0, 6) and (18, 22).
            if (pos > 0) {
                adapter.notifyItemRangeChanged(0, pos);
            }
            int lastPos = layoutManager.findLastVisibleItemPosition();
            if (lastPos < adapter.getItemCount()) {
                adapter.notifyItemRangeChanged(lastPos + 1, adapter
                        .getItemCount
                                () - 1 - lastPos);
            }
            if (editMode) {
                bottomBar.setVisibility(View.VISIBLE);
                addLayout.setVisibility(View.GONE);
                displayCheckBox(true);

                moveToButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                adapter.clearSelection();
                if (!currentClassify.name.equals(FileClassifyManager.ALL)) {
                    addLayout.setVisibility(View.VISIBLE);
                }
                bottomBar.setVisibility(View.GONE);
                displayCheckBox(false);
                setActionButtonsEnabled(false);
            }
        }
    }

    /**
     * Changes the check button on attached cells only; other rows pick up the new state when they
     * rebind after setEditMode's range notifies. Entering resets every visible box to unchecked,
     * matching the selection that leaving edit mode cleared.
     */
    public void displayCheckBox(boolean isEdit) {
        int size = recyclerView.getChildCount();
        if (isEdit) {
            for (int i = 0; i < size; i++) {
                recyclerView.getChildAt(i)
                        .findViewById(R.id.check_button)
                        .setVisibility(
                                View.VISIBLE);
                ((ImageView) recyclerView.getChildAt(i)
                        .findViewById(R.id.check_button)).setImageResource(R
                        .drawable.uncheck);

            }
        } else {
            for (int i = 0; i < size; i++) {
                recyclerView.getChildAt(i)
                        .findViewById(R.id.check_button)
                        .setVisibility(
                                View.GONE);
            }
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Handles the add, move-to and delete buttons; all of them are ignored while the navigation
     * bar is hidden or partly transparent.
     */
    @Override
    public void onClick(View v) {
        if (isNavigationHidden()) {
            return;
        }
        switch (v.getId()) {
            case R.id.add_layout:
                Analytics.track("glry_add_fld");
                // The add-file menu is built once with this fragment as its listener and shown
                // anchored to the add button, which rotates 135 degrees as the menu opens.
                if (addFolderPopup == null) {
                    addFolderPopup = new AddFileMenu();
                    addFolderPopup.setListener(this);
                }
                addFolderPopup.show(getActivity(), getView(), addButton, -1, 130);
                addButton.animate().rotation(135).setDuration(300)
                        .start();
                break;
            case R.id.move_to_button:
                final ArrayList<AssetBean> selectedList = adapter
                        .getSelectedList();
                // An empty selection does nothing.
                if (selectedList.size() > 0) {
                    if (classifyType == 17) {
                        Analytics.track("glry_pri_move");
                    } else {
                        Analytics.track("glry_setting_moveto");
                    }
                    // The popup and its listener are created once. The listener reads the
                    // selection again when an album is chosen, and setAlbumType below updates the
                    // popup on every click because classifyType changes between classifies.
                    if (moveToPopup == null) {
                        moveToPopup = new MoveToPopup(classifyLayout);
                        moveToPopup.setListener(new MoveToPopup.MoveToListener() {
                            @Override
                            public void onAlbumSelected(int albumType) {
                                moveToPopup.dismiss();
                                ArrayList<AssetBean> selectedList = adapter.getSelectedList();
                                // Album type 18 moves the selection into the private album on a
                                // background task behind a progress dialog. Any other type opens
                                // ChooseClassifyActivity with the selection and request code 18; a
                                // RESULT_OK there removes the items in onActivityResult.
                                if (albumType == 18) {
                                    showProgressDialog(
                                            getString(R.string.tips),
                                            getString(R.string
                                                    .move_to_private_album) +
                                                    "...",
                                            true, true);
                                    Analytics.track("glry_setting_movetopri");
                                    AsyncExecutor.runInBackground(
                                            new MoveToPrivateAlbumTask(
                                                    ClassifyGidFragment.this,
                                                    selectedList));
                                } else {
                                    Analytics.track("glry_pri_move_base");
                                    Intent intent = new Intent(
                                            getActivity(),
                                            ChooseClassifyActivity.class);
                                    intent.putExtra(
                                            "extra_choose_list",
                                            selectedList);
                                    intent.putExtra(
                                            "extra_from",
                                            4);
                                    startActivityForResult(
                                            intent,
                                            18);
                                }
                            }

                            @Override
                            public void onSystemGallerySelected() {
                                // Moving to the system gallery runs the unhide batch, after
                                // confirmation through the action dialog.
                                if (classifyType == 17) {
                                    Analytics.track("glry_pri_move_systemglry");
                                } else {
                                    Analytics.track("glry_setting_movetosys");
                                }
                                moveToPopup.dismiss();
                                showActionDialog(UNHIDE_ACTION);
                            }
                        });
                    }
                    moveToPopup.setAlbumType(classifyType);
                    if (!moveToPopup.isShowing()) {
                        moveToPopup.show();
                    }
                }
                break;
            case R.id.delete_button:
                if (adapter.getSelectedList().size() > 0) {
                    // When the external package named here is installed with version code 80
                    // through 89, deletion is handed to its image-hide screen instead of the
                    // confirm dialog. The lock manager skips its next lock, returningFromAppMaster
                    // is set for onResume, and break leaves the switch. Example: version 85 hands
                    // off; version 90 shows the dialog.
                    if (AppUtil.isPackageInstalled(getActivity(),
                            "com.leo.appmaster")) {
                        int versionCode = AppUtil.getPackageVersionCode(getActivity(),
                                "com.leo.appmaster");
                        if (80 <= versionCode && versionCode < 90) {
                            LockManager lockManager = (LockManager) ManagerRegistry
                                    .getManager("mgr_lock");
                            lockManager.skipNextLock();
                            Intent intent = new Intent(
                                    Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            ComponentName cn = new ComponentName(
                                    "com.leo.appmaster",
                                    "com.leo.appmaster.imagehide.ImageHideMainActivity");
                            intent.setComponent(cn);
                            returningFromAppMaster = true;
                            startActivity(intent);
                            break;
                        }
                    }
                    showActionDialog(DELETE_ACTION);
                    Analytics.track("glry_dlt");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Common end of a finished batch or move, on the UI thread. It clears the selection, disables
     * the actions, redraws from assetList, asks the manager to reload, then closes the progress
     * dialog and shows a toast. Edit mode itself stays on.
     */
    private void onOperationFinished() {
        adapter.clearSelection();
        setActionButtonsEnabled(false);
        refreshViews();
        LocalPrivacyManager privacyManager = (LocalPrivacyManager) ManagerRegistry
                .getManager("mgr_local_privacy");
        privacyManager.refresh();
        dismissProgressDialog();
        Toast.makeText(getActivity(),
                R.string.unhide_finished,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops grid items whose path is missing from the viewer's returned list, but only when that
     * list is shorter than the grid. Example: 10 items and 8 returned paths remove the 2 missing
     * ones; an equal or longer list changes nothing. The list must be non-null.
     */
    public void resetAllFileList(ArrayList<String> visibleList) {
        if (visibleList.size() < assetList.size()) {
            Iterator<AssetBean> iterator = assetList.iterator();
            while (iterator.hasNext()) {
                AssetBean asset = iterator.next();
                if (!visibleList.contains(asset.getPath())) {
                    iterator.remove();
                }
            }
            refreshViews();
        }
    }

    /**
     * Reuses one ConfirmDialog and replaces its listener and text on each call. The listener holds
     * the selection list fetched here; button 1 with a non-empty selection shows the progress
     * dialog and starts the unhide or delete batch.
     */
    private void showActionDialog(final int action) {
        if (actionDialog == null) {
            actionDialog = new ConfirmDialog(getActivity());
        }
        final ArrayList<AssetBean> selectedList = adapter
                .getSelectedList();
        actionDialog
                .setListener(new ConfirmDialog.ActionDialogListener() {
                    @Override
                    public void onClick(int button) {
                        if (button == 1 && selectedList.size() > 0) {
                            if (action == UNHIDE_ACTION) {
                                showProgressDialog(
                                        getString(R.string.tips),
                                        getString(R.string.app_unhide_image) + "...",
                                        true, true);
                                requestCancelOrHide();
                            } else if (action == DELETE_ACTION) {
                                showProgressDialog(
                                        getString(R.string.tips),
                                        getString(R.string.app_delete_image) + "...",
                                        true, true);
                                requestDelete();
                            }
                        }
                    }

                });
        actionDialog.setCanceledOnTouchOutside(false);

        if (action == UNHIDE_ACTION) {
            actionDialog.setTitle(getString(R.string.app_cancel_hide_image));
            actionDialog.setSubtitle(getString(R.string.app_unhide_pictures_dialog_content));
        } else if (action == DELETE_ACTION) {
            actionDialog.setTitle(getString(R.string.app_delete_image));
            actionDialog.setSubtitle(getString(R.string.app_delete_images));
        }
        actionDialog.show();
    }

    /**
     * Any exception from dismiss is ignored. Setting the field to null makes the next
     * showProgressDialog build a new dialog with a fresh cancel listener.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * First add-menu item: opens ImageFolderActivity for the current classify name; ignored in
     * edit mode.
     */
    @Override
    public void firstItemAction() {
        if (!editMode) {
            Intent intent = new Intent(getActivity(), ImageFolderActivity
                    .class);
            intent.putExtra("classify_name", currentClassify.name);
            startActivity(intent);
        }
    }

    /**
     * The add menu opened: any scroll in progress stops and the gray layer fades in over the grid.
     */
    @Override
    public void onDisplay() {
        recyclerView.stopScroll();
        displayGrayLayer(true);
    }

    @Override
    public void onDismiss() {
        displayGrayLayer(false);
    }

    /**
     * Second add-menu item: opens VideoFolderActivity for the current classify name; ignored in
     * edit mode.
     */
    @Override
    public void secondItemAction() {
        if (!editMode) {
            Intent intent = new Intent(getActivity(), VideoFolderActivity
                    .class);
            intent.putExtra("classify_name", currentClassify.name);
            startActivity(intent);
        }
    }

    /**
     * The third menu item has no action here.
     */
    @Override
    public void thirdItemAction() {

    }

    /**
     * Viewer results match request code 4, or any request whose result code is 4; their "list"
     * extra prunes the grid. Request 18 with RESULT_OK is the result of the move-to-classify
     * choice, so the still-selected items leave the grid and the operation finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_REQUEST_VIEWPAGER
                || resultCode == PHOTO_REQUEST_VIEWPAGER) {
            if (data != null) {
                ArrayList<String> fileList = data
                        .getStringArrayListExtra("list");
                resetAllFileList(fileList);
            }
        }

        if (requestCode == 18
                && resultCode == Activity.RESULT_OK) {
            ArrayList<AssetBean> selectedList = adapter
                    .getSelectedList();
            assetList.removeAll(selectedList);
            onOperationFinished();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the fetching thread. It filters all assets down to the current classify by name,
     * then swaps assetList and redraws on the UI thread, so the adapter's list is changed only
     * there. currentClassify must be set.
     */
    @Override
    public void onFetchDone(List<AssetBean> allFiles) {
        final List<AssetBean> classifyFiles = new ArrayList<AssetBean>();
        for (int i = 0; i < allFiles.size(); i++) {
            AssetBean item = allFiles.get(i);
            if (item.getClassifyName().equals(currentClassify.name)) {
                classifyFiles.add(item);
            }
        }

        AsyncExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                assetList.clear();
                assetList.addAll(classifyFiles);
                refreshViews();
            }
        });
    }

    /**
     * Outside edit mode a long press only enters edit mode and selects nothing; inside edit mode
     * it acts as a tap.
     */
    @Override
    public void onItemLongClick(int position) {
        if (!isEditMode()) {
            toggleEditMode();
        } else {
            onItemClick(position);
        }
    }

    /**
     * False when no classify is loaded.
     */
    public boolean isPrivateAlbum() {
        return currentClassify != null ? currentClassify.name.equals(FileClassifyManager.PRIVATE_ALBUM) : false;
    }

    /**
     * Showing starts from alpha 0 and fades in over 300 ms. Hiding sets GONE at once, so the
     * fade-out runs on a view that is already hidden.
     */
    public void displayGrayLayer(boolean isDisplay) {
        if (isDisplay) {
            grayLayer.setAlpha(0f);
            grayLayer.setVisibility(View.VISIBLE);
            grayLayer.animate().alpha(1).setDuration(300).start();
        } else {
            grayLayer.setVisibility(View.GONE);
            grayLayer.animate().alpha(0).setDuration(300).start();
        }
    }

    /**
     * True while the host's navigation bar is partly transparent or not visible; taps and button
     * clicks return early then.
     */
    private boolean isNavigationHidden(){
        return homeActivity.getNavigationBar().getAlpha() < 1 || homeActivity.getNavigationBar().getVisibility() != View
                .VISIBLE;
    }
}
