/*
 * Lets the user change the account password using three fields: the old password, the new one and
 * the new one retyped. One shared TextWatcher enables the reset button only while all three fields
 * are non-empty. A click checks connectivity, then checks that the new and retyped values match,
 * and only then passes both passwords to AccountManager with protocolCallback. The button shows
 * LOADING until that callback reports back. The callback then either finishes the activity or
 * shows an error and restores the button.
 */
package com.leo.privacyshare.Settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.leo.basesecret.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.LoadingButton;

public class ChangePassword extends BaseActivity {

    static final String TAG = ChangePassword.class.getSimpleName();

    EditText oldPasswordEdit, newPasswordEdit, retypePasswordEdit;
    LoadingButton resetButton;
    private CommonTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        this.titleBar = (CommonTitleBar) findViewById(R.id.title_layout);
        this.titleBar.setTitle(R.string.change_password);
        this.oldPasswordEdit = (EditText) findViewById(R.id.old_password);
        this.oldPasswordEdit.setFocusable(true);
        this.oldPasswordEdit.setFocusableInTouchMode(true);
        // Focus starts in the old-password field, so the keyboard opens on the first field to fill
        // in.
        this.oldPasswordEdit.requestFocus();
        // The same watcher is attached to all three fields, so typing in any one of them re-checks
        // whether the button may be enabled.
        this.oldPasswordEdit.addTextChangedListener(this.passwordWatcher);
        this.newPasswordEdit = (EditText) findViewById(R.id.new_password);
        this.newPasswordEdit.addTextChangedListener(this.passwordWatcher);
        this.retypePasswordEdit = (EditText) findViewById(R.id.retype_password);
        this.retypePasswordEdit.addTextChangedListener(this.passwordWatcher);
        this.resetButton = (LoadingButton) findViewById(R.id.btn_reset);
        this.resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Connectivity is checked first. When offline, only a network_error toast appears
                // and every field keeps what was typed.
                if (NetworkUtil.isConnected()) {
                    // The match is an exact string comparison, so "abc" and "abc " count as
                    // different and go to the mismatch branch below.
                    if (ChangePassword.this.newPasswordEdit.getText().toString().equals(ChangePassword.this.retypePasswordEdit.getText().toString())) {
                        String oldPassword = ChangePassword.this.oldPasswordEdit.getText().toString();
                        String newPassword = ChangePassword.this.newPasswordEdit.getText().toString();
                        // The log line writes asterisks in place of both values, so the passwords
                        // never reach the log.
                        Logger.info(ChangePassword.TAG, "oldPassword == ***;newPassword ==***");
                        // The request is asynchronous. protocolCallback later returns the button
                        // to NORMAL, so the LOADING state set next lasts until a result arrives.
                        AccountManager.getInstance().changePassword(oldPassword, newPassword, ChangePassword.this.protocolCallback);
                        ChangePassword.this.resetButton.setStatus(LoadingButton.ButtonStatus.LOADING);
                        return;
                    }
                    Toast.makeText(ChangePassword.this, R.string.password_diff, Toast.LENGTH_SHORT).show();
                    // Clearing these two fields fires passwordWatcher, which sees empty text and
                    // disables the button until both are typed again. The old password is kept.
                    ChangePassword.this.newPasswordEdit.setText("");
                    ChangePassword.this.retypePasswordEdit.setText("");
                    ChangePassword.this.newPasswordEdit.setFocusable(true);
                    ChangePassword.this.newPasswordEdit.setFocusableInTouchMode(true);
                    ChangePassword.this.newPasswordEdit.requestFocus();
                    return;
                }
                Toast.makeText(ChangePassword.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
        // The button starts disabled because all three fields are empty at this point.
        // passwordWatcher enables it once each field has text.
        this.resetButton.setEnabled(false);
        this.resetButton.setBtnText(getString(R.string.reset_password));
        this.resetButton.setStatus(LoadingButton.ButtonStatus.NORMAL);
    }

    TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // All three fields are read, not only s, because the watcher is shared and cannot tell
            // which field changed.
            String old_password = ChangePassword.this.oldPasswordEdit.getText().toString();
            String new_password = ChangePassword.this.newPasswordEdit.getText().toString();
            String retype_password = ChangePassword.this.retypePasswordEdit.getText().toString();
            if (TextUtils.isEmpty(old_password) || TextUtils.isEmpty(new_password) || TextUtils.isEmpty(retype_password)) {
                ChangePassword.this.resetButton.setEnabled(false);
            } else {
                ChangePassword.this.resetButton.setEnabled(true);
            }
        }
    };

    AccountManager.AccountCallback protocolCallback = new AccountManager.AccountCallback() {

        @Override
        public void onAccountResult(int status, boolean ok, String content) {
            // A status of 200 with ok false is reported as a wrong old password. Any other
            // status is reported as a network error.
            if (status == 200) {
                if (ok) {
                    Toast.makeText(ChangePassword.this, ChangePassword.this.getString(R.string.change_password_success), Toast.LENGTH_SHORT).show();
                    Analytics.track("stg_chgpsw_suc");
                    // On success the activity closes, returning the user to the previous screen.
                    ChangePassword.this.finish();
                } else {
                    Toast.makeText(ChangePassword.this, ChangePassword.this.getString(R.string.old_password_error), Toast.LENGTH_SHORT).show();
                    Analytics.track("stg_chgpsw_fail");
                }
            } else {
                Toast.makeText(ChangePassword.this, ChangePassword.this.getString(R.string.login_network_error), Toast.LENGTH_SHORT).show();
            }
            // This runs after every outcome and takes the button out of LOADING, so the user can
            // try again after an error.
            ChangePassword.this.resetButton.setStatus(LoadingButton.ButtonStatus.NORMAL);
        }
    };
}
