/*
 * A single shared enum instance keeps the user's bases split by visibility, a map of last-seen
 * file counts by base id, the paged file list of the open base, keyed download tasks and an upload
 * queue. Base requests go through subscribe, which runs them on the io scheduler and delivers on
 * the main thread. Their answers update the cached lists under the instance lock before callbacks
 * fire. refresh rebuilds both lists and notifies every registered DataCallback through
 * finishRefresh. Downloads and uploads each lock on their own map or list, separate from the
 * instance monitor.
 */
package com.leo.privacyshare.base;

import android.content.Context;
import android.os.Environment;

import com.leo.bus.RxBus;
import com.leo.bus.model.KeyMarker;
import com.leo.bus.model.StringPair;
import com.leo.network.OkJson;
import com.leo.network.XBaseApiService;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.param.BanParam;
import com.leo.network.param.BaseParam;
import com.leo.network.param.FileParam;
import com.leo.network.param.FilesParam;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.network.response.BaseMembersResponse;
import com.leo.network.response.UserBasesResponse;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.UploadManager;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.core.upload.UploadTask;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The signed-in user's bases and the contents of the base last opened, as the xBase server last
 * answered, and the requests that change them. Every request runs off the main thread and answers
 * on it. Error codes are the server's reasons as numbers ("401" no valid session, "403" not
 * allowed, "404" not found, "410" base deleted); 0 means no answer came.
 * <p>
 * getPublicBases/getPrivateBases are live lists: the list screens remove and add rows in them by
 * index. getCachedBeans is the snapshot of file counts the user has seen (updateFileCount), which
 * the lists compare against to show how many files are new.
 */
public enum BaseCache {
    Instance;

    private static final String TAG = "BaseCache";
    /**
     * The fewest files asked for when loadBase loads a base.
     */
    private static final int PAGE_SIZE = 20;

    private final List<MyBaseBean> publicBases = new ArrayList<>();
    private final List<MyBaseBean> privateBases = new ArrayList<>();
    /**
     * Maps base id to the file count the user last saw; applyMyBases fills in only missing ids, so
     * a refresh never overwrites what updateFileCount stored.
     */
    private final Map<String, Integer> seenCounts = new HashMap<>();
    /**
     * Backed by a WeakHashMap, which is not synchronized, so every access here goes through the
     * instance lock.
     */
    private final Set<DataCallback> dataCallbacks = Collections.newSetFromMap(new WeakHashMap<DataCallback, Boolean>());

    /**
     * Set only by loadPage and cleared by reset; it is a separate object from the list entry with
     * the same id.
     */
    private MyBaseBean currentBase;
    private final List<BaseResource> items = new ArrayList<>();
    /**
     * volatile because loadPage writes it on the caller's thread and again on the main thread, and
     * isLoading may read it from either.
     */
    private volatile boolean loading;
    /**
     * Returned live by getPendingDownloads; reset empties it.
     */
    private final List<BaseResource> pendingDownloads = new ArrayList<>();
    /**
     * Download tasks by caller-chosen key, guarded by this map's own monitor rather than the
     * instance lock, so download calls never wait on base updates.
     */
    private final Map<Integer, DownloadTask> downloads = new HashMap<>();

    /**
     * Results of requests on the user's bases. ok is true when the server agreed.
     */
    public interface DataCallback {
        /**
         * ok is always true here: refresh and DataReply call onSuccess only with true, and
         * refusals go to onError.
         */
        void onSuccess(boolean ok);

        void onError(int code);
    }

    public interface DeleteCallback {
        /**
         * success is the server's ok flag; it is also false when no answer came.
         */
        void onResult(boolean success);
    }

    /**
     * message is the server's reason when it refused; error is set when no answer came.
     */
    public interface CreateResultListener {
        void onResult(boolean success, String message, MyBaseBean baseBean, Throwable error);
    }

    /**
     * A page of a base's files; the base carries the link to the next page ("" at the end).
     */
    public interface BaseLoadCallback {
        void onLoaded(MyBaseBean base, List<BaseResource> list);

        void onFailed(int code);
    }

    /**
     * The members of a base, owner first.
     */
    public interface MembersCallback {
        void onSuccess(MyBaseBean base, List<BaseMemberBean> members);

        void onError(int code);
    }

    /**
     * A user and the bases they own.
     */
    public interface UserBasesCallback {
        void onSuccess(BaseMemberBean member, List<MyBaseBean> bases);

