/*
 * Notices arrive in two steps: fetch asks the server for everything newer than a per-user
 * watermark kept in PrefsUtil, then keep saves the batch, advances the watermark and announces the
 * new rows on the main thread. countUnread reads the same database on the same serial executor, so
 * its count includes every save queued before it. The watermark key is KEY_SINCE followed by the
 * user id, so accounts never share one.
 */
package com.leo.privacyshare.chat.message;

import android.os.AsyncTask;

import com.leo.bus.RxBus;
import com.leo.bus.model.IdMarker;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.MessageBean;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.data.dao.MessageRepository;
import com.leo.privacyshare.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

/**
 * Brings the signed-in user's notifications (likes, saves and reports of their files, which the
 * base screens send through MessageApi.sendMessage) from the server into MessageRepository, then
 * hands each new one to EventBus and posts an IdMarker (the unread badge). The database work runs
 * on AsyncTask's serial executor, after the notification list's own reads already queued there,
 * so the list never gets a message both from its first read and from EventBus.
 */
public enum MessageFetcher {
    Instance;

    /**
     * Prefix of the PrefsUtil key holding, per user, the largest mTs stored so far; fetch sends
     * that value to getMessages.
     */
    private static final String KEY_SINCE = "notice.since.";

    public interface CountListener {
        void onCount(int unread);
    }

    public void fetch() {
        // Signed out there is no user id to key the watermark or the rows by, so nothing is
        // requested.
        if (!AccountManager.getInstance().isLoggedIn()) {
            return;
        }
        // Captured before the request so that a sign-out or account switch while it runs still
        // files the results under the user who asked.
        final String uid = AccountManager.getInstance().getUserId();
        XbaseRequestClient.Instance.getXBaseApiService()
                .getMessages(XBaseHeader.Instance.getHeadersMap(), PrefsUtil.getLong(KEY_SINCE + uid))
                .subscribeOn(Schedulers.io())
                .subscribe(new XbaseSubscriber<OkJson<List<MessageBean>>>() {
                    @Override
                    public void onNext(final OkJson<List<MessageBean>> json) {
                        super.onNext(json);
                        // A refused answer or an empty list leaves both the watermark and the
                        // database untouched.
                        if (json.ok && !json.data.isEmpty()) {
                            // Database writes leave the io thread and go in line with countUnread
                            // and the list's reads on the same serial executor.
                            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                                @Override
                                public void run() {
                                    keep(uid, json.data);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The signed-in user's unread count, answered on the main thread.
     */
    public void countUnread(final CountListener listener) {
        // Read on the calling thread, so the user counted is the one signed in when countUnread
        // was called.
        final String uid = AccountManager.getInstance().getUserId();
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs after any keep already queued on the serial executor, so those saves are
                // counted.
                final int count = MessageRepository.INSTANCE.getUnreadCount(uid);
                AsyncExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCount(count);
                    }
                });
            }
        });
    }

    /**
     * Runs on the serial executor. save returns null for a server id already stored, so a message
     * fetched twice is neither collected nor announced again.
     */
    private void keep(final String uid, List<MessageBean> beans) {
        long since = PrefsUtil.getLong(KEY_SINCE + uid);
        final List<ChatMessage> added = new ArrayList<>();
        for (MessageBean bean : beans) {
            ChatMessage message = MessageRepository.INSTANCE.save(uid, bean);
            if (message != null) {
                added.add(message);
            }
            // The watermark moves to the largest timestamp in the batch, duplicates included; e.g.
            // a watermark of 100 with beans at 120 and 110 ends at 120.
            since = Math.max(since, bean.mTs);
        }
        // Written only after every save, so if the process dies mid-batch the next fetch asks from
        // the old value and the unique server_id drops the repeats.
        PrefsUtil.putLong(KEY_SINCE + uid, since);
        AsyncExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the signed-in user changed while saving, the rows stay stored under uid but
                // are not handed to the current user's screens.
                if (uid.equals(AccountManager.getInstance().getUserId())) {
                    for (ChatMessage message : added) {
                        EventBus.Instance.post(message);
                    }
                }
                // The badge is told after every non-empty batch, even when the user changed or
                // every row was a duplicate.
                RxBus.getInstance().post(new IdMarker());
            }
        });
    }
}
