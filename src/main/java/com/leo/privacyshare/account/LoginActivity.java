/*
 * Signs a user in with email and password. The two text watchers enable the OK button only while
 * both fields hold text. A click checks the trimmed email against the pattern, saves it as the
 * account, calls AccountManager.login with this activity as callback, and disables the button.
 * onAccountResult then either completes login, or shows a toast chosen from the status and the
 * error text. Completing login means posting a bus event, registering a push token, and opening
 * the profile screen when no nickname is set. A background URL passed in the bg extra is shown
 * here and forwarded to the sign-up screen.
 */
package com.leo.privacyshare.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import rx.Subscription;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.assist.FadeTransition;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.BaseMarker;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.LoadingButton;

public class LoginActivity extends BaseActivity implements View.OnClickListener,AccountManager.AccountCallback {
	static final String TAG = LoginActivity.class.getSimpleName();
	private EditText accountField;
	private EditText passwordField;
	private ImageView clearMailButton;
	private ImageView clearPswdButton;
	private LoadingButton loginButton;
	/**
	 * Holds the token registration started after a successful login; onDestroy unsubscribes it if
	 * it is still running.
	 */
	private Subscription subscription;
    /**
     * Comes from the bg extra and may be empty; it is handed on to SignupActivity so both screens
     * show the same background.
     */
    private String backgroundUrl;
    private final String emailPattern = "^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_signup_layout);
		ImageView backgroundView = (ImageView) findViewById(R.id.signup_bg);
        backgroundUrl = getIntent().getStringExtra("bg");
        // With a URL the image is loaded with the bundled drawable as placeholder; without one the
        // drawable is shown directly.
        if (!TextUtils.isEmpty(backgroundUrl)) {
            ImageLoader.getInstance().displayImage(
                    backgroundUrl,
                    backgroundView,
                    new com.leo.imageloader.AppSettings.Builder()
                            .setLoadingRes(R.drawable.login_bg)
                            .setSkipMemoryCache(false)
                            .setDiskCache(true)
                            .setTransformation(new FadeTransition(500))
                            .resetViewBeforeLoading(true)
                            .setPixelFormat(Bitmap.Config.RGB_565)
                            .build());
        } else {
            backgroundView.setImageResource(R.drawable.login_bg);
        }

        clearMailButton = (ImageView) findViewById(R.id.clear_mail);
		clearPswdButton = (ImageView) findViewById(R.id.clear_pswd);
		loginButton = (LoadingButton)findViewById(R.id.ok_button);

		loginButton.setStatus(LoadingButton.ButtonStatus.NORMAL);

