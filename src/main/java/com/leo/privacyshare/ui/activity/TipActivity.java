/*
 * Shows a one-button dialog-style screen with the device manager message and button label filled
 * in from string resources; the button only closes the screen.
 */
package com.leo.privacyshare.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.RippleView;

/**
 * Shows a tip dialog about the system device manager.
 */
public class TipActivity extends Activity {
	private RippleView confirmButton;
	private TextView titleView;
	private TextView buttonText;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip);

		titleView = (TextView) findViewById(R.id.dlg_subtitle);
		titleView.setText(R.string.sys_device_manager_content);

		confirmButton = (RippleView) findViewById(R.id.rv_dialog_right_button);
		buttonText = (TextView) findViewById(R.id.dlg_right_btn);
		buttonText.setText(R.string.sys_device_manager_button);

		// The click is attached to the RippleView around the button text rather than to the
		// TextView itself.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
