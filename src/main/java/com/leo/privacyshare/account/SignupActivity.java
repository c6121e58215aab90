/*
 * Shows the sign-up form, checks the email against a pattern and the password for emptiness, then
 * passes both to AccountManager.signup with this screen as the callback. While the request runs,
 * the button shows loading and is disabled; onAccountResult restores it whatever the outcome. A
 * status other than 200 means no answer came, and a refusal shows its own message for code "409".
 * On success the screen records the email login type, reloads bases, posts a BaseMarker on the bus
 * and registers the push token. It then opens UserInfoActivity if the profile has no nickname yet,
 * and finishes.
 */
package com.leo.privacyshare.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.BaseMarker;
import com.leo.imageloader.ImageLoader;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.LoadingButton;

/**
 * Email sign-up (extra "bg": the background picture's URL). A new account is signed in and then
 * goes the way of a login: email login type, bases loaded, push token sent, first profile.
 */
public class SignupActivity extends BaseActivity implements AccountManager.AccountCallback {

    /**
     * Matched against the whole trimmed email. It allows only lower-case letters and digits around
     * the separators, so an address typed with capitals does not match.
     */
    private static final String EMAIL_PATTERN = "^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";

    private EditText accountField;
    private EditText passwordField;
    private LoadingButton signupButton;
    /**
     * Kept so it can be passed on to LoginActivity, so that both screens show the same picture.
     */
    private String backgroundUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_signup_layout);
        backgroundUrl = getIntent().getStringExtra("bg");
        ImageView background = (ImageView) findViewById(R.id.signup_bg);
        // The bundled picture is set first; a non-empty URL is then handed to the image loader for
        // the same view.
        background.setImageResource(R.drawable.login_bg);
        if (!TextUtils.isEmpty(backgroundUrl)) {
            ImageLoader.getInstance().displayImage(backgroundUrl, background);
        }
        accountField = (EditText) findViewById(R.id.acount_name);
        passwordField = (EditText) findViewById(R.id.acount_password);
        findViewById(R.id.forgot_pswd).setVisibility(View.GONE);
        TextView gotoLogin = (TextView) findViewById(R.id.goto_sign);
        gotoLogin.setText(R.string.goto_login);
        gotoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
                intent.putExtra("bg", backgroundUrl);
                startActivity(intent);
                // Finishing here means pressing back on the login screen does not return to
                // sign-up.
                finish();
            }
        });
        signupButton = (LoadingButton) findViewById(R.id.ok_button);
        signupButton.setTextColor(R.color.sign_button_text_selector);
        signupButton.setBackGroud(R.drawable.sig_login_btn_selector);
        signupButton.setBtnText(getString(R.string.sign_up));
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed but the password is not, so spaces in a password count.
                String email = accountField.getText().toString().trim();
                String password = passwordField.getText().toString();
                if (!email.matches(EMAIL_PATTERN)) {
                    ToastUtil.show(R.string.email_error);
                } else if (password.isEmpty()) {
                    ToastUtil.show(R.string.password_empty);
                } else {
                    // The button stays disabled until onAccountResult runs, so a second tap cannot
                    // send a second sign-up.
                    signupButton.setStatus(LoadingButton.ButtonStatus.LOADING);
                    signupButton.setEnabled(false);
                    // The email is saved before the request, so the login screen offers it even
                    // when sign-up fails.
                    AppSettings.getInstance().saveAccount(email);
                    AccountManager.getInstance().signup(email, password, SignupActivity.this);
                }
            }
        });
        Analytics.track("lgn_reg_show");
    }

    @Override
    public void onAccountResult(int status, boolean ok, String code) {
        // Runs for every outcome and re-enables the button before the result is examined.
        signupButton.setStatus(LoadingButton.ButtonStatus.NORMAL);
        signupButton.setEnabled(true);
        // Any status other than 200, including 0 when no answer came, is shown as a network error.
        if (status != 200) {
            ToastUtil.show(R.string.login_network_error);
        } else if (!ok) {
            Analytics.track("lgn_reg_fail", code);
            // Only "409" gets its own message; every other code, including "", shows the generic
            // one.
            ToastUtil.show("409".equals(code) ? R.string.signup_email_taken : R.string.unkown_error);
        } else {
            Analytics.track("lgn_reg_success");
            // 0 records an email sign-in, as AppSettings.getLoginType describes.
            AppSettings.getInstance().setLoginType(0);
            AccountManager.getInstance().onLoginSucceeded();
            RxBus.getInstance().post(new BaseMarker());
            String token = "";
            // The Firebase token is read only when Play services report SUCCESS; registerToken is
            // called either way.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
                token = FirebaseInstanceId.getInstance().getToken();
            }
            // The subscriber overrides nothing, so this screen does not act on the outcome of the
            // registration.
            MessageApi.registerToken(token, new XbaseSubscriber<OkJson<String>>());
            // A new account has no nickname yet, as AccountManager.signup states, so success
            // normally leads on to the first-profile screen.
            if (TextUtils.isEmpty(AccountManager.getInstance().getUserInfo().getNickName())) {
                startActivity(new Intent(this, UserInfoActivity.class));
            }
            // The screen finishes whether or not the profile screen was opened.
            finish();
        }
    }
}
