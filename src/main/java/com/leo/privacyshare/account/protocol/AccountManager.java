package com.leo.privacyshare.account.protocol;

import com.leo.privacyshare.utils.PrefsUtil;

/**
 * The signed-in account: loaded from and saved to the preferences.
 */
public final class AccountManager {

    private static final AccountManager INSTANCE = new AccountManager();

    private String userId;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public synchronized void load() {
        String saved = PrefsUtil.getString("account.user_id");
        userId = saved.isEmpty() ? null : saved;
    }

    public synchronized boolean isLoggedIn() {
        return userId != null;
    }
}
