/*
 * Ad dialog that callers fill through getAdContainer(). It closes from its close icon, from an
 * outside touch, or when the five-second countdown started by startCountdown() finishes.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.basesecret.R;

/**
 * 广告Dialog,统一进行展现
 */

public final class AdDialog extends BaseDialog {
    private RelativeLayout adContainer;
    private TextView downTimeView;
    private CountDownTimer countDownTimer;


    public AdDialog(Context context) {
        super(context, R.style.bt_dialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_ad, null);
        adContainer = (RelativeLayout) view.findViewById(R.id.ad_container);
        downTimeView = (TextView) view.findViewById(R.id.down_time_tv);
        //关闭广告
        view.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Shows the dialog, then runs a 5000 ms timer that ticks every 1000 ms. Each call creates and
     * starts a new timer and stores it in countDownTimer.
     */
    public final void startCountdown(final long clickTime) {
        this.show();// 开启广告dialog
        downTimeView.setText("5");
        countDownTimer = new CountDownTimer(5 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates the time left, so a tick with 4990 ms remaining
                // displays 4.
                downTimeView.setText((millisUntilFinished / 1000) + "");

            }

            @Override
            public void onFinish() {
                // When the timer finishes, the label reads 0 and the dialog dismisses itself.
                downTimeView.setText("0");
                dismiss();
            }
        };
        countDownTimer.start();// 开始记时
    }


    public final RelativeLayout getAdContainer() {
        return adContainer;
    }
}
