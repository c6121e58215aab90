/*
 * Keeps the session token and UserInfo as shared state guarded by the instance lock, copies them
 * to PrefsUtil and XBaseHeader, and stops or starts ChatSessionManager whenever the user changes.
 * Every server call goes through request, which subscribes on the io scheduler and counts calls in
 * flight. Each Reply then runs on the main thread, with status 200 and the parsed body or status 0
 * and null. Sign-in replies call signIn before the caller's callback, so that callback already
 * sees the new session. Registered callbacks are held weakly and pruned when found cleared. Until
 * load() runs, the manager reports signed out.
 */
package com.leo.privacyshare.account.protocol;

import android.text.TextUtils;

import com.leo.network.OkJson;
import com.leo.network.XBaseApiService;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.JSONUserBean;
import com.leo.network.param.LoginParam;
import com.leo.network.param.PasswordParam;
import com.leo.network.param.ProfileParam;
import com.leo.network.response.LoginResponse;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.session.ChatSessionManager;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.PrefsUtil;

import org.json.JSONException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * The signed-in account: its session token and profile, loaded from and saved to the
 * preferences, and the account requests to the xBase server. The session token goes into
 * XBaseHeader, so every request carries it. Results reach the callbacks on the main thread:
 * status 200 means the server answered (ok tells whether it agreed and code is its reason, e.g.
 * "462" wrong password, "401" no valid session), any other status that no answer came.
 */
public final class AccountManager {

    private static final String TAG = "AccountManager";
    private static final String KEY_SESSION = "account.session";
    private static final String KEY_USER = "account.user";
    private static final int STATUS_ANSWERED = 200;
    /**
     * Used only when the request fails; the callback then gets ok false and code "".
     */
    private static final int STATUS_NO_ANSWER = 0;

    private static final AccountManager INSTANCE = new AccountManager();

    /**
     * Empty means signed out; isLoggedIn tests only this field, not userInfo.
     */
    private String session = "";
    private UserInfo userInfo = new UserInfo();
    /**
     * Weak references let an Activity that never calls unregisterCallback still be collected;
     * notifyRegistered removes the cleared entries.
     */
    private final List<WeakReference<AccountCallback>> callbacks = new ArrayList<>();
    /**
     * Counts requests sent and not yet terminated; isRequesting reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Results of account requests: status, whether the server agreed, and its reason code.
     */
    public interface AccountCallback {
        void onAccountResult(int status, boolean ok, String code);
    }

    /**
     * Results of a Facebook or Twitter sign-in, in the same form as AccountCallback.
     */
    public interface LoginCallback {
        void onLoginResult(int status, boolean ok, String code);
    }

    /**
     * Every request ends in this internal step; status 0 always comes with null json.
     */
    private interface Reply<T> {
        void onReply(int status, OkJson<T> json);
    }

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public synchronized void load() {
        // Stops any listener of the previous user before the session changes underneath it.
        ChatSessionManager.Instance.stopListening();
        session = PrefsUtil.getString(KEY_SESSION);
        userInfo = new UserInfo();
        String saved = PrefsUtil.getString(KEY_USER);
        if (!saved.isEmpty()) {
            try {
                userInfo = UserInfo.fromJson(saved);
            } catch (JSONException e) {
                Logger.e(TAG, "saved profile unreadable: " + e);
                // An unreadable profile also drops the session, so the app starts signed out
                // rather than signed in with an empty profile.
                session = "";
            }
        }
        // The header gets the loaded session, "" included, so that requests match the stored
        // state.
        XBaseHeader.Instance.setSession(session);
        // Starts the chat listener only if a session was loaded.
        listenForChats();
    }

    public synchronized boolean isLoggedIn() {
        // Any non-empty token counts as signed in; it is not checked with the server.
        return !TextUtils.isEmpty(session);
    }

    /**
     * Never null: signed out, an empty profile whose user id is "".
     */
    public synchronized UserInfo getUserInfo() {
        return userInfo;
    }

    public String getUserId() {
        // Reads through getUserInfo, so it takes the lock and gives "" when signed out.
        return getUserInfo().getUserId();
    }

    public boolean isRequesting() {
        // The count drops as a request completes or fails, before its reply reaches the main
        // thread, so this is already false while the last reply runs.
        return requests.get() > 0;
    }

    /**
     * The callback also hears of every later profile update, until unregisterCallback. It is held
     * weakly.
     */
    public void registerCallback(AccountCallback callback) {
        synchronized (callbacks) {
            // The same callback registered twice is held twice and hears each update twice.
            callbacks.add(new WeakReference<>(callback));
        }
    }