        // The listener reads accountField and passwordField only when clicked, so it may be set
        // before those fields are assigned below.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             
        			// The pattern is checked on the trimmed text, and the trimmed text is what
        			// gets saved as the account and sent.
        			if(accountField.getText().toString().trim().matches(emailPattern)){
        				loginButton.setStatus(LoadingButton.ButtonStatus.LOADING);
        				AppSettings.getInstance().saveAccount(accountField.getText().toString().trim());
        				AccountManager.getInstance().login(accountField.getText().toString().trim(),passwordField.getText().toString(),LoginActivity.this);
        				// Disabled while the request runs; onAccountResult enables it again on every
        				// outcome.
        				loginButton.setEnabled(false);
        				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        				// Hides the keyboard once the request is sent, using the account field's
        				// window token.
        				imm.hideSoftInputFromWindow(accountField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        			}else{
        			Toast.makeText(getApplicationContext(), getResources().getText(R.string.email_error), Toast.LENGTH_SHORT).show();
        			}
            }
        });
        // Starts disabled; from here on the watchers decide.
        loginButton.setEnabled(false);
        loginButton.setTextColor(R.color.sign_button_text_selector);
        loginButton.setBackGroud(R.drawable.sig_login_btn_selector);
        loginButton.setBtnText("OK");

        accountField = (EditText) findViewById(R.id.acount_name);
		accountField.addTextChangedListener(accountWatcher);
		passwordField = (EditText) findViewById(R.id.acount_password);
		passwordField.addTextChangedListener(passwordWatcher);
		
		// passwordField must already be assigned here, since setText fires accountWatcher, which
		// reads it. With a saved account and an empty password the clear icon appears and the
		// button stays disabled.
		accountField.setText(AppSettings.getInstance().getSavedAccount()); 
		// Puts the cursor after the restored text.
		accountField.setSelection(accountField.getText().length());
		
		findViewById(R.id.goto_sign).setOnClickListener(this);
		findViewById(R.id.forgot_pswd).setOnClickListener(this);

		clearMailButton.setOnClickListener(this);
		clearPswdButton.setOnClickListener(this);
		// A field's clear icon is hidden when the field loses focus or is empty; its watcher shows
		// it again on any change that leaves text, focused or not.
		accountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String mailstr = accountField.getText().toString();
				if(hasFocus && mailstr.length() > 0){
					clearMailButton.setVisibility(View.VISIBLE);
				}else{
					clearMailButton.setVisibility(View.GONE);
				}
				
			}
		});
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String pswdstr =passwordField.getText().toString(); 
				if(hasFocus && pswdstr.length() > 0){
					clearPswdButton.setVisibility(View.VISIBLE);
				}else{
					clearPswdButton.setVisibility(View.GONE);
				}
			}
		});
		
	   Analytics.track("lgn_show");
	}

	/**
	 * Login is enabled only when both fields are non-empty, untrimmed. A spaces-only account still
	 * enables the button; it then fails the pattern on click, because the trimmed text is empty.
	 */
	TextWatcher passwordWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String account = accountField.getText().toString();
			String pswordstr =passwordField.getText().toString();
			if(pswordstr.length()>0){
				clearPswdButton.setVisibility(View.VISIBLE);
			}else{
				clearPswdButton.setVisibility(View.GONE);
			}
			if(account.length() > 0 && pswordstr.length() >0){
				loginButton.setEnabled(true);
			}else{
				loginButton.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}

	};

	/**
	 * Mirrors passwordWatcher for the account field and its clear icon.
	 */
	TextWatcher accountWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String account = accountField.getText().toString();
			String pswordstr =passwordField.getText().toString(); 
			if(account.length() > 0 ){
				clearMailButton.setVisibility(View.VISIBLE);
			}else{
				clearMailButton.setVisibility(View.GONE);
			}
			if(account.length() > 0 && pswordstr.length() > 0){
				loginButton.setEnabled(true);
			}else{
				loginButton.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}

	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(subscription!=null&&!subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.clear_mail:
				// Clearing a field runs its watcher, which hides that clear icon and disables the
				// button.
				accountField.setText("");
				break;
			case R.id.clear_pswd:
				passwordField.setText("");
				break;
			case R.id.goto_sign:
				Intent intent = new Intent(this, SignupActivity.class);
				intent.putExtra("bg", backgroundUrl);
				startActivity(intent);
				// Login is finished so that Back from sign-up does not return here; the
				// forgot-password branch keeps this screen on the stack.
				finish();
				break;
			case R.id.forgot_pswd:
				Analytics.track("lgn_fgtpsw");
				Intent pswd = new Intent(LoginActivity.this, ForgetPswdActivity.class);
				this.startActivity(pswd);
				break;
			default:
				break;
		}
	}
	private boolean googleAvailable = false;
	@Override
	public final void onAccountResult(int statusCode, boolean success, String errorMsg) {
		// Reset on every result; the button is also re-enabled at the end on every path, including
		// the failure toasts.
		loginButton.setStatus(LoadingButton.ButtonStatus.NORMAL);
		if(statusCode == 200){
			if (success) {
				AppSettings.getInstance().setLoginType(0);

				Analytics.track("lgn_lgn_success");
				 // AccountManager is told first, then a BaseMarker is posted on RxBus.
				 AccountManager.getInstance().onLoginSucceeded();
				RxBus.getInstance().post(new BaseMarker());

				// The token stays empty unless Play services report 0 (available). registerToken
				// is called with it either way.
				String token = "";
				switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext())) {
					case ConnectionResult.SUCCESS:
						googleAvailable = true;
						Logger.info(TAG, "google service avaiable");
						token = FirebaseInstanceId.getInstance().getToken();
						break;

					default:
						break;
				}

				Logger.info(TAG, "token = "+token);
				// Results and errors are only logged; the subscription is kept so onDestroy can
				// cancel it.
				subscription = MessageApi.Instance.registerToken(token, new XbaseSubscriber<OkJson<String>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						Logger.info(TAG, "error:"+ e);
					}

					@Override
					public void onNext(OkJson<String> result) {
						Logger.info(TAG, "tes:"+ result);
					}
				});
				
				// With no nickname the profile screen is started before this one finishes, so the
				// user lands there.
				if(TextUtils.isEmpty(AccountManager.getInstance().getUserInfo().getNickName())){
					Intent userinfo = new Intent(LoginActivity.this, UserInfoActivity.class);
					startActivity(userinfo);
				}
				// finish runs on every success, whether or not the profile screen was started.
				finish();


			} else {
                Analytics.track("lgn_lgn_fail");
				// errorMsg is compared as text against three codes, each with its own message; any
				// other text shows the generic error.
				if("461".equals(errorMsg)){
					Toast.makeText(this, getString(R.string.login_user_exit),Toast.LENGTH_SHORT).show();
				}else if("462".equals(errorMsg)){
					Toast.makeText(this, getString(R.string.login_password_error),Toast.LENGTH_SHORT).show();
				}else if("404".equals(errorMsg)){
					Toast.makeText(this, getString(R.string.login_invalid_session),Toast.LENGTH_SHORT).show();
				} else{
					ToastUtil.show(R.string.unkown_error);
				}
			}
		} else{
			// Any statusCode other than 200 is reported as a network error, whatever success says.
			Analytics.track("lgn_lgn_fail");
			Toast.makeText(this, getString(R.string.login_network_error), Toast.LENGTH_SHORT).show();
		}
		loginButton.setEnabled(true);
	}
}
