/*
 * Lets a user ask for a password reset by email. The OK button is enabled only while the email
 * field holds text. A click checks the network, then the pattern, and only then calls
 * AccountManager.requestPasswordReset while the button shows its loading state. The callback
 * returns the button to normal and shows a dialog. On success the dialog's OK closes the screen;
 * on any other result it only closes the dialog, so the user can edit the address and try again.
 */
package com.leo.privacyshare.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.leo.basesecret.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.LoadingButton;
import com.leo.privacyshare.widget.dialog.MessageDoneDialog;

public class ForgetPswdActivity extends BaseActivity {
	private EditText emailField;
	private CommonTitleBar titleBar;
	/**
	 * String.matches below needs the whole text to match this pattern, and it is applied to the
	 * raw field text, spaces included.
	 */
	private final String emailPattern = "^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";

	LoadingButton submitButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pswd);
		titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle("Forget Password");
		emailField = (EditText) findViewById(R.id.account_email_et);
		emailField.addTextChangedListener(emailWatcher);
		submitButton = (LoadingButton)findViewById(R.id.get_pswd_btn);
		submitButton.setBackGroud(R.drawable.upload_btn_selector);
		submitButton.setTextColor(R.color.c1);
		submitButton.setBtnText("OK");
		submitButton.setStatus(LoadingButton.ButtonStatus.NORMAL);
		// Starts disabled; the watcher enables it once the field has any text.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(submitClickListener);
		
	}

	private TextWatcher emailWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Any non-empty text enables the button, even whitespace; the format is checked only
			// on click.
			if (!TextUtils.isEmpty(editable.toString())) {
				submitButton.setEnabled(true);
			} else {
				submitButton.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};
	private View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An offline click returns before the loading state is set, so the button is not left
			// loading.
			if (!NetworkUtil.isConnected()) {
				ToastUtil.show(R.string.network_error);
				return;
			}

			// Loading is shown before validation, so the mismatch branch must set it back to
			// normal.
			submitButton.setStatus(LoadingButton.ButtonStatus.LOADING);
			final String email= emailField.getText().toString();
			if(!email.matches(emailPattern)) {
				submitButton.setStatus(LoadingButton.ButtonStatus.NORMAL);
				ToastUtil.show(R.string.email_error);
				return;
			}
			
			 AccountManager.getInstance().requestPasswordReset(email, new AccountManager.AccountCallback() {

					@Override
					public void onAccountResult(int statusCode, boolean success,
							String msg) {
						// Reset first on every result, before the finishing check, so the button
						// is not left loading either way.
						submitButton.setStatus(LoadingButton.ButtonStatus.NORMAL);
						// A screen left with Back while the request ran shows no dialog.
						if (isFinishing()) {
							return;
						}
						// Only statusCode 200 with success true counts as sent; 200 with success
						// false and any other code both show the same check-email dialog.
						if(statusCode == 200){
							if (success) {
								Analytics.track("lgn_fgtpsw_email_true");
								final MessageDoneDialog mDialog = new MessageDoneDialog(ForgetPswdActivity.this);
								mDialog.setTitle("success");
								mDialog.setSubtitle(getString(R.string.email_sended));
						    	mDialog.setBottomButtonText("OK");
						    	mDialog.setButtonListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mDialog.dismiss();
										// Finishing here returns the user to the screen that
										// opened this one.
										finish();
									}
								});
						    	mDialog.setCanceledOnTouchOutside(false);
						    	// Back is consumed while the dialog shows and outside touches are
						    	// ignored, so its button is the only way to close it.
						    	mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											return true;
										}
										return false;
									}
								});
								mDialog.show();
				
							} else{
								
								Analytics.track("lgn_fgtpsw_email_false");
								final MessageDoneDialog mDialog = new MessageDoneDialog(ForgetPswdActivity.this);
								mDialog.setTitle(getString(R.string.check_email));
								mDialog.setSubtitle(getString(R.string.check_email_des));
						    	mDialog.setBottomButtonText("OK");
						    	mDialog.setButtonListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the dialog closes; the screen stays so the address
										// can be corrected.
										mDialog.dismiss();
									}
								});
						    	mDialog.setCanceledOnTouchOutside(false);
						    	mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											return true;
										}
										return false;
									}
								});
								mDialog.show();
							}
						}else{
							
							Analytics.track("lgn_fgtpsw_email_false");
							final MessageDoneDialog mDialog = new MessageDoneDialog(ForgetPswdActivity.this);
							mDialog.setTitle(getString(R.string.check_email));
							mDialog.setSubtitle(getString(R.string.check_email_des));
					    	mDialog.setBottomButtonText("OK");
					    	mDialog.setButtonListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mDialog.dismiss();
								}
							});
					    	mDialog.setCanceledOnTouchOutside(false);
					    	mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										return true;
									}
									return false;
								}
							});
							mDialog.show();
						}
					}
					
					
				});
		}
	};
}