    public void unregisterCallback(AccountCallback callback) {
        synchronized (callbacks) {
            // Walks backward so that removing an entry does not skip the next one; every copy of
            // the callback is removed.
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (callbacks.get(i).get() == callback) {
                    callbacks.remove(i);
                }
            }
        }
    }

    /**
     * An email with no account is refused with "461", a wrong password with "462".
     */
    public void login(String email, String password, final AccountCallback callback) {
        LoginParam param = new LoginParam();
        param.mEmail = email;
        param.mPassword = password;
        // login and signup share signInReply, so both store the session before calling back.
        request(service().login(XBaseHeader.Instance.getHeadersMap(), param), signInReply(callback));
    }

    /**
     * Opens an account for the email and signs it in as login does; its profile has no nickname
     * yet. An email that already has an account is refused with "409".
     */
    public void signup(String email, String password, AccountCallback callback) {
        LoginParam param = new LoginParam();
        param.mEmail = email;
        param.mPassword = password;
        request(service().signup(XBaseHeader.Instance.getHeadersMap(), param), signInReply(callback));
    }

    /**
     * signIn acts only when the server agreed, but the callback is told every outcome.
     */
    private Reply<LoginResponse> signInReply(final AccountCallback callback) {
        return new Reply<LoginResponse>() {
            @Override
            public void onReply(int status, OkJson<LoginResponse> json) {
                signIn(json);
                // ok is false both for a refusal and when no answer came; the status tells the two
                // apart.
                callback.onAccountResult(status, json != null && json.ok, reason(json));
            }
        };
    }

    public void snsLogin(String id, String type, String token, String name, String avatarUrl, final LoginCallback callback) {
        LoginParam param = new LoginParam();
        param.mSnsId = id;
        param.mSnsType = type;
        param.mSnsToken = token;
        param.mName = name;
        param.mAvatar = avatarUrl;
        request(service().snsLogin(XBaseHeader.Instance.getHeadersMap(), param), new Reply<LoginResponse>() {
            @Override
            public void onReply(int status, OkJson<LoginResponse> json) {
                // Works like signInReply but reports through LoginCallback.
                signIn(json);
                callback.onLoginResult(status, json != null && json.ok, reason(json));
            }
        });
    }

    /**
     * After a sign-in the screens have taken in: the new account's bases are loaded.
     */
    public void onLoginSucceeded() {
        // Reset first, then refresh, in the same order logout uses.
        BaseCache.reset();
        BaseCache.Instance.refresh();
    }

    public void requestPasswordReset(String email, AccountCallback callback) {
        PasswordParam param = new PasswordParam();
        param.mEmail = email;
        // reporter passes the result straight to the callback and changes no state.
        request(service().resetPassword(XBaseHeader.Instance.getHeadersMap(), param), reporter(callback));
    }

    public void changePassword(String oldPassword, String newPassword, AccountCallback callback) {
        PasswordParam param = new PasswordParam();
        param.mOldPassword = oldPassword;
        param.mNewPassword = newPassword;
        request(service().changePassword(XBaseHeader.Instance.getHeadersMap(), param), reporter(callback));
    }

    /**
     * An empty name, avatar or birthday leaves that field as it is. The answered profile replaces
     * getUserInfo(); saveUserInfo() keeps it.
     */
    public void updateProfile(int gender, String name, String avatar, String birthday, final AccountCallback callback) {
        ProfileParam param = new ProfileParam();
        param.mGender = gender;
        param.mNickName = name;
        param.mAvatar = avatar;
        param.mBirthday = birthday;
        request(service().updateProfile(XBaseHeader.Instance.getHeadersMap(), param), new Reply<JSONUserBean>() {
            @Override
            public void onReply(int status, OkJson<JSONUserBean> json) {
                if (json != null && json.ok) {
                    synchronized (AccountManager.this) {
                        // Replaced under the instance lock, because getUserInfo reads under the
                        // same lock.
                        userInfo = new UserInfo(json.data);
                    }
                }
                // The caller hears first; notifyRegistered then skips it so it is not told twice.
                callback.onAccountResult(status, json != null && json.ok, reason(json));
                notifyRegistered(status, json, callback);
            }
        });
    }

    /**
     * Fetches the profile from the server, keeps it and tells the registered callbacks.
     */
    public void updateUserInfo() {
        request(service().getProfile(XBaseHeader.Instance.getHeadersMap()), new Reply<JSONUserBean>() {
            @Override
            public void onReply(int status, OkJson<JSONUserBean> json) {
                if (json != null && json.ok) {
                    synchronized (AccountManager.this) {
                        userInfo = new UserInfo(json.data);
                    }
                    // Saved after the lock is released; saveUserInfo reads the profile again
                    // through getUserInfo.
                    saveUserInfo();
                }
                // Runs on failure as well, with ok false; no caller is excluded, so every live
                // callback hears.
                notifyRegistered(status, json, null);
            }
        });
    }

    public void saveUserInfo() {
        try {
            // If toJson throws, the profile saved earlier stays as it was.
            PrefsUtil.putString(KEY_USER, getUserInfo().toJson());
        } catch (JSONException e) {
            Logger.e(TAG, "profile not saved: " + e);
        }
    }

    /**
     * Ends the session here at once and on the server; the signed-out lists of bases follow.
     */
    public void logout() {
        // Only a signed-in account sends the server logout. Its reply, even a failure, is ignored,
        // and the local sign-out below does not wait for it.
        if (isLoggedIn()) {
            request(service().logout(XBaseHeader.Instance.getHeadersMap()), new Reply<String>() {
                @Override
                public void onReply(int status, OkJson<String> json) {
                }
            });
        }
        // The listener stops before the session is cleared, as it does in signIn.
        ChatSessionManager.Instance.stopListening();
        synchronized (this) {
            session = "";
            userInfo = new UserInfo();
        }
        XBaseHeader.Instance.setSession(null);
        // Both stored keys are blanked, so the next load() finds no session and an empty profile.
        PrefsUtil.putString(KEY_SESSION, "");
        PrefsUtil.putString(KEY_USER, "");
        BaseCache.reset();
        BaseCache.Instance.refresh();
    }

    private void signIn(OkJson<LoginResponse> json) {
        // A refusal or a missing answer leaves the current session untouched.
        if (json == null || !json.ok) {
            return;
        }
        ChatSessionManager.Instance.stopListening();
        synchronized (this) {
            // Session and profile change together under the lock, so no reader sees one updated
            // without the other.
            session = json.data.mSession;
            userInfo = new UserInfo(json.data.mUser);
        }
        // The header, the stored token and the profile follow, and then the chat listener starts
        // for the new user.
        XBaseHeader.Instance.setSession(session);
        PrefsUtil.putString(KEY_SESSION, session);
        saveUserInfo();
        listenForChats();
    }

    /**
     * A signed-in user's chats and one-device session are watched; stop before the user changes.
     */
    private void listenForChats() {
        if (isLoggedIn()) {
            ChatSessionManager.Instance.startListening();
        }
    }

    /**
     * The callbacks are called after the lock is released. A callback that registers or
     * unregisters therefore does not change the list mid-walk, and other threads are not blocked
     * while callbacks run.
     */
    private void notifyRegistered(int status, OkJson<?> json, AccountCallback except) {
        List<AccountCallback> targets = new ArrayList<>();
        synchronized (callbacks) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                AccountCallback callback = callbacks.get(i).get();
                // A collected callback is dropped here; this is the only place where cleared
                // entries are pruned.
                if (callback == null) {
                    callbacks.remove(i);
                } else if (callback != except) {
                    targets.add(callback);
                }
            }
        }
        for (AccountCallback callback : targets) {
            callback.onAccountResult(status, json != null && json.ok, reason(json));
        }
    }

    private static Reply<String> reporter(final AccountCallback callback) {
        return new Reply<String>() {
            @Override
            public void onReply(int status, OkJson<String> json) {
                callback.onAccountResult(status, json != null && json.ok, reason(json));
            }
        };
    }

    private static String reason(OkJson<?> json) {
        // A refusal without a reason and a missing answer both give "".
        return json == null || json.reason == null ? "" : json.reason;
    }

    private static XBaseApiService service() {
        return XbaseRequestClient.Instance.getXBaseApiService();
    }

    /**
     * Runs the request off the main thread and answers on it; no answer gives status 0. The
     * request counts as running until the server has answered.
     */
    private <T> void request(Observable<OkJson<T>> request, final Reply<T> reply) {
        // Counted before subscribing, so isRequesting is already true when this method returns.
        requests.incrementAndGet();
        request.subscribeOn(Schedulers.io())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        requests.decrementAndGet();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber<OkJson<T>>() {
                    @Override
                    public void onNext(OkJson<T> json) {
                        // super runs first, so XbaseSubscriber handles the value before the reply
                        // does.
                        super.onNext(json);
                        // The reply runs once for each emitted value.
                        reply.onReply(STATUS_ANSWERED, json);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Any error the observable signals becomes status 0 with null json.
                        reply.onReply(STATUS_NO_ANSWER, null);
                    }
                });
    }
}
