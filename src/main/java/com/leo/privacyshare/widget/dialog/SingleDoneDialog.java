/*
 * A message dialog with a text or image title, a subtitle, and a bottom button. It consumes the
 * back key, so it closes only by tapping outside or through the listener a caller sets on the
 * bottom button. No button listener is installed by default.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;

public final class SingleDoneDialog extends BaseDialog {
    private TextView   subtitleText;
    private TextView     bottomButton;
    private TextView titleText;
    private ImageView titleImage;
    private Context    context;

    public SingleDoneDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        View root = LayoutInflater.from(this.context).inflate(R.layout.dialog_single_done, null);
        subtitleText= (TextView) root.findViewById(R.id.dlg_subtitle);
        bottomButton= (TextView) root.findViewById(R.id.dlg_bottom_btn);
        titleText= (TextView) root.findViewById(R.id.dlg_title);
        titleImage=(ImageView) root.findViewById(R.id.img_title);
        
        setContentView(root);
        setCanceledOnTouchOutside(true);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for every back event, both down and up, stops the dialog from
                // handling back.
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    return true;
                }else{
                    return false;
                }
            }
        });
    }
    
    /**
     * There is no call that switches back to the text title.
     */
    public void showImageTitle(){
        titleText.setVisibility(View.GONE);
        titleImage.setVisibility(View.VISIBLE);
    }
    
    public void setSubtitle(String text) {
        subtitleText.setText(text);
    }
    
    public void setBottomButtonText(String text){
    	bottomButton.setText(text);
    }

    /**
     * Passing null is ignored, so an existing listener cannot be removed this way.
     */
    public void setBottomButtonListener(View.OnClickListener listener) {
        if(listener!=null){
            bottomButton.setOnClickListener(listener);
        }
    }
}
