/*
 * Form dialog for creating a base from a name, an optional description, a privacy choice (open or
 * private) and a member-permission choice. Both choices are picked from a ListPopup. Three flags
 * record a non-blank name and each of the two choices. The create button is enabled only from a
 * handler that sees all three true, and clearing the name disables it again. Create sends the
 * values to BaseCache.createBase. On success it opens BaseDetailActivity, posts a ChannelMarker on
 * RxBus and dismisses; on failure it turns the button back on and reports the reason. Back is
 * consumed, so the dialog closes through the close icon, an outside touch or a successful create.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.ChannelMarker;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.ListPopup;

import java.util.ArrayList;
import java.util.List;

public class CreateBaseDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = CreateBaseDialog.class.getSimpleName();
    private EditText nameInput;
    private EditText descInput;
    private TextView privacyView;
    private TextView permissionView;
    /**
     * Holds the selection popup opened most recently; the item handlers and dismiss listeners
     * reach it through this field.
     */
    private ListPopup listPopup;
    Button createButton;
    /**
     * Gating flag for the create button, together with the two flags below; the two choice flags
     * are never set back to false once a choice is made.
     */
    private boolean nameEntered = false;
    private boolean privacyChosen = false;
    private boolean permissionChosen = false;
    /**
     * 成员权限是否为所有人
     **/
    private boolean permissionAll;
    /**
     * 是否是公开圈子
     **/
    private boolean openPrivacy;

    /**
     * Kept as passed in, not as the application context. It is used for strings, toasts, the popup
     * and starting BaseDetailActivity.
     */
    Context context;

    public CreateBaseDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context;
        View view = LayoutInflater.from(this.context).inflate(R.layout.create_base_dialog, null);
        view.findViewById(R.id.close_iv).setOnClickListener(this);
        nameInput = (EditText) view.findViewById(R.id.base_name_et);
        privacyView = (TextView) view.findViewById(R.id.privacy_tv);
        privacyView.setOnClickListener(this);
        permissionView = (TextView) view.findViewById(R.id.permission_tv);
        permissionView.setOnClickListener(this);
        descInput = (EditText) view.findViewById(R.id.input_description);
        createButton = (Button) view.findViewById(R.id.create_btn);
        createButton.setOnClickListener(this);
        setContentView(view);
        getWindow().setContentView(view);
        setCanceledOnTouchOutside(true);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only space characters are stripped before the emptiness check, so "   " disables
                // the button while " a " counts as a name.
                if (TextUtils.isEmpty(s.toString().replace(" ", ""))) {
                    nameEntered = false;
                    createButton.setEnabled(false);
                } else {
                    nameEntered = true;
                    // Typing a name enables the button only if both choices are already made;
                    // otherwise the later choice handler enables it.
                    if (privacyChosen && permissionChosen) {
                        createButton.setEnabled(true);
                    }
                }
            }

        });
        setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //返回true，消费掉该事件，该事件不会向外传递，false，反之
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Consuming every Back key event keeps the dialog open when Back is pressed.
                    return true;
                }
                return false;
            }
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_iv:
                dismiss();
                break;
            case R.id.privacy_tv:// 选择私有或者是公开的 open private
                List<String> textList = new ArrayList<>();
                textList.add(context.getString(R.string.open));
                textList.add(context.getString(R.string.privaty));
                // Position 0 of this list is the open entry and sets openPrivacy true; position 1
                // is the private entry and sets it false.
                showPopupList(privacyView, textList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                Analytics.track("newbase_open");
                                privacyChosen = true;
                                openPrivacy = true;
                                if (nameEntered && permissionChosen) {
                                    createButton.setEnabled(true);
                                }
                                privacyView.setText(context.getString(R.string.open));
                                // Color c8 marks the field as filled, and the popup is dismissed
                                // explicitly after each pick.
                                privacyView.setTextColor(getContext().getResources().getColor(R.color.c8));
                                listPopup.dismiss();
                                break;
                            case 1:
                                Analytics.track("newbase_private");
                                privacyChosen = true;
                                openPrivacy = false;
                                if (nameEntered && permissionChosen) {
                                    createButton.setEnabled(true);
                                }
                                privacyView.setText(context.getString(R.string.privaty));
                                privacyView.setTextColor(getContext().getResources().getColor(R.color.c8));
                                listPopup.dismiss();
                                break;
                        }
                    }
                });
                // The arrow points up while the popup is open. The dismiss listener restores the
                // down arrow however the popup closes.
                setDrawableEnd(privacyView, R.drawable.up_arrow);
                // Set right after showPopupList, so it attaches to the popup that was just created
                // and not to an earlier one.
                listPopup.setDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        setDrawableEnd(privacyView, R.drawable.down_arrow);
                    }
                });
                break;

            case R.id.permission_tv: // 选择成员权限 任何人 管理员
                List<String> permissionlist = new ArrayList<>();
                permissionlist.add(context.getString(R.string.permissions1));
                permissionlist.add(context.getString(R.string.permissions2));
                // Position 0 is permissions1 and sets permissionAll false; position 1 is
                // permissions2 and sets it true.
                showPopupList(permissionView, permissionlist, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                Analytics.track("newbase_admin");
                                permissionChosen = true;
                                permissionAll = false;
                                if (nameEntered && privacyChosen) {
                                    createButton.setEnabled(true);
                                }
                                permissionView.setText(context.getString(R.string.permissions1));
                                permissionView.setTextColor(getContext().getResources().getColor(R.color.c8));
                                listPopup.dismiss();
                                break;
                            case 1:
                                Analytics.track("newbase_all");
                                permissionChosen = true;
                                permissionAll = true;
                                if (nameEntered && privacyChosen) {
                                    createButton.setEnabled(true);
                                }
                                permissionView.setText(context.getString(R.string.permissions2));
                                permissionView.setTextColor(getContext().getResources().getColor(R.color.c8));
                                listPopup.dismiss();
                                break;
                        }
                    }
                });
                setDrawableEnd(permissionView, R.drawable.up_arrow);
                listPopup.setDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        setDrawableEnd(permissionView, R.drawable.down_arrow);
                    }
                });
                break;
            case R.id.create_btn: // 创建圈子
                // Disabling the button at once stops a second tap from sending a duplicate request
                // while the first is pending. Each failure path turns it back on.
                createButton.setEnabled(false);
                Analytics.track("newbase_create");
                String base_name = nameInput.getText().toString();
                String description = descInput.getText().toString();
                if (!TextUtils.isEmpty(description)) {
                    Analytics.track("newbase_des");
                }
                // The flags are copied into final locals, so the request and the callback use the
                // values as they were at the tap.
                final boolean permission = this.permissionAll;
                final boolean open = this.openPrivacy;
                BaseCache.getInstance().createBase(base_name, description, permission, open, new BaseCache.CreateResultListener
                        () {
                    @Override
                    public void onResult(boolean success, String message, MyBaseBean baseBean, Throwable error) {
                        if (!success) {
                            // When a Throwable is present, the failure is only tracked with its
                            // message and no toast is shown. The branch without one shows a toast.
                            if (error != null) {
                                createButton.setEnabled(true);
                                Analytics.track("newbase_create_fail", error.getMessage());
                            } else {
                                createButton.setEnabled(true);
                                // A message of "401" selects the account_failure toast; any other
                                // message gets the generic create_base_fail toast.
                                if (message.equals("401")) {
                                    Toast.makeText(context, R.string.account_failure, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, R.string.create_base_fail, Toast
                                            .LENGTH_SHORT).show();
                                }
                                Analytics.track("newbase_create_fail", message);
                            }
                        } else {
                            Intent intent = new Intent(context, BaseDetailActivity.class);
                            Bundle bundle = new Bundle();
                            // The created base goes in under the "baseInfo" key as a Serializable,
                            // and is_create is set true for the detail screen.
                            bundle.putSerializable("baseInfo", baseBean);
                            intent.putExtras(bundle);
                            intent.putExtra("is_create", true);
                            context.startActivity(intent);
                            // 统计被创建成功
                            Analytics.track("newbase_suc",
                                    open ? "open" : "secret");
                            // Posts a ChannelMarker event on RxBus after a successful create, so
                            // subscribers can react to the new base.
                            RxBus.getInstance().post(new ChannelMarker());
                            dismiss();
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    private void showPopupList(View anchor, List<String> content, AdapterView.OnItemClickListener onItemClickListener) {
        // A new ListPopup is built every time one is opened and replaces the field, so the
        // previous instance is no longer referenced here.
        listPopup = new ListPopup(anchor, content);
        listPopup.setItemClickListener(onItemClickListener);
        // Passes 160 dp converted to pixels for the current screen density.
        listPopup.showAsDropDown(AppUtil.dpToPx(context, 160.0F));
    }

    private void setDrawableEnd(TextView textView, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size first; without this the arrow would have zero size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * 获取输入框的焦点，弹出输入法
     */
    public final void focusNameInput() {
        if (nameInput != null) {
            // Makes the field focusable, gives it focus, then asks the input method manager to
            // show the soft keyboard for it; flag 0 requests no special mode.
            nameInput.setFocusable(true);
            nameInput.setFocusableInTouchMode(true);
            nameInput.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) nameInput.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(nameInput, 0);
        } else {
            // Shows a toast instead when the name field is missing.
            ToastUtil.show(R.string.invald);
        }
    }
}
