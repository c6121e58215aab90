/*
 * Lets the user pick a destination folder (a classify) from a list and then, depending on the
 * "extra_from" mode, moves assets into it, hides local files into it, or saves a shared base
 * resource into it. onCreate builds classifyList from FileClassifyManager's items and preselects
 * currentClassify. Row clicks and the new-folder dialog change currentClassify through selectItem,
 * and the download button's onClick reads it to choose the work. Moves run in MoveTask on a
 * background thread and report back through ResultHandler; hides run in runInBackground and finish
 * on the UI thread; saves build a result intent and call BaseCache.saveFile. The keepRunning flag
 * is shared between the progress dialog's cancel listener and the hiding loops.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.imageloader.ImageLoader;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.LinkMarker;
import com.leo.bus.model.TextHolder;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.basedetail.BaseResource.ContentType;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.fileclassify.ClassifyAdapter;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.ItemDecoration;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.ItemClickListener;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.widget.dialog.ProgressDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ChooseClassifyActivity extends BaseActivity implements View.OnClickListener,
        ItemClickListener {

    private static final String TAG = ChooseClassifyActivity.class.getSimpleName();
    /**
     * Adapter over classifyList, created at the end of onCreate. Row changes made through the
     * new-folder dialog or the RxBus listener are reported to it by index.
     */
    com.leo.privacyshare.fileclassify.ClassifyAdapter classifyAdapter;
    private CustomRecyclerView recyclerView;
    private CommonTitleBar titleBar;
    private EditDialog createFolderDialog;
    private RelativeLayout downloadButton;
    private TextView buttonTitle;
    /**
     * Rows shown on screen. In mode 0 for a non-private base, the folder named after the base
     * comes first, followed by the rest of allClassifies.
     */
    private List<com.leo.privacyshare.fileclassify.ClassifyItem> classifyList = new ArrayList<>();
    private List<View> viewList = new ArrayList<>();
    /**
     * This screen's own copy of the manager's classify items. The first item is dropped, and in
     * move modes 3 and 4 the "Private Album" item is dropped too.
     */
    private List<com.leo.privacyshare.fileclassify.ClassifyItem> allClassifies = new ArrayList<>();
    /**
     * Names of the items kept in allClassifies. onCreate checks it for baseName to decide whether
     * the base's folder already exists.
     */
    private List<String> classifyNames = new ArrayList<>();
    /**
     * Destination folder read by MoveTask, hideInClassify callers and the hiding loops. It stays
     * null when no classify is left to preselect and none is clicked or created.
     */
    private com.leo.privacyshare.fileclassify.ClassifyItem currentClassify;
    private String baseName = "";
    private String baseId = "";
    /**
     * Shared progress dialog. showProgressDialog creates it lazily; it is dismissed by
     * ResultHandler or by the hiding loops' UI-thread completion.
     */
    ProgressDialog progressDialog;
    private boolean isOwner = false;

    private boolean dataLoaded = false;

    /**
     * Index of the current picture in baseList. getBaseResource reads it only when baseResource is
     * null.
     */
    private int position = -1;
    private List<BaseResource> baseList = new ArrayList<>();
    BaseResource baseResource;

    //当前选中的图片文件名
    private String fileName = "";

    /**
     * Index in allClassifies of the folder whose name equals baseName. It is set only in mode 0
     * when that name exists.
     */
    private int classifyIndex = -1;

    /**
     * Created in onCreate on the main thread, so MoveTask's completion message is handled on the
     * main thread.
     */
    private ResultHandler handler;

    /**
     * Mode from "extra_from": 0 saves a base resource, 3 moves chooseBean, 4 moves chooseList. Any
     * other value reads "extra_choose_list" into hideBeans; runInBackground then acts only on 1
     * (".xtmi" copies) and 2 (".xtmv" copies).
     */
    private int fromType = 0;
    /**
     * Set true by runInBackground and false by the progress dialog's cancel listener. The hiding
     * loops check it before each bean.
     */
    private boolean keepRunning = false;
    /**
     * Written per bean by the mode-1 hiding loop. fileLength is the size passed to the free-space
     * check, and encryptedName is the ".xtmi" name passed to findHiddenPath.
     */
    private long fileLength;
    private String encryptedName = "";
    private String resultCode = "";
    /**
     * Beans to hide in modes other than 0, 3 and 4. The mode-2 loop reads it through a local
     * variable of the same name.
     */
    private ArrayList<AssetBean> hideBeans = new ArrayList<>();
    private AssetBean chooseBean;
    private ArrayList<AssetBean> chooseList;
    private boolean fromBaseResource = false;
    private boolean isPrivate = false;
    /**
     * RxBus subscription for TextHolder events, released in onDestroy.
     */
    private Subscription busSubscription;

    /**
     * Sets up the title bar and list, reads the mode's intent extras, then builds classifyList and
     * currentClassify. The order matters: the removals from allClassifies must happen before
     * classifyList.addAll copies the remaining items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_classify);

        // Items are added to this activity's own ArrayList, so the removals below change only this
        // list and not the manager's.
        allClassifies.addAll(com.leo.privacyshare.fileclassify.FileClassifyManager.getInstance().getClassifyItems());

        downloadButton = (RelativeLayout) findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);
        buttonTitle = (TextView) findViewById(R.id.button_title);
        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.save_to);
        titleBar.setOptionImage(R.drawable.icon_new_folder);
        titleBar.setOptionImageVisibility(View.VISIBLE);
        titleBar.setOptionListener(createClickListener);
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layoutManager = new LinearLayoutManager(this);
        recyclerView = (CustomRecyclerView) findViewById(R.id.classify_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(8);
        recyclerView.setItemAnimator(null);
        // A 4 dp divider is converted to pixels for the white horizontal item decoration.
        int dividerPx = AppUtil.dpToPx(this, 4F);
        recyclerView.addItemDecoration(new ItemDecoration(getApplicationContext(), ItemDecoration.HORIZONTAL, dividerPx, Color.WHITE));

        fromType = getIntent().getIntExtra("extra_from", 0);

        // Mode 3 moves one bean and mode 4 moves a list. Both relabel the screen as "move to" and
        // the button as "move".
        if (fromType == 3) {
            chooseBean = (AssetBean) getIntent().getSerializableExtra("extra_choose_bean");
            titleBar.setTitle(R.string.move_to);
            buttonTitle.setText(R.string.move);
        } else if (fromType == 4) {
            chooseList = (ArrayList<AssetBean>) getIntent().getSerializableExtra("extra_choose_list");
            titleBar.setTitle(R.string.move_to);
            buttonTitle.setText(R.string.move);
        } else if (fromType == 0) {
            //获取xbase文件夹名
            baseName = getIntent().getStringExtra("base_name");
            baseId = getIntent().getStringExtra("base_id");
            isOwner = getIntent().getBooleanExtra("isOwner", false);
            isPrivate = getIntent().getBooleanExtra("isPrivate", false);
            // With "base_resource" the resource is given directly and the screen is forced to
            // sensor landscape. Without it, the resource comes from "resource" or from BaseCache's
            // item list at index "pos".
            if (getIntent().hasExtra("base_resource")) {
                fromBaseResource = true;
                baseResource = (BaseResource) getIntent().getSerializableExtra("base_resource");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                position = getIntent().getIntExtra("pos", -1);//当前图片在树枝中的位置
                baseResource = (BaseResource) getIntent().getSerializableExtra("resource");
                //获取树枝所有图片列表
                baseList.addAll(com.leo.privacyshare.base.BaseCache.getInstance().getItems());
            }
            // getBaseResource prefers the resource from the intent and falls back to
            // baseList[position]. fileName is filled only when one is found.
            if (getBaseResource() == null) {
                Logger.debug(TAG, String.format("getBaseResource is null, base id=%s, name=%s, intent has base_resource=%s",
                        baseId, baseName, getIntent().hasExtra("base_resource") ? "true" : "false"));
            } else {
                fileName = getBaseResource().fileName;
            }
        } else {
            ArrayList<AssetBean> beanList = (ArrayList<AssetBean>) getIntent()
                    .getSerializableExtra("extra_choose_list");
            hideBeans = beanList;
        }

        // The first classify item is removed in every mode before the list is built.
        if (allClassifies.size() > 0) {
            allClassifies.remove(0);
        }

        //移动文件时不能选择私密相册
        com.leo.privacyshare.fileclassify.ClassifyItem other = null;
        // In move modes "Private Album" is held in other and removed after the loop, because
        // removing it inside this for-each would make the list's iterator throw
        // ConcurrentModificationException.
        for (com.leo.privacyshare.fileclassify.ClassifyItem classifyItem : allClassifies) {
            if ((fromType == 3 || fromType == 4) && classifyItem.name.equals("Private Album")) {
                other = classifyItem;
            } else {
                classifyNames.add(classifyItem.name);
            }
        }
        if (other != null) {
            allClassifies.remove(other);
        }

        // In mode 0 for a non-private base, the folder named baseName becomes the top row and the
        // preselection. For example, with allClassifies [A, B, C] and baseName "B", classifyIndex
        // is 1, B is moved out, and classifyList ends as [B, A, C]. An unknown name gets a new
        // ClassifyItem placed only in this screen's list.
        if (fromType == 0 && !isPrivate) {
            if (classifyNames.contains(baseName)) {
                for (int i = 0; i < allClassifies.size(); i++) {
                    if (allClassifies.get(i).name.equals(baseName)) {
                        classifyIndex = i;
                        break;
                    }
                }
                classifyList.add(allClassifies.get(classifyIndex));
                currentClassify = allClassifies.get(classifyIndex);
                allClassifies.remove(classifyIndex);
            } else {
                com.leo.privacyshare.fileclassify.ClassifyItem classifyItem = new com.leo.privacyshare.fileclassify.ClassifyItem(baseName);
                classifyList.add(classifyItem);
                currentClassify = classifyItem;
            }
        } else {
            // Other modes preselect the first remaining classify, if there is one.
            if (allClassifies.size() > 0) {
                currentClassify = allClassifies.get(0);
            }
        }
        dataLoaded = true;

        classifyList.addAll(allClassifies);
        // An empty list leaves nothing to pick, so the button is disabled until the new-folder
        // dialog adds a row.
        if (classifyList.isEmpty()) {
            downloadButton.setEnabled(false);
        }

        classifyAdapter = new ClassifyAdapter(this, classifyList, true, this);
        recyclerView.setAdapter(classifyAdapter);

        Logger.info(TAG, "onViewCreated -> call asyncLoad");

        handler = new ResultHandler(this);
        // TextHolder events are observed on the main thread, so the adapter notification below
        // runs on the UI thread.
        busSubscription = RxBus.getInstance().observe(TextHolder.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TextHolder>() {
                    @Override
                    public void call(TextHolder textHolder) {
                        // The adapter position is looked up in this screen's own list. Text that
                        // is not a listed classify name gives -1 and is ignored.
                        int index = -1;
                        // The loop does not stop at the first match, so when names repeat, the
                        // last matching row is the one refreshed.
                        for (int i = 0; i < classifyList.size(); i++) {
                            if (classifyList.get(i).name.equals(textHolder.text)) {
                                index = i;
                            }
                        }
                        if (index >= 0) {
                            classifyAdapter.notifyItemChanged(index);
                        }
                    }
                });
    }

    public com.leo.privacyshare.fileclassify.ClassifyItem getCurrentClassify() {
        return currentClassify;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the subscription stops TextHolder events from reaching the adapter of a
        // destroyed activity.
        RxBus.getInstance().unsubscribeAll(busSubscription);
    }

    /**
     * A static class holding only a weak reference, so a pending message does not keep a finished
     * activity alive. Message 4097 is the one MoveTask sends after a move.
     */
    private static final class ResultHandler extends Handler {
        private WeakReference<ChooseClassifyActivity> activityRef = null;

        public ResultHandler(ChooseClassifyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChooseClassifyActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 4097:
                    Toast.makeText(activity, R.string.success_move_to_album,
                            Toast.LENGTH_SHORT).show();
                    // Dismiss errors are swallowed so that the result is still set and the
                    // activity still finishes.
                    try {
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                            activity.progressDialog = null;
                        }
                    } catch (Exception e) {
                    }
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves beans into the current classify on a background thread. Both constructors copy the
     * given beans into the task's own list, so later changes to the caller's list do not affect
     * the move.
     */
    private static final class MoveTask implements Runnable {
        private WeakReference<ChooseClassifyActivity> activityRef = null;
        private List<AssetBean> beans = null;

        public MoveTask(ChooseClassifyActivity activity, AssetBean bean) {
            activityRef = new WeakReference<>(activity);
            beans = new ArrayList<>(1);
            beans.add(bean);
        }

        public MoveTask(ChooseClassifyActivity activity, List<AssetBean> beans) {
            activityRef = new WeakReference<>(activity);
            this.beans = new ArrayList<>();
            this.beans.addAll(beans);
        }

        @Override
        public void run() {
            // With no beans the task does nothing and sends no message, so no result is set and
            // the screen is not finished.
            if (beans != null && beans.size() > 0) {
                ChooseClassifyActivity activity = activityRef.get();
                if (activity == null) return;
                // The destination name is read when the task runs, not when it was created. The
                // local privacy data is refreshed before the UI is told, so the next screen sees
                // the moved files.
                com.leo.privacyshare.fileclassify.FileClassifyManager.getInstance().moveToClassify(beans, activity.currentClassify.name);
                LocalPrivacyManager localPrivacyManager = (LocalPrivacyManager) ManagerRegistry
                        .getManager("mgr_local_privacy");
                localPrivacyManager.refresh();
                activity.handler.sendEmptyMessage(4097);
            }
        }
    }

    /**
     * Returns the resource from the intent if present, otherwise baseList[position]. It returns
     * null only when position is at or past the end of baseList.
     */
    private BaseResource getBaseResource() {
        if (baseResource != null) {
            return baseResource;
        }

        if (position >= baseList.size()) {
            Logger.debug(TAG, String.format("getBaseResource error, mPosition=%d, mBaseList.size()=%d",
                    position, baseList.size()));
            return null;
        }
        return baseList.get(position);
    }

    /**
     * Makes sure the Download directory exists, then moves src to path with File.renameTo. It
     * returns dest's absolute path on success and an empty string when the rename fails, for
     * example across file systems.
     */
    private static String moveFile(File src, String path) {
        String downLoadDir = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/";
        File dir = new File(downLoadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dest = new File(path);
        boolean success = src.renameTo(dest);//移动文件
        Logger.debug(TAG, "renameTo success :" + success);
        return success ? dest.getAbsolutePath() : "";
    }

    /**
     * The suffix is appended twice. For example, name ".png" and srcName "abc" give storageRoot +
     * "/.XBaseGallery/Download/abc.png.xtmi".
     */
    private static String buildDownloadPath(String name, String srcName) {
        name += ".xtmi";
        String downLoadDir = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/";
        return downLoadDir + srcName + name;
    }

    private Intent buildChooseIntent(String type) {
        BaseResource resource = getBaseResource();
        if (resource == null) {
            return null;
        }
        Intent intent = new Intent();
        String nameKey = resource.url;
        String key = "networkcrypto" + nameKey.substring(nameKey.indexOf(':'));
        File cacheFile = ImageLoader.getInstance().getDiskCache().get(key);
        if ((cacheFile != null) && cacheFile.exists()) {
            String dstPath = buildDownloadPath(type, resource.fileName);
            File dstFile = new File(dstPath);
            if (dstFile.exists()) {
                AsyncExecutor.runOnUiThread(new DownloadSuccessTask());
                hideInClassify(dstFile, currentClassify.name);
                intent.putExtra("need_download", false);
            } else {
                String path = moveFile(cacheFile, dstPath);
                if (!TextUtils.isEmpty(path)) {
                    ImageCryptor imageCryptor = new ImageCryptor();
                    // The file is encrypted at its new Download path before being hidden, so the
                    // hidden copy is the encrypted one.
                    imageCryptor.encrypt(dstPath);
                    hideInClassify(new File(path), currentClassify.name);
                    AsyncExecutor.runOnUiThread(new DownloadSuccessTask());
                } else {
                    intent.putExtra("need_download", true);
                    intent.putExtra("base_resource", resource);
                }
            }
        } else {
            String dstPath = buildDownloadPath(type, resource.fileName);
            File dstFile = new File(dstPath);
            if (dstFile.exists()) {
                AsyncExecutor.runOnUiThread(new DownloadSuccessTask());
                hideInClassify(dstFile, currentClassify.name);
                intent.putExtra("need_download", false);
            } else {
                if (NetworkUtil.isConnected()) {
                    intent.putExtra("need_download", true);
                    intent.putExtra("base_resource", resource);
                } else {
                    ToastUtil.show(R.string.network_error);
                }
            }
        }
        return intent;
    }

    /**
     * Hides the file into the named classify with no display name, then refreshes the local
     * privacy data so other screens pick up the new entry.
     */
    private void hideInClassify(File file, String classify) {
        Logger.debug(TAG, "classifyName : " + classify);
        FileUtil.hideToClassify(file.getPath(), classify, this, null);

        LocalPrivacyManager localPrivacyManager = (LocalPrivacyManager) ManagerRegistry
                .getManager("mgr_local_privacy");
        localPrivacyManager.refresh();

    }

    /**
     * Only the download button is handled here. Modes 3 and 4 finish through ResultHandler, the
     * hide modes through runInBackground, and mode 0 finishes right after starting the save.
     */
    @Override
    public void onClick(View v) {

        Logger.debug(TAG, "onClick");
        int id = v.getId();
        if (id == R.id.download_btn) {
            if (fromType == 3) {
                AsyncExecutor.runInBackground(new MoveTask(this, chooseBean));
                return;
            }

            if (fromType == 4) {
                //移动到公共相册
                if (chooseList.size() > 1) {

                    // The progress dialog is shown only when more than one bean is moved. A single
                    // move finishes through the handler without it.
                    showProgressDialog(getString(R.string.tips), getString(R.string.move_to_public_album)
                            + "...", true);
                }
                AsyncExecutor.runInBackground(new MoveTask(this, chooseList));
                return;
            }

            if (fromType != 0) {
                //照片添加到隐藏文件夹
                File fileOrign = new File(hideBeans.get(0).getPath());
                File fileNew = new File(hideBeans.get(0).getPath() + ".xtmi");
                boolean isSuccess = fileOrign.renameTo(fileNew);
                if (isSuccess) {
                    fileNew.renameTo(fileOrign);
                    showProgressDialog(
                            getString(R.string.tips), getString(R.string.app_hide_image) + "...", true);
                    runInBackground(currentClassify.name);
                } else {
                    copyFailed = true;
                    copyDialog = new ConfirmDialog(this);
                    copyDialog.setTitle(getString(R.string.hide_copy_title));
                    copyDialog.setSubtitle(getString(R.string.hide_copy_content));
                    copyDialog.setRightButtonText(getString(R.string.confirm));
                    copyDialog.setLeftButtonText(getString(R.string.cancel));
                    copyDialog.setCanceledOnTouchOutside(false);
                    copyDialog.setRightButtonListener(copyDialogListener);
                    copyDialog.setLeftButtonListener(copyDialogListener);
                    if (!isFinishing()) {
                        copyDialog.show();
                    }
                }

            } else {
                Intent intent = null;

                BaseResource resource = getBaseResource();
                if (resource != null) {
                    // GIFs and images go through buildChooseIntent with the ".gif" or ".png"
                    // suffix. Videos are handled inline. For any other type, intent stays null and
                    // the result carries no data.
                    if (resource.type == ContentType.GIF) {
                        intent = buildChooseIntent(".gif");
                    } else if (getBaseResource().type == ContentType.VIDEO) {

                        //添加到隐藏文件夹
                        String movePath = FileUtil.getStorageRoot() + "/.XBaseGallery/cache/";
                        // The video is looked for first in the cache directory under its plain
                        // file name, then in Download under fileName + ".mp4.xtmv".
                        fileName = resource.fileName + ".mp4.xtmv";
                        File videoFile = new File(movePath + resource.fileName);
                        if (!videoFile.exists()) {
                            String downLoadDir = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/";

                            videoFile = new File(downLoadDir + fileName);
                        }

                        // A video found outside Download is moved there under the ".mp4.xtmv"
                        // name. If the move fails, videoFile no longer points at the cached file.
                        if (videoFile.getAbsolutePath().indexOf("/.XBaseGallery/Download/") <= 0) {
                            String downloadPath = FileUtil.getStorageRoot() + "/.XBaseGallery/Download/" + fileName;
                            String videoPath = moveFile(videoFile, downloadPath);
                            videoFile = new File(videoPath);
                        }
                        Logger.warn("devlog", "local path:" + videoFile.getAbsolutePath());
                        // A local copy is hidden at once and reported with have_hide. Otherwise
                        // the caller gets need_download, the position, the resource and the target
                        // classify name so it can download first.
                        if (videoFile.exists()) {
                            AsyncExecutor.runOnUiThread(new DownloadSuccessTask());
                            hideInClassify(videoFile, currentClassify.name);
                            intent = new Intent();
                            intent.putExtra("have_hide", true);
                        } else {
                            intent = new Intent();
                            intent.putExtra("need_download", true);
                            intent.putExtra("position", position);
                            intent.putExtra("base_resource", resource);
                            intent.putExtra("classify_name", currentClassify.name);
                        }
                    } else if (resource.type == ContentType.IMAGE) {
                        intent = buildChooseIntent(".png");
                    }

                    // Every built intent also carries the picture position and the chosen classify
                    // name for the caller.
                    if (intent != null) {
                        intent.putExtra("position", position);
                        intent.putExtra("classify_name", currentClassify.name);
                    }
                }

                final BaseResource savedResource = getBaseResource();
                if (savedResource == null) {
                    Logger.debug(TAG, "getBaseResource null,baseid=" + this.baseId);
                } else {
                    // The save is counted on the server whether or not an intent was built.
                    // When the saved file belongs to another user, that user is sent a type-2
                    // message. The asset type is 0 for an image, 1 for a video and 3 otherwise.
                    com.leo.privacyshare.base.BaseCache.getInstance().saveFile(savedResource.fileId, baseId, savedResource.uid, new XbaseSubscriber() {
                        // Runs after the activity has already finished. It reads the resource
                        // again through getBaseResource, which still returns the field values kept
                        // by this instance.
                        @Override
                        public void onNext(Object response) {
                            super.onNext(response);
                            OkJson okJson = (OkJson) response;
                            if (okJson.ok) {
                                final BaseResource resTemp = getBaseResource();
                                if (!resTemp.uid.equals(AccountManager.getInstance().getUserInfo().getUserId())) {
                                    SendMessageParam sendMessageParam = new SendMessageParam();
                                    sendMessageParam.mUid = resTemp.uid;
                                    sendMessageParam.mTs = new Date().getTime();
                                    sendMessageParam.mMessageType = 2;
                                    MessageContent messageContent = new MessageContent();
                                    messageContent.mUid = AccountManager.getInstance().getUserInfo().getUserId();
                                    messageContent.mName = AccountManager.getInstance().getUserInfo().getNickName();
                                    messageContent.mAvatar = AccountManager.getInstance().getUserInfo().getAvatar();
                                    messageContent.mThumb = resTemp.thumbUrl;
                                    messageContent.mBaseId = baseId;
                                    messageContent.mBaseName = baseName;
                                    messageContent.mAssetType = resTemp.type == ContentType.IMAGE ? 0
                                            : (resTemp.type == ContentType.VIDEO ? 1 : 3);
                                    messageContent.mFileId = resTemp.fileId;
                                    sendMessageParam.mContent = messageContent;
                                    MessageApi.Instance.
                                            sendMessage(sendMessageParam, new XbaseSubscriber<OkJson<String>>());
                                }
                            } else {
                                // A failed save whose reason is "404" gets no toast; any other
                                // failure reason shows the network error toast.
                                if (!okJson.reason.equals("404")) {
                                    ToastUtil.show(R.string.network_error);
                                }
                            }
                        }
                    });

                    // The result is set and the activity finished without waiting for the save
                    // to answer; the callback above runs later.
                    setResult(2003, intent);
                    // The result code 2003 is returned together with whatever intent was built,
                    // which may be null.
                    finish();
                }
            }
        }
    }

    /**
     * Confirm dialog shown when the probe rename of the first hidden bean fails; it is reused
     * through copyDialogListener.
     */
    private com.leo.privacyshare.widget.dialog.ConfirmDialog copyDialog;

    boolean copyFailed = false;

    /**
     * which 1 starts hiding into the current classify, with the progress dialog, provided the
     * classify name is not empty. Any other value only dismisses the dialog.
     */
    private DialogInterface.OnClickListener copyDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 1:
                    if (!TextUtils.isEmpty(currentClassify.name)) {
                        ChooseClassifyActivity.this.showProgressDialog(
                                getString(R.string.tips), getString(R.string.app_hide_image) + "...",
                                true);
                        ChooseClassifyActivity.this.runInBackground(currentClassify.name);
                    }
                    copyDialog.dismiss();
                    break;
                default:
                    copyDialog.dismiss();
            }
        }
    };

    private LinearLayoutManager layoutManager;

    /**
     * which 0 closes the dialog. which 1 takes the trimmed input and rejects a name already used
     * by any folder the manager knows. A new name is added to classifyList through the manager at
     * position 0 and the returned index is used to notify, scroll and select the new row.
     */
    private EditDialog.ClickCallback createFolderListener = new EditDialog.ClickCallback() {
        @Override
        public void onButtonClick(int which) {
            if (which == 0) {
                createFolderDialog.dismiss();
            }
            if (which == 1) {
                String classifyName = createFolderDialog.getInputBox().getText().toString().trim();
                if (com.leo.privacyshare.fileclassify.FileClassifyManager.getInstance().getFolderNames().contains(classifyName)) {
                    ToastUtil.show(R.string.folder_exits);
                } else if (classifyName.length() > 0) {
                    downloadButton.setEnabled(true);
                    int position = com.leo.privacyshare.fileclassify.FileClassifyManager.getInstance().addClassify(classifyName, classifyList, 0);
                    // A LinkMarker is posted on RxBus after a folder is added, so subscribers
                    // elsewhere learn of the change.
                    RxBus.getInstance().post(new LinkMarker());

                    classifyAdapter.notifyItemInserted(position);
                    recyclerView.scrollToPosition(0);
                    createFolderDialog.dismiss();
                    selectItem(position, true);
                } else {
                    ToastUtil.show(R.string.folder_name_illegal);
                }
            }
        }
    };

    /**
     * Reuses one EditDialog for the screen. It clears the previous input each time and opens the
     * soft keyboard once the dialog is shown, so the user can type straight away.
     */
    private View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.debug(TAG, "Create");
            Analytics.track("glry_crt");
            if (createFolderDialog == null) {
                createFolderDialog = new EditDialog(ChooseClassifyActivity.this);
                createFolderDialog.setTitle(getString(R.string.create_folder));
            }
            final EditText inputBox = createFolderDialog.getInputBox();
            inputBox.setText("");
            inputBox.setHint(R.string.new_folder_hint);
            createFolderDialog.setCanceledOnTouchOutside(true);
            createFolderDialog.setListener(createFolderListener);
            createFolderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) inputBox.getContext()
                            .getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputBox, 0);
                }
            });
            createFolderDialog.show();
        }
    };

    @Override
    public void onItemClick(int itemPosition) {
        Logger.debug(TAG, "onItemClick  position == " + itemPosition);
        selectItem(itemPosition, false);
    }

    /**
     * With add true, a new row was inserted at the top. The whole list is re-bound and the first
     * visible child, if one is laid out yet, is marked. Otherwise the visible rows are cleared and
     * the clicked row marked directly.
     */
    private void selectItem(int position, boolean add) {
        // The chosen row becomes the destination first, so the rest of this method only updates
        // the check marks.
        currentClassify = classifyList.get(position);
        if (add) {
            classifyAdapter.notifyDataSetChanged();
            View mFirstView = recyclerView.getChildAt(0);
            // The first row of an empty list has no child yet; the re-bind marks it.
            if (mFirstView == null) return;
            ImageView mFirstIvCheck = (ImageView) mFirstView.findViewById(R.id.iv_check);
            TextView mFirstCName = (TextView) mFirstView.findViewById(R.id.classify_name);
            TextView mFirstFCount = (TextView) mFirstView.findViewById(R.id.file_count);
            mFirstIvCheck.setVisibility(View.VISIBLE);
            mFirstCName.setSelected(true);
            mFirstFCount.setSelected(true);
        } else {
            int visibleChild = recyclerView.getChildCount();
            for (int i = 0; i < visibleChild; i++) {
                recyclerView.getChildAt(i).findViewById(R.id.iv_check).setVisibility(View.GONE);
                recyclerView.getChildAt(i).findViewById(R.id.classify_name).setSelected(false);
                recyclerView.getChildAt(i).findViewById(R.id.file_count).setSelected(false);
            }

            // Converts an adapter position into a child index among laid-out rows. For example,
            // first visible 3 and clicked 5 give child 2.
            int temPos = position - layoutManager.findFirstVisibleItemPosition();

            Logger.log(TAG, "temPos = " + temPos +
                    " position = " + position + " first = " + layoutManager.findFirstVisibleItemPosition());
            View item = recyclerView.getChildAt(temPos);

            Logger.debug(TAG, "temPos : " + temPos);
            ImageView ivCheck = (ImageView) item.findViewById(R.id.iv_check);
            TextView classifyName = (TextView) item.findViewById(R.id.classify_name);
            TextView fileCount = (TextView) item.findViewById(R.id.file_count);
            ivCheck.setVisibility(View.VISIBLE);
            classifyName.setSelected(true);
            fileCount.setSelected(true);

            // Rows outside the visible range are re-bound so their marks are redrawn when they
            // scroll in. For example, with 10 items, first visible 3 and last visible 7, rows 0–2
            // and 8–9 are notified. When the last row is visible, the count is 10 - 1 - 9 = 0.
            int firstPos = layoutManager.findFirstVisibleItemPosition();
            if (firstPos > 0) {
                classifyAdapter.notifyItemRangeChanged(0, firstPos);
            }
            int lastPos = layoutManager.findLastVisibleItemPosition();
            if (lastPos < classifyAdapter.getItemCount()) {
                classifyAdapter.notifyItemRangeChanged(lastPos + 1, classifyAdapter.getItemCount() - 1 - lastPos);
            }
        }
    }

    @Override
    public void onItemLongClick(int itemPosition, View view) {

    }

    /**
     * The dialog is created once and then reused. Cancelling it clears keepRunning, which stops
     * the hiding loops. canCancel controls both back-cancel and the bottom button, while touches
     * outside never cancel it.
     */
    private void showProgressDialog(String title, String subtitle, boolean canCancel) {
        if (progressDialog == null) {
            progressDialog = new com.leo.privacyshare.widget.dialog.ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    ChooseClassifyActivity.this.keepRunning = false;

                }
            });
        }
        progressDialog.setCancelable(canCancel);
        progressDialog.setBottomButtonVisible(canCancel);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(title);
        progressDialog.setSubtitle(subtitle);
        progressDialog.show();
    }

    /**
     * keepRunning is set true here before the job starts, the progress dialog's cancel listener
     * sets it false, and both loops below stop at the next bean once it is false.
     */
    private void runInBackground(final String classifyName) {
        // The flag is set before the job is queued, so a cancel that happens before the loop
        // starts is still seen.
        keepRunning = true;
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Mode 1: for each bean, a hidden copy found by findHiddenPath is hidden under the
                // bean's name, and the media store entry is removed if the original file is gone.
                // Otherwise, when storage dirs exist and the first one has space for the file, the
                // bean is copied into hiding with ".xtmi" and hidden unless the copy returns "-1"
                // or "-2".
                if (fromType == 1) {
                    LocalPrivacyManager localPrivacyManager = (LocalPrivacyManager) ManagerRegistry
                            .getManager("mgr_local_privacy");
                    // resultCode starts at "3" and is set to "4" once storage dirs are found.
                    // After that it holds whatever copyToHidden returns, which is also used as the
                    // path to hide.
                    resultCode = "3";
                    String originPath;
                    try {
                        FileUtil.setHideStatus(-1);
                        Iterator<AssetBean> iterator = hideBeans.iterator();
                        ArrayList<AssetBean> assetBeans = new ArrayList<AssetBean>();
                        // beginBatch and endBatch bracket the whole loop, so the privacy manager's
                        // updates for all beans are grouped together.
                        localPrivacyManager.beginBatch();
                        while (iterator.hasNext()) {
                            AssetBean bean = iterator.next();
                            if (keepRunning) {
                                originPath = bean.getPath();
                                File file = new File(originPath);
                                fileLength = file.length();
                                encryptedName = FileUtil.getBaseName(bean.getPath());
                                encryptedName += ".xtmi";

                                String hiddenPath = FileUtil
                                        .findHiddenPath(ChooseClassifyActivity.this, bean.getPath(),
                                                encryptedName);
                                if (!TextUtils.isEmpty(hiddenPath)) {
                                    FileUtil.setHideStatus(0);
                                    FileUtil.hideToClassify(hiddenPath, classifyName,
                                            ChooseClassifyActivity.this,
                                            bean.getName());
                                    if (!new File(bean.getPath()).exists()) {
                                        FileUtil.removeFromMediaStore(bean.getPath(), ChooseClassifyActivity.this);
                                    }
                                    assetBeans.add(bean);
                                } else {
                                    String name = bean.getName();
                                    String[] dirs = FileUtil
                                            .getStoragePaths(ChooseClassifyActivity.this);
                                    if (dirs != null) {
                                        boolean hasSpace = FileUtil.hasEnoughSpace(fileLength, dirs[0], 10);
                                        resultCode = "4";
                                        if (hasSpace) {
                                            resultCode = FileUtil.copyToHidden(ChooseClassifyActivity.this,
                                                    bean.getPath(),
                                                    ".xtmi");

                                            if (resultCode != "-1" && resultCode != "-2") {
                                                FileUtil.hideToClassify(resultCode, classifyName,
                                                        ChooseClassifyActivity.this,
                                                        name);
                                            }
                                        }
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        Logger.debug(TAG, "" + assetBeans.size());
                        localPrivacyManager.endBatch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dialog is dismissed and 2003 returned on the UI thread, whether or not
                    // any bean was hidden and even after an exception.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            setResult(2003);
                            finish();
                        }
                    });
                } else if (fromType == 2) {
                    Logger.debug(TAG, "startDoingBack");
                    LocalPrivacyManager localPrivacyManager = (LocalPrivacyManager) ManagerRegistry
                            .getManager("mgr_local_privacy");
                    boolean isSucess = true;
                    // This local variable shadows the field with the same list, so the loop
                    // iterates the beans read in onCreate.
                    ArrayList<AssetBean> hideBeans = ChooseClassifyActivity.this.hideBeans;
                    FileUtil.setHideStatus(-1);
                    if (hideBeans != null && hideBeans.size() > 0) {
                        localPrivacyManager.beginBatch();
                        for (AssetBean bean : hideBeans) {
                            if (keepRunning) {
                                // isSucess is reset for each bean, so one bean's fallback copy
                                // does not affect the next.
                                isSucess = true;
                                String fileNameWithoutPostfix = FileUtil.getBaseName(bean.getPath());
                                try {
                                    String postfix = ".xtmv";
                                    ManagerRegistry.getManager("mgr_local_privacy");
                                    if (LocalPrivacyManager.isEncrypted(bean.getPath())) {
                                        String validFileName = fileNameWithoutPostfix + postfix;
                                        String destPath = FileUtil
                                                .combinePath(FileUtil.getParentPath(bean.getPath()), validFileName);
                                        FileUtil.hideToClassify(destPath, classifyName,
                                                ChooseClassifyActivity.this,
                                                bean.getDuration());
                                        FileUtil.removeFromMediaStore(bean.getPath(),
                                                ChooseClassifyActivity.this);
                                    } else {
                                        isSucess = false;
                                    }
                                } catch (Exception e) {
                                    isSucess = false;
                                }

                                Logger.debug(TAG, "isSuccess : " + isSucess);

                                if (!isSucess) {
                                    String result = FileUtil.copyToHidden(ChooseClassifyActivity.this, bean
                                            .getPath(), ".xtmv");
                                    Logger.debug(TAG, "result :" + result);
                                    if (result != null && !"-1".equals(result) && !"-2".equals(result) && FileUtil.getHideStatus() == 1) {
                                        isSucess = true;
                                        FileUtil.hideToClassify(result, classifyName,
                                                ChooseClassifyActivity.this, bean.getDuration());
                                    } else {
                                        Logger.debug("testHidePic", "file is empy");
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    localPrivacyManager.endBatch();
                    // As in mode 1, the screen finishes with result 2003 after the loop ends or is
                    // cancelled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            setResult(2003);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the download-success toast. buildChooseIntent and the video branch post it to the UI
     * thread when a file is hidden locally.
     */
    final class DownloadSuccessTask implements Runnable {
        @Override
        public void run() {
            ToastUtil.show(R.string.download_success);
        }
    }

    /**
     * When a download completes, the file is hidden into the current classify. While downloading,
     * the progress percentage is logged; for example, 512 of 2048 bytes logs 25. On error, a
     * network toast is shown.
     */
    private DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {
        @Override
        public void onStateChanged(DownloadTask task) {
            Logger.debug(TAG, "status :" + task.getState());
            if (task.getState() == DownloadTask.DownloadState.COMPLETED) {
                hideInClassify(new File(task.getFilePath()), currentClassify.name);
                ToastUtil.show(R.string.download_success);
            } else if (task.getState() == DownloadTask.DownloadState.DOWNLOADING) {
                Logger.warn("devlog", "downloadlistener progress:" + task.getDownloadedSize() * 100L / task.getTotalSize());
            } else if (task.getState() == DownloadTask.DownloadState.ERROR) {
                ToastUtil.show(R.string.network_error);
            }
        }

        @Override
        public void onProgress(long size, long total) {
        }
    };
    /**
     * 用于上传图片回调
     */
    private com.leo.privacyshare.base.BaseCache.DataCallback uploadListener = new com.leo.privacyshare.base.BaseCache.DataCallback() {

        @Override
        public void onSuccess(boolean ok) {
            final BaseResource resource = getBaseResource();
            if (ok) {
                if (!resource.uid.equals(AccountManager.getInstance().getUserInfo().getUserId())) {
                    SendMessageParam sendMessageParam = new SendMessageParam();
                    sendMessageParam.mUid = resource.uid;
                    sendMessageParam.mTs = new Date().getTime();
                    sendMessageParam.mMessageType = 2;
                    MessageContent messageContent = new MessageContent();
                    messageContent.mUid = AccountManager.getInstance().getUserInfo().getUserId();
                    messageContent.mName = AccountManager.getInstance().getUserInfo().getNickName();
                    messageContent.mAvatar = AccountManager.getInstance().getUserInfo().getAvatar();
                    messageContent.mThumb = resource.thumbUrl;
                    messageContent.mBaseId = baseId;
                    messageContent.mBaseName = baseName;
                    messageContent.mAssetType = resource.type == ContentType.IMAGE ? 0
                            : (resource.type == ContentType.VIDEO ? 1 : 3);
                    messageContent.mFileId = resource.fileId;
                    sendMessageParam.mContent = messageContent;
                    MessageApi.Instance.sendMessage(sendMessageParam, new XbaseSubscriber<OkJson<String>>());
                }
            }
        }

        @Override
        public void onError(int code) {
            Logger.debug(TAG, "save upload fail");
        }
    };
}
