/*
 * Shows the user's media folders as a grid and handles the actions on them: opening a folder,
 * creating, renaming and deleting folders, moving a folder's files into the private album and
 * copying them to the system gallery. Loading starts in onViewCreated through asyncLoad. It runs
 * LocalPrivacyManager.fetchAssets on a background thread, and the result comes back through
 * onFetchDone, which builds the folders and refreshes the adapter on the UI thread. The dataLoaded
 * and pendingSelect flags let selectToShow wait for that load. Move and copy tasks run in the
 * background and report back through MessageHandler messages 17 and 18. Three RxBus subscriptions
 * update the grid from outside events.
 */
package com.leo.privacyshare.fileclassify;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.LinkMarker;
import com.leo.bus.model.ResultMarker;
import com.leo.bus.model.TextHolder;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.Settings.SettingsActivity;
import com.leo.privacyshare.addhide.ImageFolderActivity;
import com.leo.privacyshare.addhide.VideoFolderActivity;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.manager.media.MediaScanner;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.GridSpacingDecoration;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.AddFileMenu;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.ItemClickListener;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.widget.dialog.LoadingOverlay;
import com.leo.privacyshare.widget.dialog.MenuDialog;
import com.leo.privacyshare.widget.dialog.TipDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for several sources: view clicks (add layout and settings
 * icon), grid item clicks from ClassifyAdapter, the asset fetch callback from LocalPrivacyManager,
 * and the add-file popup menu.
 */
