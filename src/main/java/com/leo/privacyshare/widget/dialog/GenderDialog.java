/*
 * A two-choice dialog with a male row and a female row. Each row forwards a fixed index to the
 * ClickCallback through a shared DialogInterface listener kept in the row's tag, and that listener
 * always dismisses the dialog. After the listener returns, the row calls selectGender to swap the
 * two icons. Tapping outside cancels the dialog.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;

public final class GenderDialog extends BaseDialog {
    private TextView     titleView;
    private LinearLayout maleButton;
    private LinearLayout femaleButton;
    private ImageView    femaleIcon;
    private ImageView    maleIcon;
    private Context      context;
    private ClickCallback     listener;

    /**
     * Instance constants read by selectGender: 0 marks female and 1 marks male.
     */
    public final int femaleIndex = 0;
    public final int maleIndex = 1;

    public GenderDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        View root=LayoutInflater.from(this.context).inflate(R.layout.gender_dialog_layout, null);
        titleView = (TextView) root.findViewById(R.id.dlg_title);
        maleButton = (LinearLayout) root.findViewById(R.id.male_button);
        femaleButton = (LinearLayout) root.findViewById(R.id.female_button);
        femaleIcon = (ImageView) root.findViewById(R.id.female_icon);
        maleIcon= (ImageView) root.findViewById(R.id.male_icon);
        
        DialogInterface.OnClickListener clickListener =
        new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener!=null){
                    listener.onButtonClick(which);
                }
                // Dismisses on every click, even when no callback is set.
                dialog.dismiss();
            }
        };
        
        maleButton.setTag(clickListener);
        maleButton.setOnClickListener(new View.OnClickListener () {
            
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) maleButton.getTag();
                try {
                    // The male row reports 0 to the callback and then highlights the male icon. If
                    // the callback throws, the catch skips selectGender, so the icons stay
                    // unchanged.
                    listener.onClick(GenderDialog.this, 0);
                    selectGender(maleIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        femaleButton.setTag(clickListener);
        femaleButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) femaleButton.getTag();
                try {
                    // The female row reports 1 to the callback and then highlights the female
                    // icon, after the dialog is already dismissed.
                    listener.onClick(GenderDialog.this,1);
                    selectGender(femaleIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        setContentView(root);
        setCanceledOnTouchOutside(true);
    }
    
    public void setTitle(String title){
        if(title!=null){
            titleView.setText(title);
        }else{
            titleView.setText(R.string.tips);
        }
    }
    
    /**
     * Swaps each icon between its highlighted and normal drawable. For example, 1 gives
     * female_normal and male_icon; any value other than 0 or 1 leaves both icons as they are.
     */
    public void selectGender(int gender){
        if(gender==femaleIndex){
            femaleIcon.setImageResource(R.drawable.female_icon);
            maleIcon.setImageResource(R.drawable.male_normal);
        }else if(gender==maleIndex){
            femaleIcon.setImageResource(R.drawable.female_normal);
            maleIcon.setImageResource(R.drawable.male_icon);
        }
    }

    public void setListener(ClickCallback listener) {
        this.listener = listener;
    }
    
    public interface ClickCallback{
        public void onButtonClick(int index);
    }
    
}