        void onFailed();
    }

    public static BaseCache getInstance() {
        return Instance;
    }

    // The user's bases

    /**
     * Loads the signed-in user's bases (signed out: none) and tells every DataCallback.
     */
    public void refresh() {
        // When signed out, the lists are cleared on the main thread and the callbacks hear
        // success, so screens get empty lists rather than an error.
        if (!AccountManager.getInstance().isLoggedIn()) {
            AsyncExecutor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyMyBases(new ArrayList<JSONMyBaseBean>());
                    finishRefresh(true, 0);
                }
            });
            return;
        }
        subscribe(service().getMyBases(headers()), new XbaseSubscriber<OkJson<List<JSONMyBaseBean>>>() {
            @Override
            public void onNext(OkJson<List<JSONMyBaseBean>> json) {
                super.onNext(json);
                // A refused answer leaves the previous lists in place; the callbacks get the
                // reason as a number from code.
                if (json.ok) {
                    applyMyBases(json.data);
                }
                finishRefresh(json.ok, code(json));
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                finishRefresh(false, 0);
            }
        });
    }

    /**
     * The callback hears of this and every later refresh; it is held weakly and only once.
     */
    public void addDataCallback(DataCallback callback) {
        synchronized (this) {
            dataCallbacks.add(callback);
        }
        // Starts a refresh at once, so the new callback, and every other registered one, hears a
        // fresh result soon after registering.
        refresh();
    }

    /**
     * Returned live, not copied, so an index a caller holds goes stale once refresh rebuilds the
     * list.
     */
    public List<MyBaseBean> getPublicBases() {
        return publicBases;
    }

    public List<MyBaseBean> getPrivateBases() {
        return privateBases;
    }

    /**
     * All the user's bases, public ones first.
     */
    public synchronized List<MyBaseBean> getBases() {
        // Returns a fresh list, so callers may change it without touching the cache.
        List<MyBaseBean> all = new ArrayList<>(publicBases);
        all.addAll(privateBases);
        return all;
    }

    /**
     * The user's bases with the file counts last seen.
     */
    public synchronized List<MyBaseBean> getCachedBeans() {
        // Each copy carries only the id and a file count. It takes the stored seen count when
        // there is one, else the server count. For example, a base the server reports with 12
        // files and a seen count of 9 comes back as 9, so the list can show 3 new files.
        List<MyBaseBean> seen = new ArrayList<>();
        for (MyBaseBean bean : getBases()) {
            MyBaseBean copy = new MyBaseBean();
            copy.setId(bean.getId());
            Integer count = seenCounts.get(bean.getId());
            copy.setShareBaseFileCount(count == null ? bean.getShareBaseFileCount() : count);
            seen.add(copy);
        }
        return seen;
    }

    public synchronized void addPublicBase(MyBaseBean bean) {
        // New bases go to the front, where createBase also puts them.
        publicBases.add(0, bean);
    }

    public synchronized void addPrivateBase(MyBaseBean bean) {
        privateBases.add(0, bean);
    }

    public synchronized void removePublicBase(int index) {
        publicBases.remove(index);
    }

    public synchronized void removePrivateBase(int index) {
        privateBases.remove(index);
    }

    /**
     * Renames the public base at index.
     */
    public synchronized void updatePublicName(int index, String name) {
        // Changes only the cached name; nothing is sent to the server.
        publicBases.get(index).setShareBaseName(name);
    }

    /**
     * Renames the private base at index.
     */
    public synchronized void updatePrivateName(int index, String name) {
        privateBases.get(index).setShareBaseName(name);
    }

    /**
     * The base last opened when it has this id, else the user's base with it, else null.
     */
    public synchronized MyBaseBean getBase(String id) {
        // currentBase carries the next-page link from loadPage, so it wins over the list entry
        // when both exist.
        if (currentBase != null && currentBase.getId().equals(id)) {
            return currentBase;
        }
        return findBase(id);
    }

    /**
     * The user has seen count files in the base: the count and the user's role there are kept.
     */
    public synchronized void updateFileCount(int count, String baseId, int authRole) {
        // The seen count is stored even for an id not in the lists, so it takes effect once a
        // refresh adds that base.
        seenCounts.put(baseId, count);
        MyBaseBean bean = findBase(baseId);
        if (bean != null) {
            // The list entry takes the same count, so it matches getCachedBeans for this base
            // until the next refresh brings the server's count.
            bean.setShareBaseFileCount(count);
            bean.setAuthRole(authRole);
        }
    }

    /**
     * authUpload: every member may upload (else only the owner); authPublic: listed publicly.
     */
    public void createBase(String name, String description, boolean authUpload, boolean authPublic,
                           final CreateResultListener listener) {
        BaseParam param = new BaseParam();
        param.mName = name;
        param.mDesc = description;
        param.mAuthUpload = authUpload;
        param.mAuthPublic = authPublic;
        subscribe(service().createBase(headers(), param), new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
            @Override
            public void onNext(OkJson<JSONMyBaseBean> json) {
                super.onNext(json);
                // A new base starts with a seen count of 0, so any files counted later all show as
                // new, and it goes first in the list for its visibility.
                if (json.ok) {
                    MyBaseBean bean = new MyBaseBean(json.data);
                    synchronized (BaseCache.this) {
                        seenCounts.put(bean.getId(), 0);
                        (bean.isAuthPublic() ? publicBases : privateBases).add(0, bean);
                    }
                    listener.onResult(true, "", bean, null);
                } else {
                    // The reason is passed on as raw text here, unlike the numeric codes
                    // DataCallback gets.
                    listener.onResult(false, json.reason, null, null);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // String.valueOf turns a null message into the text "null" rather than passing
                // null.
                listener.onResult(false, String.valueOf(e.getMessage()), null, e);
            }
        });
    }

    /**
     * Makes the base private or public on the server. The caller moves the row between the lists.
     */
    public void moveBase(final String id, final boolean toPrivate, DataCallback callback) {
        BaseParam param = new BaseParam();
        param.mBaseId = id;
        // The server takes visibility as public, so toPrivate is inverted here and again when the
        // cached base is updated.
        param.mAuthPublic = !toPrivate;
        subscribe(service().updateBase(headers(), param), new DataReply(callback) {
            @Override
            void onOk() {
                // getBase may return currentBase rather than the list entry; then only the open
                // base's copy changes. Moving the list row is left to the caller.
                MyBaseBean bean = getBase(id);
                if (bean != null) {
                    bean.setAuthPublic(!toPrivate);
                }
            }
        });
    }

    /**
     * The owner changes the base; the cached base follows, into the other list if its visibility
     * changed.
     */
    public void updateBase(final String id, final String name, final String desc, final boolean authUpload,
                           final boolean isPublic, DataCallback callback) {
        BaseParam param = new BaseParam();
        param.mBaseId = id;
        param.mName = name;
        param.mDesc = desc;
        param.mAuthUpload = authUpload;
        param.mAuthPublic = isPublic;
        subscribe(service().updateBase(headers(), param), new DataReply(callback) {
            @Override
            void onOk() {
                synchronized (BaseCache.this) {
                    // Only the list entry is updated; when the base is not in the user's lists,
                    // nothing changes and no rename event is posted.
                    MyBaseBean bean = findBase(id);
                    if (bean == null) {
                        return;
                    }
                    bean.setShareBaseName(name);
                    bean.setDescription(desc);
                    bean.setAuthUpload(authUpload);
                    // A visibility change moves the same object: it leaves the list it was in and
                    // goes first in the other.
                    if (bean.isAuthPublic() != isPublic) {
                        bean.setAuthPublic(isPublic);
                        (isPublic ? privateBases : publicBases).remove(bean);
                        (isPublic ? publicBases : privateBases).add(0, bean);
                        // the lists redraw (public) or reload (private) with the base moved
                        RxBus.getInstance().post(new KeyMarker());
                    }
                }
                // the lists redraw the renamed row
                RxBus.getInstance().post(new StringPair(id, name));
            }
        });
    }

    /**
     * The lists drop the deleted base themselves, on the ValueHolder the caller posts.
     */
    public void deleteBase(final String id, final DeleteCallback callback) {
        BaseParam param = new BaseParam();
        param.mBaseId = id;
        subscribe(service().deleteBase(headers(), param), new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> json) {
                super.onNext(json);
                // Both success and refusal report only a boolean; the server's reason is dropped.
                callback.onResult(json.ok);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                callback.onResult(false);
            }
        });
    }

    public void reportBase(String id, String reason, DataCallback callback) {
        BaseParam param = new BaseParam();
        param.mBaseId = id;
        param.mReason = reason;
        // Nothing cached changes on success; the callback hears only ok or the refusal code.
        subscribe(service().reportBase(headers(), param), new DataReply(callback));
    }

    public void quitBase(final String id, DataCallback callback) {
        BaseParam param = new BaseParam();
        param.mBaseId = id;
        subscribe(service().quitBase(headers(), param), new DataReply(callback) {
            @Override
            void onOk() {
                // On success the base leaves whichever visibility list held it; currentBase and
                // its files stay.
                forget(id);
            }
        });
    }

    /**
     * After joining, the user's bases are loaded again so the base shows in them.
     */
    public void joinBase(String id, XbaseSubscriber<OkJson<String>> subscriber) {
        BaseParam param = new BaseParam();
        param.mBaseId = id;
        // Uses the same schedulers as subscribe, but the caller's subscriber gets the answer only
        // after doOnNext has started the refresh.
        service().joinBase(headers(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<OkJson<String>>() {
                    @Override
                    public void call(OkJson<String> json) {
                        if (json.ok) {
                            // refresh rebuilds the lists and also reports to every DataCallback.
                            refresh();
                        }
                    }
                })
                .subscribe(subscriber);
    }

    /**
     * Finds a base by its 4-character code.
     */
    public static void queryByCode(String code, XbaseSubscriber<OkJson<BaseDetailDataResponse>> subscriber) {
        // Static and stateless: the answer goes to the subscriber and nothing is cached.
        subscribe(service().queryByCode(headers(), code), subscriber);
    }

    /**
     * userId is the viewer; the server goes by the session.
     */
    public void loadMembers(String baseId, String userId, final MembersCallback callback) {
        BaseParam param = new BaseParam();
        param.mBaseId = baseId;
        subscribe(service().getMembers(headers(), param), new XbaseSubscriber<OkJson<BaseMembersResponse>>() {
            @Override
            public void onNext(OkJson<BaseMembersResponse> json) {
                super.onNext(json);
                if (json.ok) {
                    // The base info comes back as a new MyBaseBean; it is not merged into the
                    // cached one.
                    callback.onSuccess(new MyBaseBean(json.data.info), json.data.members);
                } else {
                    callback.onError(code(json));
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                callback.onError(0);
            }
        });
    }

    public void loadUserBases(String uid, final UserBasesCallback callback) {
        subscribe(service().getUserBases(headers(), uid), new XbaseSubscriber<OkJson<UserBasesResponse>>() {
            @Override
            public void onNext(OkJson<UserBasesResponse> json) {
                super.onNext(json);
                if (json.ok) {
                    List<MyBaseBean> bases = new ArrayList<>();
                    // Each base is wrapped as a new MyBaseBean, and none is added to the user's
                    // own lists.
                    for (JSONMyBaseBean base : json.data.bases) {
                        bases.add(new MyBaseBean(base));
                    }
                    callback.onSuccess(json.data.user, bases);
                } else {
                    callback.onFailed();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                callback.onFailed();
            }
        });
    }

    /**
     * The owner bans a member for days: flag 0 from the base, 1 from uploading.
     */
    public void banMember(String baseId, final String uid, int days, int flag) {
        BanParam param = new BanParam();
        param.mBaseId = baseId;
        param.mUid = uid;
        param.mDays = days;
        param.mFlag = flag;
        // No callback: a refusal is only logged, and this subscriber adds no onError handling of
        // its own.
        subscribe(service().banMember(headers(), param), new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> json) {
                super.onNext(json);
                if (!json.ok) {
                    Logger.warn(TAG, "ban of " + uid + " refused: " + json.reason);
                }
            }
        });
    }

    // The base last opened

    /**
     * Forgets the base last opened, its files and downloads.
     */
    public static void reset() {
        // Downloads are cancelled first, outside the instance lock, since cancelDownload takes
        // only the downloads lock.
        Instance.cancelDownload();
        synchronized (Instance) {
            Instance.currentBase = null;
            Instance.items.clear();
            Instance.pendingDownloads.clear();
        }
    }

    /**
     * isFirst loads the first page and counts a visit; otherwise the pages already loaded are
     * loaded again. userId is the viewer (the server goes by the session); the fourth argument
     * (callers pass "") is not used.
     */
    public void loadBase(String baseId, String userId, boolean isFirst, String unused, final BaseLoadCallback callback) {
        FilesParam param = new FilesParam();
        param.mBaseId = baseId;
        param.mVisit = isFirst;
        synchronized (this) {
            boolean sameBase = currentBase != null && currentBase.getId().equals(baseId);
            // A reload of the open base asks for as many files as are already loaded, but never
            // fewer than PAGE_SIZE; a first load, or a load of another base, asks for PAGE_SIZE.
            // For example, with 45 files loaded, isFirst false gives 45 and isFirst true gives 20.
            param.mSize = Math.max(PAGE_SIZE, isFirst || !sameBase ? 0 : items.size());
        }
        // replace is true, so the answer takes the place of every loaded file.
        loadPage(service().getBaseFiles(headers(), param), true, callback);
    }

    /**
     * Loads the page behind a base's next link and appends it to getItems().
     */
    public void loadMore(String nextUrl, BaseLoadCallback callback) {
        // replace is false: the page is appended when it belongs to the open base and replaces the
        // list when it belongs to another.
        loadPage(service().getNextPage(headers(), nextUrl), false, callback);
    }

    public boolean isLoading() {
        // True from the start of a page request until its answer or error arrives; requests do not
        // wait on it.
        return loading;
    }

    /**
     * The loaded files of the base last opened, in order (a live list).
     */
    public List<BaseResource> getItems() {
        // Returned live; loadPage clears it and appends to it on the main thread.
        return items;
    }

    public synchronized void removeItem(int index) {
        items.remove(index);
    }

    /**
     * Page page (from 1) of size files of a base, without touching getItems(). The two flags
     * (callers pass false) are not used.
     */
    public void loadFiles(String baseId, boolean unusedFirst, boolean unusedSecond, int page, int size,
                          XbaseSubscriber<OkJson<BaseShowInfo>> subscriber) {
        FilesParam param = new FilesParam();
        param.mBaseId = baseId;
        // Turns the 1-based page into an offset; for example, page 3 of size 20 starts at file 40.
        param.mOffset = (page - 1) * size;
        param.mSize = size;
        subscribe(service().getBaseFiles(headers(), param).map(new Func1<OkJson<BaseDetailDataResponse>, OkJson<BaseShowInfo>>() {
            @Override
            public OkJson<BaseShowInfo> call(OkJson<BaseDetailDataResponse> json) {
                // Repackages the answer on the io thread as a BaseShowInfo holding the files and
                // the server's total; a refused answer keeps ok and reason but has no data.
                OkJson<BaseShowInfo> result = new OkJson<>();
                result.ok = json.ok;
                result.reason = json.reason;
                if (json.ok) {
                    result.data = new BaseShowInfo();
                    result.data.mList.addAll(json.data.files);
                    result.data.mPageInfo.totalCount = json.data.total;
                }
                return result;
            }
        }), subscriber);
    }

    /**
     * The uploader or the base's owner deletes a file. action: -1 (passed on; the server does
     * not use it).
     */
    public void deleteFile(String fileId, int action, String baseId, String uid, XbaseSubscriber<OkJson<String>> subscriber) {
        FileParam param = fileParam(fileId, baseId, uid);
        param.mAction = action;
        subscribe(service().deleteFile(headers(), param), subscriber);
    }

    /**
     * action 1 likes, -1 unlikes. The caller updates the file's counts.
     */
    public void like(String fileId, int action, String baseId, String uid, XbaseSubscriber<OkJson<String>> subscriber) {
        FileParam param = fileParam(fileId, baseId, uid);
        param.mAction = action;
        subscribe(service().likeFile(headers(), param), subscriber);
    }

    /**
     * The uploader describes the file; nickname is not used.
     */
    public void addDescription(String fileId, String nickname, String text, XbaseSubscriber<OkJson<String>> subscriber) {
        FileParam param = fileParam(fileId, null, null);
        param.mText = text;
        subscribe(service().describeFile(headers(), param), subscriber);
    }

    /**
     * Counts a share of the file.
     */
    public void reportShare(String fileId, String baseId, String uid, XbaseSubscriber<OkJson<String>> subscriber) {
        subscribe(service().shareFile(headers(), fileParam(fileId, baseId, uid)), subscriber);
    }

    /**
     * Counts a save of the file to the user's own album.
     */
    public void saveFile(String fileId, String baseId, String uid, XbaseSubscriber<OkJson<String>> subscriber) {
        subscribe(service().saveFile(headers(), fileParam(fileId, baseId, uid)), subscriber);
    }

    // Downloads

    /**
     * Downloads the file to <storage>/.XBaseGallery/cache/<fileName> under key (a task already
     * under key is cancelled). Unless force, nothing is downloaded when a copy is there already
     * (in cache/ or as Download/<fileName>.mp4.xtmv); then it answers false. The listener hears
     * on the main thread. context is not used.
     */
    public boolean download(Context context, BaseResource resource, DownloadTask.DownloadListener listener,
                            boolean force, int key) {
        File root = new File(Environment.getExternalStorageDirectory(), ".XBaseGallery");
        File cacheDir = new File(root, "cache");
        if (!force && (new File(cacheDir, resource.fileName).exists()
                || new File(root, "Download/" + resource.fileName + ".mp4.xtmv").exists())) {
            return false;
        }
        DownloadTask task = DownloadTask.create(resource.url, cacheDir.getAbsolutePath() + "/", resource.fileName);
        task.setListener(listener);
        DownloadTask old;
        // The new task replaces the old one under the lock, and the old one is cancelled only
        // after the lock is released.
        synchronized (downloads) {
            old = downloads.put(key, task);
        }
        if (old != null) {
            old.cancel();
        }
        // Started only after it is stored under key, so getDownloadTask can find it as soon as it
        // runs.
        task.start();
        return true;
    }

    public DownloadTask getDownloadTask(int key) {
        synchronized (downloads) {
            return downloads.get(key);
        }
    }

    /**
     * Forgets the downloads without stopping them.
     */
    public void clearDownloadTask() {
        synchronized (downloads) {
            // The tasks keep running but drop out of getDownloadTask, getActiveDownloadCount and
            // cancelDownload.
            downloads.clear();
        }
    }

    public int getActiveDownloadCount() {
        int count = 0;
        synchronized (downloads) {
            for (DownloadTask task : downloads.values()) {
                // Tasks still in the map in any other state are not counted.
                if (task.getState() == DownloadTask.DownloadState.PENDING
                        || task.getState() == DownloadTask.DownloadState.DOWNLOADING) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Stops and forgets every download.
     */
    public void cancelDownload() {
        List<DownloadTask> tasks;
        synchronized (downloads) {
            // The tasks are copied and the map emptied under the lock, then cancelled outside it,
            // so no cancel runs while the lock is held.
            tasks = new ArrayList<>(downloads.values());
            downloads.clear();
        }
        for (DownloadTask task : tasks) {
            task.cancel();
        }
    }

    public List<BaseResource> getPendingDownloads() {
        return pendingDownloads;
    }

    // Helpers

    /**
     * Reports a request's answer to a DataCallback; onOk runs first when the server agreed.
     */
    private static class DataReply extends XbaseSubscriber<OkJson<String>> {
        private final DataCallback callback;

        DataReply(DataCallback callback) {
            this.callback = callback;
        }

        void onOk() {
        }

        @Override
        public void onNext(OkJson<String> json) {
            super.onNext(json);
            if (json.ok) {
                onOk();
                callback.onSuccess(true);
            } else {
                // A refusal reports its reason as a number via code, or 0 when the reason is not
                // numeric.
                callback.onError(code(json));
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            callback.onError(0);
        }
    }

    private void loadPage(Observable<OkJson<BaseDetailDataResponse>> request, final boolean replace,
                          final BaseLoadCallback callback) {
        // Set on the caller's thread before subscribing; both onNext and onError clear it.
        loading = true;
        subscribe(request, new XbaseSubscriber<OkJson<BaseDetailDataResponse>>() {
            @Override
            public void onNext(OkJson<BaseDetailDataResponse> json) {
                super.onNext(json);
                loading = false;
                if (!json.ok) {
                    // A refused page leaves currentBase and items as they were.
                    callback.onFailed(code(json));
                    return;
                }
                MyBaseBean base = new MyBaseBean(json.data.info);
                // The next link lives on this new MyBaseBean, which becomes currentBase; loadMore
                // callers read it from the base passed to onLoaded.
                base.setNextUrl(json.data.next);
                synchronized (BaseCache.this) {
                    // items are cleared for a full load or when the page belongs to another base;
                    // otherwise the page is appended. For example, 20 files loaded plus a 20-file
                    // next page gives 40.
                    if (replace || currentBase == null || !currentBase.getId().equals(base.getId())) {
                        items.clear();
                    }
                    currentBase = base;
                    items.addAll(json.data.files);
                }
                // The callback gets a copy of this page only, not the whole list.
                callback.onLoaded(base, new ArrayList<>(json.data.files));
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                loading = false;
                callback.onFailed(0);
            }
        });
    }

    /**
     * Runs on the main thread and rebuilds both lists in server order, each base going to the list
     * for its visibility.
     */
    private synchronized void applyMyBases(List<JSONMyBaseBean> bases) {
        publicBases.clear();
        privateBases.clear();
        for (JSONMyBaseBean json : bases) {
            MyBaseBean bean = new MyBaseBean(json);
            (bean.isAuthPublic() ? publicBases : privateBases).add(bean);
            // Only a base seen for the first time takes the server count as its seen count, so it
            // starts with no new files; a stored count is kept.
            if (!seenCounts.containsKey(bean.getId())) {
                seenCounts.put(bean.getId(), bean.getShareBaseFileCount());
            }
        }
    }

    private void finishRefresh(boolean ok, int code) {
        List<DataCallback> callbacks;
        synchronized (this) {
            // Callbacks are copied under the lock and called outside it, so a callback may
            // register another without changing the set being iterated.
            callbacks = new ArrayList<>(dataCallbacks);
        }
        for (DataCallback callback : callbacks) {
            if (ok) {
                callback.onSuccess(true);
            } else {
                callback.onError(code);
            }
        }
    }

    /**
     * When no base has the id, findBase returns null and neither list changes.
     */
    private synchronized void forget(String id) {
        MyBaseBean bean = findBase(id);
        publicBases.remove(bean);
        privateBases.remove(bean);
    }

    private synchronized MyBaseBean findBase(String id) {
        // Searches the combined copy from getBases, public bases first; the first match wins.
        for (MyBaseBean bean : getBases()) {
            if (bean.getId().equals(id)) {
                return bean;
            }
        }
        return null;
    }

    private static FileParam fileParam(String fileId, String baseId, String uid) {
        FileParam param = new FileParam();
        param.mFileId = fileId;
        param.mBaseId = baseId;
        param.mUid = uid;
        return param;
    }

    private static int code(OkJson<?> json) {
        try {
            // The server's reason doubles as a status code: "404" gives 404, and any non-numeric
            // reason, null included, gives 0.
            return Integer.parseInt(json.reason);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static XBaseApiService service() {
        return XbaseRequestClient.Instance.getXBaseApiService();
    }

    private static Map<String, String> headers() {
        return XBaseHeader.Instance.getHeadersMap();
    }

    private static <T> void subscribe(Observable<T> request, Subscriber<? super T> subscriber) {
        // Subscribes immediately; this class does not keep the Subscription.
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    // Uploads

    private final List<UploadTask> uploads = new ArrayList<>();

    /**
     * Queues an upload (before it starts); UploadManager's listeners hear of it.
     */
    public void addTask(UploadTask task) {
        synchronized (uploads) {
            // contains uses UploadTask's equals, so a task equal to one already queued is not
            // added again; listeners are still notified.
            if (!uploads.contains(task)) {
                uploads.add(task);
            }
        }
        // Notified after the lock is released, so a listener calling loadUploads sees the change.
        UploadManager.Instance.notifyChanged();
    }

    /**
     * The uploads not yet done: pending, running and failed ones, in the order queued.
     */
    public List<UploadTask> loadUploads() {
        synchronized (uploads) {
            // Returns a copy, so callers can iterate while tasks are added or saved.
            return new ArrayList<>(uploads);
        }
    }

    public void remove(UploadTask task) {
        synchronized (uploads) {
            uploads.remove(task);
        }
        UploadManager.Instance.notifyChanged();
    }

    /**
     * Keeps the task at the end of the queue while it is still to be uploaded; a cancelled or
     * done task is not kept.
     */
    public void save(UploadTask task) {
        synchronized (uploads) {
            uploads.remove(task);
            if (!task.isCancelled() && task.getState() != UploadTask.STATE_DONE) {
                uploads.add(task);
            }
        }
        UploadManager.Instance.notifyChanged();
    }
}