public class HomeClassifyFragment extends Fragment implements View.OnClickListener, ItemClickListener, LocalPrivacyManager.FetchListener
        , AddFileMenu.AddFileMenuListener {

    private static final String TAG = HomeClassifyFragment.class.getSimpleName();
    /**
     * Created in onCreate on the main thread. Background tasks reach it only through weak
     * references and post their results to it.
     */
    private MessageHandler handler = null;
    /**
     * Created on the first onFetchDone and reused for later fetches.
     */
    private MediaScanner mediaScanner;
    /**
     * The fragment's own copy of the most recently fetched assets. onFetchDone clears and refills
     * it rather than replacing the reference.
     */
    private List<AssetBean> assetList = new ArrayList<>();
    private GridLayoutManager gridLayoutManager;
    CustomRecyclerView recyclerView;
    ClassifyAdapter classifyAdapter;
    /**
     * A single EditDialog shared by rename, thirdItemAction and onOptionItemClick. Each path
     * resets the text and click listener before showing it, so a listener set for one purpose
     * never outlives its next use.
     */
    private EditDialog folderDialog = null;
    /**
     * Reused across long presses. Its items and item listener are replaced on every long press, so
     * the listener always captures the position pressed last.
     */
    private MenuDialog optionsDialog = null;
    private ConfirmDialog deleteDialog = null;
    /**
     * Set when selectToShow is called before the first load finishes. onFetchDone then reruns
     * selectToShow once.
     */
    private boolean pendingSelect = false;
    /**
     * Becomes true only on the UI thread after the first fetch result has been applied to the
     * adapter.
     */
    private boolean dataLoaded = false;
    /**
     * A lazily created overlay shared by the move and copy actions. It is shown before the
     * background task starts and hidden by MessageHandler when the task posts its result.
     */
    private LoadingOverlay loadingDialog = null;
    private View grayLayer;
    private ImageView addButton;
    private ImageView settingImage;
    private AddFileMenu addPopup;
    private HomeActivity homeActivity;
    /**
     * Supplied from outside through setClassifyGidFragment. onItemClick dereferences it, so it
     * must be set before the first item click.
     */
    private ClassifyGidFragment classifyGidFragment;
    /**
     * All three subscriptions are created in onCreate and released together in onDetach.
     */
    private Subscription lockStateSubscription;
    private Subscription fileEventSubscription;
    private Subscription classifyEventSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // homeActivity and handler are assigned here, before any view exists. The bus callbacks
        // below use gridLayoutManager, recyclerView and classifyAdapter, which only onViewCreated
        // assigns.
        super.onCreate(savedInstanceState);
        homeActivity = (HomeActivity) getActivity();
        handler = new MessageHandler(this);
        // Events are delivered on the main thread through observeOn, so the callback may touch
        // views directly.
        lockStateSubscription = RxBus.getInstance()
                .observe(LinkMarker.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        LinkMarker itemClickMarker = (LinkMarker) o;
                        // Action 0 recomputes the column count as integer screen width divided by
                        // AppUtil.dpToPx(…, 130). For example, a 1080-pixel width and a dpToPx
                        // result of 390 give 1080 / 390 = 2 columns.
                        if (0 == itemClickMarker.action){
                            gridLayoutManager.setSpanCount(App.screenWidth / AppUtil.dpToPx(App.getInstance(), 130));
                        } else if (1 == itemClickMarker.action) {
                            // Action 1 shows the activity's add layout and switches the per-folder
                            // counts on in the adapter.
                            homeActivity.findViewById(R.id.add_layout).setVisibility(View.VISIBLE);
                            classifyAdapter.setCountVisible(true);
                            // getChildCount covers only the cells currently laid out, not every
                            // item. Those cells are updated directly so the counts appear at once,
                            // and notifyDataSetChanged then rebinds the rest.
                            int childCount = recyclerView.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                View child = recyclerView.getChildAt(i);
                                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                                if (viewHolder instanceof ClassifyAdapter.MyViewHolder) {
                                    ((ClassifyAdapter.MyViewHolder)viewHolder).tv_count.setVisibility(View.VISIBLE);
                                }
                            }
                            classifyAdapter.notifyDataSetChanged();
                        }
                    }
                });
        fileEventSubscription = RxBus.getInstance()
                .observe(ResultMarker.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        ResultMarker copyResultMarker = (ResultMarker) o;
                        // Only COPY_CLICK results are handled. Any other action value is ignored.
                        switch (copyResultMarker.action) {
                            case ProcessDialog.COPY_CLICK:
                                // The activity's toastFlag lets just one result toast through.
                                // Whichever branch runs clears it, and later results show nothing
                                // until something sets the flag again.
                                if (copyResultMarker.success && homeActivity.toastFlag) {
                                    homeActivity.toastFlag = false;
                                    ToastUtil.show(R.string.move_to_private_finished);
                                } else if (homeActivity.toastFlag) {
                                    homeActivity.toastFlag = false;
                                    ToastUtil.show(R.string.move_to_private_failed);
                                }
                                break;

                        }
                    }
                });
        classifyEventSubscription = RxBus.getInstance()
                .observe(TextHolder.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        TextHolder folderEvent = (TextHolder) o;
                        // The folder name carried by the event is looked up in the manager's name
                        // list. Its index is used as the adapter position, so the two lists must
                        // share the same order. A name that is not found gives -1 and no refresh.
                        int position = FileClassifyManager.getInstance().getFolderNames().indexOf(folderEvent.text);
                        if (position >= 0) {
                            classifyAdapter.notifyItemChanged(position);
                        }
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_classify, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid starts with two columns. A LinkMarker with action 0 may change that later.
        gridLayoutManager = new GridLayoutManager(homeActivity, 2);
        grayLayer = view.findViewById(R.id.gray_layer);
        settingImage = (ImageView) view.findViewById(R.id.setting_image);
        settingImage.setOnClickListener(this);
        addButton = (ImageView) view.findViewById(R.id.add_button);
        view.findViewById(R.id.add_layout).setOnClickListener(this);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.classify_recycler_view);
        // Fixed size, a cache of 8 off-screen cells and no item animator. With no animator,
        // notifyItemChanged and notifyItemInserted apply instantly instead of cross-fading.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemViewCacheSize(8);
        recyclerView.setItemAnimator(null);
        int space = AppUtil.dpToPx(homeActivity, 12);
        // The decoration receives its own column count of 2 and a 12-unit gap converted by dpToPx.
        // The false argument is passed as shown.
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, space, false));
        // The adapter is bound to the manager's classify list, which may still be empty here.
        // onFetchDone fills the folders and refreshes the adapter.
        classifyAdapter = new ClassifyAdapter(FileClassifyManager.getInstance().getClassifyItems(), this);
        recyclerView.setAdapter(classifyAdapter);
        Logger.info(TAG, "onViewCreated -> call asyncLoad");
        // true marks this as the first load. The flag is passed unchanged to fetchAssets.
        asyncLoad(true);
    }

    /**
     * Offers to move the manager's pending assets into the private album. It does nothing if there
     * are none, or if the move tip setting is off.
     */
    public void selectToShow() {

        // Data not loaded yet: remember the request and run it once loading is done
        if (!dataLoaded) {
            pendingSelect = true;
            return;
        }

        // Cleared here too, so a direct call after loading also drops any earlier deferred
        // request.
        pendingSelect = false;
        final List<AssetBean> photos = FileClassifyManager.getInstance().getPendingAssets();
        // A null or empty pending list ends the request without any dialog.
        if (photos == null || photos.size() <= 0) {
            return;
        }

        if (AppSettings.getInstance().isMoveTipEnabled()) {
            final TipDialog moveDialog = new TipDialog(getActivity());
            moveDialog.setListener(new TipDialog.ClickCallback() {
                @Override
                public void onButtonClick(int action) {
                    // Action 1 shows the overlay, starts the move in the background and closes the
                    // prompt. Any other action opens a second info dialog instead.
                    if (action == 1) {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingOverlay(getActivity());
                            loadingDialog.setBackgroundStyle(true);
                        }
                        // The isShowing check keeps a repeated request from calling show on an
                        // overlay that is already visible.
                        if (!loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        // The task reports completion as message 17, and the handler then hides
                        // this overlay and refreshes the grid.
                        AsyncExecutor.runInBackground(new MoveToPrivateTask(HomeClassifyFragment.this, photos));
                        moveDialog.dismiss();
                    } else {
                        final TipDialog infoDialog = new TipDialog(HomeClassifyFragment.this.getActivity());
                        infoDialog.setListener(new TipDialog.ClickCallback() {
                            @Override
                            public void onButtonClick(int action) {
                                infoDialog.dismiss();
                            }
                        });
                        infoDialog.setCanceledOnTouchOutside(false);
                        infoDialog.setBackKeyEnabled(true);
                        infoDialog.setMainText(getString(R.string.can_move_the_private__));
                        infoDialog.setRightButtonText(getString(R.string.i_know));
                        infoDialog.show();
                    }
                }
            });
            moveDialog.setCanceledOnTouchOutside(false);
            moveDialog.setBackKeyEnabled(true);
            moveDialog.setMainText(getString(R.string.do_you_want_to_move__));
            moveDialog.setSubtitle(getString(R.string.open_the_app_does__));
            moveDialog.setLeftButtonText(getString(R.string.no));
            moveDialog.setRightButtonText(getString(R.string.yes));
            moveDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the long-press menu is dismissed here, so its window does not outlive the fragment.
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The subscriptions are released here rather than in onDestroy, so bus events stop once
        // the fragment leaves its activity.
        RxBus.getInstance().unsubscribeAll(fileEventSubscription, classifyEventSubscription, lockStateSubscription);
        if (classifyAdapter != null) {
            classifyAdapter.release();
        }
    }

    /**
     * Runs on a background thread and holds the fragment only weakly, so a slow move does not keep
     * a finished fragment in memory.
     */
    private static final class MoveToPrivateTask implements Runnable {

        private WeakReference<HomeClassifyFragment> fragmentRef = null;
        private List<AssetBean> photos = null;

        public MoveToPrivateTask(HomeClassifyFragment fragment, List<AssetBean> photos) {
            this.fragmentRef = new WeakReference<HomeClassifyFragment>(fragment);
            this.photos = photos;
        }

        @Override
        public void run() {
            // Both callers pass non-empty lists: selectToShow returns early on an empty one, and
            // the long-press menu offers the move only for folders with assets.
            if (photos != null && photos.size()>0) {
                FileClassifyManager.getInstance().moveToClassify(photos, FileClassifyManager.PRIVATE_ALBUM);
                // The move runs even if the fragment has been collected in the meantime. Only the
                // completion message is skipped.
                HomeClassifyFragment fragment = fragmentRef.get();
                if(null != fragment) {
                    fragment.handler.sendEmptyMessage(17);
                }
            }

        }
    }

    /**
     * Reloads all folders. The manager is reset and the assets fetched on a background thread, and
     * the result arrives through onFetchDone on that same call chain.
     */
    public void asyncLoad(final boolean isFirst) {
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                // reset runs before fetchAssets, so buildFolders later works from the fresh asset
                // list.
                FileClassifyManager.getInstance().reset();
                LocalPrivacyManager localPrivacyManager = (LocalPrivacyManager)
                        ManagerRegistry.getManager("mgr_local_privacy");
                localPrivacyManager.fetchAssets(HomeClassifyFragment.this, isFirst);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_layout:
                Analytics.track("glry_add_clk");
                if (null == addPopup) {
                    addPopup = new AddFileMenu();
                    addPopup.setListener(this);
                }
                // The popup is created once and reused. showNewFolder is called on every open.
                addPopup.show(homeActivity, getView(), addButton, -1, 130);
                addPopup.showNewFolder();
                // The add button turns to 135 degrees over 300 ms while the popup is open.
                addButton.animate().rotation(135).setDuration(300).start();
                break;
            case R.id.setting_image:
                Analytics.track("glry_setting_clk");
                startActivity(new Intent(homeActivity, SettingsActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // While the activity's classify grid view is visible, a folder is already open and further
        // taps are ignored.
        if (homeActivity.getClassifyGridView().getVisibility() == View.VISIBLE) {
            return;
        }

        List<ClassifyItem> itemData = FileClassifyManager.getInstance().getClassifyItems();
        // Converts the adapter position into a child index among the laid-out cells. For example,
        // a tap on position 7 with position 4 first visible gives child 3.
        int childPos = position - gridLayoutManager.findFirstVisibleItemPosition();
        View child = recyclerView.getChildAt(childPos);
        // A null child means the cell is not laid out, and the tap is then ignored.
        if (null != child) {
            int cellWidth = child.getWidth();
            int cellHeight = child.getHeight();
            // The cell's centre inside the RecyclerView is half its size (>> 1) plus its offset. A
            // 300-pixel-wide cell at left 330 gives x = 150 + 330 = 480. These coordinates are
            // passed to the grid fragment along with the item.
            int viewCenterX = (cellWidth >> 1) + child.getLeft();
            int viewCenterY = (cellHeight >> 1) + child.getTop();

            ClassifyItem item = itemData.get(position);
            homeActivity.setClassifyGridVisibility(View.VISIBLE);
            // classifyGidFragment must already be set through setClassifyGidFragment, or this line
            // throws.
            classifyGidFragment.updateClassifyItemsData(item, viewCenterX, viewCenterY);
        }
    }

    @Override
    public void onItemLongClick(final int position, View view) {
        final List<ClassifyItem> classifyList = FileClassifyManager.getInstance().getClassifyItems();
        final List<String> folderNames = FileClassifyManager.getInstance().getFolderNames();
        final ClassifyItem item = classifyList.get(position);
        final String name = item.name;
        // The ALL and PRIVATE_ALBUM entries get no menu, so they can never be renamed, deleted,
        // moved or copied from here.
        if(name.equals(FileClassifyManager.ALL) || name.equals(FileClassifyManager.PRIVATE_ALBUM)){
            return;
        }
        String[] options = null;
        // Menu indices map directly to the switch cases below. A folder with no assets gets only
        // rename and delete, so cases 2 and 3 are reachable only when it has assets.
        if (null != item.assets && item.assets.size() > 0) {
            options = new String[] {getString(R.string.rename), getString(R.string.delete),
                    getString(R.string.move_to_private_folder), getString(R.string.copy_to_system_gallery)};
        } else {
            options = new String[] {getString(R.string.rename), getString(R.string.delete)};
        }
        if (optionsDialog == null) {
            optionsDialog = new MenuDialog(getActivity(), options);
        } else {
            optionsDialog.setItems(options);
        }
        optionsDialog.setItemListener(new MenuDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {
                    case 0:
                        Analytics.track("glry_edt_rnm");
                        if (null == folderDialog) {
                            folderDialog = new EditDialog(homeActivity);
                            folderDialog.setTitle(getString(R.string.create_folder));
                        }

                        EditText inputBox = folderDialog.getInputBox();
                        inputBox.setText(getString(R.string.rename));
                        String oldName = classifyList.get(position).name;
                        // The box is pre-filled with the current name and the cursor placed at its
                        // end, ready for editing.
                        inputBox.setText(oldName);
                        inputBox.setSelection(inputBox.getText().length());
                        folderDialog.setCanceledOnTouchOutside(false);
                        folderDialog.setListener(new EditDialog.ClickCallback() {
                            @Override
                            public void onButtonClick(int action) {
                                if (action == 0) {
                                    folderDialog.dismiss();
                                } else if (action == 1) {
                                    final String name = folderDialog.getInputBox().getText().toString().trim();
                                    // The trimmed name is checked for duplicates first and for
                                    // emptiness second. Keeping the old name counts as a duplicate
                                    // because it is still in the list, and input of only spaces
                                    // trims to "" and is rejected as illegal.
                                    if (folderNames.contains(name)) {
                                        Toast.makeText(homeActivity, R.string.folder_exits, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (name.length() <= 0) {
                                        Toast.makeText(homeActivity, R.string.folder_name_illegal, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The rename runs off the UI thread and its result is applied
                                    // on the UI thread. A negative result leaves the grid
                                    // untouched.
                                    AsyncExecutor.runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            final int result = FileClassifyManager.getInstance().renameFolder(position, name);
                                            AsyncExecutor.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (result >= 0) {
                                                        // position is the index captured at the long press.
                                                        // It stays correct only if the folder list has not
                                                        // shifted since.
                                                        classifyAdapter.notifyItemChanged(position);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // The dialog closes right after the rename is queued, without
                                    // waiting for its result.
                                    folderDialog.dismiss();
                                }
                            }
                        });
                        folderDialog.show();
                        break;
                    case 1:
                        if (deleteDialog == null) {
                            deleteDialog = new ConfirmDialog(homeActivity);
                        }
                        deleteDialog.setListener(new ConfirmDialog.ActionDialogListener() {
                            @Override
                            public void onClick(int which) {
                                // Only which == 1 deletes. deleteFolder runs directly in this
                                // callback, unlike rename.
                                boolean result = which == 1;
                                if (result) {
                                    boolean deleted = FileClassifyManager.getInstance().deleteFolder(position);
                                    if (deleted) {
                                        // Deleting shifts later positions, so the whole grid is
                                        // refreshed rather than a single item.
                                        classifyAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                        deleteDialog.setCanceledOnTouchOutside(false);
                        deleteDialog.setTitle(getString(R.string.app_delete_image));
                        deleteDialog.setSubtitle(getString(R.string.app_delete_classify));
                        deleteDialog.show();
                        break;
                    case 2:
                        Analytics.track("glry_cover_movetopri");
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingOverlay(getActivity());
                            loadingDialog.setBackgroundStyle(true);
                        }
                        if (!loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        // The whole folder's asset list is moved. Completion comes back as message
                        // 17.
                        AsyncExecutor.runInBackground(new MoveToPrivateTask(HomeClassifyFragment.this, item.assets));
                        break;
                    case 3:
                        Analytics.track("glry_cover_copytosysglry");
                        // The free-space check runs before the overlay appears. If space is short,
                        // the info dialog below is shown and no copy task starts.
                        if (FileClassifyManager.getInstance().hasEnoughSpace(item)) {
                            if (loadingDialog == null) {
                                loadingDialog = new LoadingOverlay(getActivity());
                                loadingDialog.setBackgroundStyle(true);
                            }
                            if (!loadingDialog.isShowing()) {
                                loadingDialog.show();
                            }
                            // The copy task reports through message 18, with arg1 carrying
                            // success.
                            AsyncExecutor.runInBackground(new CopyToGalleryTask(HomeClassifyFragment.this, item));
                        } else {
                            final TipDialog infoDialog = new TipDialog(HomeClassifyFragment.this.getActivity());
                            infoDialog.setListener(new TipDialog.ClickCallback() {
                                @Override
                                public void onButtonClick(int action) {
                                    infoDialog.dismiss();
                                }
                            });
                            infoDialog.setCanceledOnTouchOutside(false);
                            infoDialog.setBackKeyEnabled(true);
                            infoDialog.setMainText(getString(R.string.sdcard_had_not_enough_memory));
                            infoDialog.setRightButtonText(getString(R.string.i_know));
                            infoDialog.show();
                        }

                        break;
                    default:
                        break;
                }
            }
        });
        optionsDialog.show();
    }

    /**
     * Runs on a background thread with a weak reference to the fragment. The copy result is
     * converted into message 18, with arg1 1 for success and 0 for failure.
     */
    private static final class CopyToGalleryTask implements Runnable {

        private WeakReference<HomeClassifyFragment> fragmentRef = null;
        private ClassifyItem classifyItem = null;

        public CopyToGalleryTask(HomeClassifyFragment fragment, ClassifyItem classifyItem) {
            this.fragmentRef = new WeakReference<HomeClassifyFragment>(fragment);
            this.classifyItem = classifyItem;
        }

        @Override
        public void run() {
            if (classifyItem != null) {
                boolean result = FileClassifyManager.getInstance().copyToSystemGallery(classifyItem);
                HomeClassifyFragment fragment = fragmentRef.get();
                if(null != fragment) {
                    // obtainMessage takes a Message from the shared pool instead of allocating a
                    // new one.
                    Message msg = fragment.handler.obtainMessage();
                    msg.what = 18;
                    msg.arg1 = result ? 1 : 0;
                    fragment.handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Must be called before any folder tap reaches onItemClick.
     */
    public void setClassifyGidFragment(ClassifyGidFragment gidFragment) {
        this.classifyGidFragment = gidFragment;
    }

    @Override
    public void firstItemAction() {
        // First popup entry starts ImageFolderActivity from the host activity, then records the
        // analytics event.
        homeActivity.startActivity(new Intent(homeActivity, ImageFolderActivity.class));
        Analytics.track("glry_add_pic");
    }

    @Override
    public void secondItemAction() {
        // Second popup entry does the same with VideoFolderActivity.
        homeActivity.startActivity(new Intent(homeActivity, VideoFolderActivity.class));
        Analytics.track("glry_add_vid");
    }

    @Override
    public void onDisplay() {
        // A running fling is stopped so the grid does not move under the opened popup. The dimming
        // layer is then faded in and the activity told that the menu is open.
        recyclerView.stopScroll();
        displayGrayLayer(true);
        homeActivity.setMenuShowing(true);
    }

    @Override
    public void onDismiss() {
        // Undoes onDisplay: hides the dimming layer and tells the activity that the menu is
        // closed.
        displayGrayLayer(false);
        homeActivity.setMenuShowing(false);
    }

    /**
     * Third popup entry creates a new folder through the shared EditDialog. Unlike rename, a touch
     * outside cancels it, and the keyboard opens as soon as it is shown.
     */
    @Override
    public void thirdItemAction() {
        Analytics.track("glry_add_new");
        if (null == folderDialog) {
            folderDialog = new EditDialog(homeActivity);
            folderDialog.setTitle(getString(R.string.create_folder));
        }
        final EditText inputBox = folderDialog.getInputBox();
        inputBox.setText("");
        inputBox.setHint(R.string.new_folder_hint);
        folderDialog.setCanceledOnTouchOutside(true);
        // This show listener stays on the shared dialog, so later shows of folderDialog for rename
        // or onOptionItemClick also raise the keyboard.
        folderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager mgr = (InputMethodManager)
                        inputBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(inputBox, 0);
            }
        });
        folderDialog.setListener(new EditDialog.ClickCallback() {
            @Override
            public void onButtonClick(int action) {
                if (action == 0) {
                    folderDialog.dismiss();
                }

                if (action == 1) {
                    // Validation matches the rename path: duplicate name first, then empty after
                    // trimming. Either one keeps the dialog open with a toast.
                    String name = folderDialog.getInputBox().getText().toString().trim();
                    if (FileClassifyManager.getInstance().getFolderNames().contains(name)) {
                        Toast.makeText(homeActivity, R.string.folder_exits, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (name.length() <= 0) {
                        ToastUtil.show(R.string.folder_name_illegal);
                        return;
                    }
                    FileClassifyManager.getInstance().addClassify(name, FileClassifyManager.getInstance().getClassifyItems(), 2);
                    // The adapter is told the new folder appears at position 2. This must match
                    // where addClassify places it, or the grid shows the wrong cell.
                    classifyAdapter.notifyItemInserted(2);
                    folderDialog.dismiss();
                }
            }
        });
        folderDialog.show();
    }

    /**
     * Index 0 creates a folder the same way as thirdItemAction, except that a touch outside does
     * not cancel. Index 1 opens settings. Other indices do nothing.
     */
    public void onOptionItemClick(final int index) {
        switch (index) {
            case 0:
                Analytics.track("glry_crt");
                if (null == folderDialog) {
                    folderDialog = new EditDialog(homeActivity);
                    folderDialog.setTitle(getString(R.string.create_folder));
                }
                EditText inputBox = folderDialog.getInputBox();
                inputBox.setText("");
                inputBox.setHint(R.string.new_folder_hint);
                folderDialog.setCanceledOnTouchOutside(false);
                folderDialog.setListener(new EditDialog.ClickCallback() {
                    @Override
                    public void onButtonClick(int action) {
                        if (action == 0) {
                            folderDialog.dismiss();
                        }
                        if (action == 1) {
                            String name = folderDialog.getInputBox().getText().toString().trim();
                            if (FileClassifyManager.getInstance().getFolderNames().contains(name)) {
                                Toast.makeText(homeActivity, R.string.folder_exits, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (name.length() <= 0) {
                                Toast.makeText(homeActivity, R.string.folder_name_illegal, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Like thirdItemAction, the adapter position 2 passed to
                            // notifyItemInserted must match where addClassify places the folder.
                            FileClassifyManager.getInstance().addClassify(name, FileClassifyManager.getInstance().getClassifyItems(), 2);
                            classifyAdapter.notifyItemInserted(2);
                            folderDialog.dismiss();
                        }
                    }
                });
                folderDialog.show();
                break;
            case 1:
                Analytics.track("glry_setting_clk");
                startActivity(new Intent(homeActivity, SettingsActivity.class));
                break;
        }
    }

    /**
     * Showing starts the layer at alpha 0 and fades it to 1 over 300 ms. Hiding sets it GONE at
     * once and then animates alpha back to 0.
     */
    public void displayGrayLayer(boolean show) {
        if (show){
            grayLayer.setAlpha(0);
            grayLayer.setVisibility(View.VISIBLE);
            grayLayer.animate().alpha(1).setDuration(300).start();
        } else {
            grayLayer.setVisibility(View.GONE);
            grayLayer.animate().alpha(0).setDuration(300).start();
        }
    }

    @Override
    public void onFetchDone(List<AssetBean> assetList) {
        Logger.debug(TAG, "[onFetchDone] begin: mAssetList.size = " + this.assetList.size());
        // The incoming list is copied into the fragment's own list, and the folders are built from
        // that copy.
        this.assetList.clear();
        this.assetList.addAll(assetList);
        long now = SystemClock.elapsedRealtime();
        // A failure while creating or running the scanner is printed and swallowed. Folders are
        // still built from the fetched assets.
        try {
            if (null == this.mediaScanner) {
                this.mediaScanner = new MediaScanner(App.getInstance());
            }
            mediaScanner.scan();
        } catch (Exception e) {
            e.printStackTrace();
        }

        FileClassifyManager.getInstance().buildFolders(this.assetList);
        Logger.debug(TAG, "[onFetchDone] done: mAssetList.size = " + this.assetList.size());
        // Logs the milliseconds spent scanning and building folders, measured on the
        // elapsed-realtime clock.
        Logger.debug("MapleTime", "generate_folder_information: " + (SystemClock.elapsedRealtime() - now) + " ms");
        homeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.getAdapter().notifyDataSetChanged();
                Logger.debug(TAG, "[loadDone] mAssetList.size = " + HomeClassifyFragment.this.assetList.size());
                // dataLoaded is set before the deferred call, because selectToShow would otherwise
                // just defer itself again.
                dataLoaded = true;
                if (pendingSelect) {
                    pendingSelect = false;
                    selectToShow();
                }
            }
        });
    }

    /**
     * Static, so it holds no implicit reference to the fragment. The no-argument Handler
     * constructor binds it to the looper of the thread that creates it, which is the main thread
     * in onCreate, so the fragment's views can be touched here.
     */
    private static final class MessageHandler extends Handler {

        private WeakReference<HomeClassifyFragment> fragmentRef = null;

        public MessageHandler(HomeClassifyFragment fragment) {
            this.fragmentRef = new WeakReference<HomeClassifyFragment>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            HomeClassifyFragment classifyFragment = fragmentRef.get();
            // Results that arrive after the fragment is collected or detached from its activity
            // are dropped. A showing overlay is then left as it is.
            if (null == classifyFragment || classifyFragment.getActivity() == null) {
                return;
            }

            switch (msg.what) {
                // moving to the private album finished
                case 17:
                    if (classifyFragment.loadingDialog != null && classifyFragment.loadingDialog.isShowing()) {
                        classifyFragment.loadingDialog.hide();
                    }
                    // After a move the folder contents have changed, so the adapter is given the
                    // manager's current list and fully refreshed.
                    classifyFragment.classifyAdapter.setData(FileClassifyManager.getInstance().getClassifyItems());
                    classifyFragment.classifyAdapter.notifyDataSetChanged();
                    ToastUtil.show(R.string.the_images_and_movies__);
                    break;
                // copying to the system gallery finished, arg1 == 1 on success
                case 18:
                    if (classifyFragment.loadingDialog != null && classifyFragment.loadingDialog.isShowing()) {
                        classifyFragment.loadingDialog.hide();
                    }
                    // arg1 carries the boolean copy result set by CopyToGalleryTask.
                    if (msg.arg1 == 1) {
                        ToastUtil.show(R.string.copy_to_system_gallery_finished);
                    } else {
                        ToastUtil.show(R.string.copy_to_system_gallery_failure);
                    }
                    break;
            }
        }
    }
}
