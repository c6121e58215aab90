/*
 * Shared superclass of the dialogs shown here, each built through the platform Dialog constructor
 * with the bt_dialog style.
 */
package com.leo.privacyshare.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import com.leo.basesecret.R;

/**
 * 统一使用 bt_dialog 主题的Dialog，传入的主题不生效
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context, int theme) {
        super(context, R.style.bt_dialog);
    }
}
