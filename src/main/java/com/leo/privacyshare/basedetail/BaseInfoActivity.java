/*
 * Shows a shared base's details from the MyBaseBean passed as the "base_info" intent extra. Admins
 * can edit its name, description, visibility and upload permission, and the edits are sent to the
 * server when the activity is destroyed. onCreate fills the views and copies the stored flags into
 * publicFlag and uploadFlag. The option popups change only those fields and their labels.
 * onDestroy compares all four values with the bean, calls BaseCache.updateBase, and on success
 * updates the bean and posts it on RxBus. The overflow menu offers delete to admins and report or
 * quit to others; a successful delete or quit sets a flag that stops the save.
 */
package com.leo.privacyshare.basedetail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.BeanHolder;
import com.leo.bus.model.KeyMarker;
import com.leo.bus.model.ValueHolder;
import com.leo.privacyshare.App;
import com.leo.privacyshare.BaseRecords;
import com.leo.privacyshare.SessionController;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.MenuListPopup;
import com.leo.privacyshare.widget.MorePopup;
import com.leo.privacyshare.widget.dialog.ListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示空间基本信息
 * 支持修改：空间名、描述、可见性
 */
public class BaseInfoActivity extends BaseActivity implements View.OnClickListener {
    private EditText baseNameEdit, descriptionEdit;
    private TextView inviteCode1, inviteCode2, inviteCode3, inviteCode4;
    private Button copyCodeButton;
    /**
     * Read for the initial view state and compared against in onDestroy. After a successful save
     * it is updated in place, so the BeanHolder posted on RxBus carries the new values.
     */
    MyBaseBean baseBean;
    private CommonTitleBar titleBar;
    private ImageView privacyIcon, permissionIcon;
    private MenuListPopup listPopup;
    /**
     * Built by setupMenu near the end of onCreate. The title bar listener is attached before that,
     * which is why it checks for null.
     */
    MorePopup menuPopup;
    private TextView privacyText, permissionText;
    private TextView descriptionView;
    /**
     * Starts as the stored visibility (set in onCreate). onDestroy compares it with
     * baseBean.isAuthPublic(), and a difference alone is enough to send an update.
     */
    private boolean publicFlag = false; // 是否公开：公开or私密
    /**
     * Starts as the stored value and is changed by the upload selector. True matches the
     * permissions2 label and false matches permissions1.
     */
    private boolean uploadFlag; // every member may upload
    /**
     * Split into the four boxes only when it is exactly four characters long, but copied to the
     * clipboard as it is, whatever its length.
     */
    private String shareCode = "";
    /**
     * Either flag set to true makes onDestroy skip the save. deleted is set after a successful
     * delete, quit after successfully leaving the base.
     */
    boolean quit = false;
    boolean deleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_info);

        // Requires extras carrying a MyBaseBean under "base_info". If the intent has no extras,
        // getExtras() returns null and this line throws.
        baseBean = (MyBaseBean) getIntent().getExtras().get("base_info");
        publicFlag = baseBean.isAuthPublic();
        uploadFlag = baseBean.isAuthUpload();
        titleBar = (CommonTitleBar) findViewById(R.id.title_layout);
        titleBar.setTitle(R.string.base_info);
        titleBar.setOptionImage(R.drawable.more_blue);
        titleBar.setOptionImageVisibility(View.VISIBLE);
        titleBar.setOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuPopup != null) {
                    menuPopup.show();
                }
            }
        });

        privacyIcon = (ImageView) findViewById(R.id.privacy_icon);
        permissionIcon = (ImageView) findViewById(R.id.permission_icon);
        copyCodeButton = (Button) findViewById(R.id.copy_code);
        copyCodeButton.setOnClickListener(this);
        baseNameEdit = (EditText) findViewById(R.id.base_name_et);
        inviteCode1 = (TextView) findViewById(R.id.invitation1);
        inviteCode2 = (TextView) findViewById(R.id.invitation2);
        inviteCode3 = (TextView) findViewById(R.id.invitation3);
        inviteCode4 = (TextView) findViewById(R.id.invitation4);
        descriptionEdit = (EditText) findViewById(R.id.input_description);
        // The share dialog reports its result to shareCallback through this callback manager.
        callbackManager = new CallbackManagerImpl();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        privacyText = (TextView) findViewById(R.id.tv_privacy);
        permissionText = (TextView) findViewById(R.id.tv_permission);

        baseNameEdit.setText(baseBean.getShareBaseName());
        descriptionEdit.setText(baseBean.getDescription());

        shareCode = baseBean.getCode();
        descriptionView = (TextView) findViewById(R.id.desc_tv);
        // A code such as "A7K2" fills the boxes with A, 7, K and 2. A null, empty or other-length
        // code leaves the boxes as the layout defines them.
        if (!TextUtils.isEmpty(shareCode) && shareCode.length() == 4) {
            inviteCode1.setText("" + shareCode.charAt(0));
            inviteCode2.setText("" + shareCode.charAt(1));
            inviteCode3.setText("" + shareCode.charAt(2));
            inviteCode4.setText("" + shareCode.charAt(3));
        }

        // Role 2 is treated as admin, the same test MemberListFragment uses for "isadmin". Only
        // admins get editable fields, the clickable visibility and upload selectors and the delete menu.
        if (baseBean.getAuthRole() == 2) {
            // 如果是空间管理员
            baseNameEdit.setEnabled(true);
            String nameString = baseBean.getShareBaseName();
            // Puts the cursor after the name; a null name gives position 0.
            baseNameEdit.setSelection(nameString != null ? nameString.length() : 0);
            descriptionEdit.setEnabled(true);
            privacyIcon.setVisibility(View.VISIBLE);
            privacyIcon.setOnClickListener(this);
            privacyText.setOnClickListener(this);
            permissionIcon.setVisibility(View.VISIBLE);
            permissionIcon.setOnClickListener(this);
            permissionText.setOnClickListener(this);

            // setCompoundDrawables uses the drawable's bounds as given, so they are set to its
            // intrinsic size first. The same drawable object is then placed on both views.
            Drawable drawable = getResources().getDrawable(R.drawable.base_info_edit);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            baseNameEdit.setCompoundDrawables(null, null, drawable, null);
            descriptionView.setCompoundDrawables(null, null, drawable, null);

            setupMenu(true);
        } else {
            setupMenu(false);
        }

        // The label reflects the stored state; publicFlag changes when the user picks an option.
        if (baseBean.isAuthPublic()) {
            privacyText.setText(R.string.open);
        } else {
            privacyText.setText(R.string.privaty);
        }

        if (baseBean.isAuthUpload()) {
            permissionText.setText(R.string.permissions2);
        } else {
            permissionText.setText(R.string.permissions1);
        }

        Analytics.track("info_show");
    }

    @Override
    public void onClick(final View view) {
        // Listeners on the privacy and permission views are attached only for admins, so only
        // admins reach those cases. Copy is open to everyone.
        switch (view.getId()) {
            case R.id.privacy_icon:
            case R.id.tv_privacy: {
                // Position 0 means public and 1 means private, and the item handler relies on this
                // order.
                List<String> menuList = new ArrayList<>();
                menuList.add(getString(R.string.open));
                menuList.add(getString(R.string.privaty));
                showOptionPopup(getString(R.string.choose_base_privacy), menuList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            privacyText.setText(getString(R.string.open));
                            publicFlag = true;
                            Analytics.track("info_open");
                        } else {
                            privacyText.setText(getString(R.string.privaty));
                            publicFlag = false;
                            Analytics.track("info_private");
                        }
                        // Dismissing fires the dismiss listener set below, which turns the arrow
                        // back down.
                        listPopup.dismiss();
                    }
                });
                // The arrow points up while the popup is open and down again on any dismissal. The
                // dismiss listener is set after showOptionPopup because that call replaces
                // listPopup with a new popup.
                privacyIcon.setImageResource(R.drawable.up_arrow);
                listPopup.setDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        privacyIcon.setImageResource(R.drawable.down_arrow);
                    }
                });
            }
            break;
            case R.id.permission_icon:
            case R.id.tv_permission: {
                // Position 0 turns uploading off (permissions1) and 1 turns it on (permissions2),
                // matching the labels chosen in onCreate.
                List<String> menuList = new ArrayList<>();
                menuList.add(getString(R.string.permissions1));
                menuList.add(getString(R.string.permissions2));
                showOptionPopup(getString(R.string.choose_upload_limit), menuList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            permissionText.setText(getString(R.string.permissions1));
                            uploadFlag = false;
                        } else {
                            permissionText.setText(getString(R.string.permissions2));
                            uploadFlag = true;
                        }
                        listPopup.dismiss();
                    }
                });
                permissionIcon.setImageResource(R.drawable.up_arrow);
                listPopup.setDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        permissionIcon.setImageResource(R.drawable.down_arrow);
                    }
                });
            }
            break;
            case R.id.copy_code: {
                // Graph-movie bases skip the analytics event, but the code is copied in both
                // cases.
                if (!baseBean.isGraphMovie()) {
                    Analytics.track("info_copy");
                }
                ClipData clip = ClipData.newPlainText("text", shareCode);
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copy_toast, Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The report dialog is built on the first report tap and reused after that.
     */
    private ListDialog optionDialog;
    private ClipboardManager clipboardManager;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!deleted && !quit) {
            // The description is compared untrimmed, while the name is trimmed. An empty or
            // all-space name falls back to the stored name, so the name is never sent blank. For
            // example, "  Trip  " is sent as "Trip".
            final String description = descriptionEdit.getText().toString();
            String baseName = baseNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(baseName)) {
                baseName = baseBean.getShareBaseName();
            }
            // getDescription() and getShareBaseName() must be non-null, or equals throws here.
            if (publicFlag != baseBean.isAuthPublic() || uploadFlag != baseBean.isAuthUpload() ||
                    !baseBean.getDescription().equals(description) ||
                    !baseBean.getShareBaseName().equals(baseName)) {
                // A final copy is needed for the callback because baseName may be reassigned
                // above.
                final String newBaseName = baseName;
                // All four values are sent, even when only one changed.
                BaseCache.getInstance().updateBase(baseBean.getId(), baseName, description, uploadFlag, publicFlag, new BaseCache.DataCallback() {
                    @Override
                    public void onSuccess(boolean success) {
                        // The bean is changed only after the server confirms. A false result
                        // leaves it as it was, and nothing is posted.
                        if (success) {
                            baseBean.setDescription(descriptionEdit.getText().toString());
                            baseBean.setAuthPublic(publicFlag);
                            baseBean.setAuthUpload(uploadFlag);
                            if (!TextUtils.isEmpty(newBaseName)) {
                                baseBean.setShareBaseName(newBaseName);
                            }
                            // RxBus subscribers receive the edited bean wrapped in a BeanHolder.
                            BeanHolder selectChangeBean = new BeanHolder();
                            selectChangeBean.bean = baseBean;
                            RxBus.getInstance().post(selectChangeBean);
                        }
                    }

                    @Override
                    public void onError(int code) {
                        // Only 401 (no valid session) is reported to the user; other errors stay silent. The
                        // application context is used because this activity is already destroyed
                        // when the callback runs.
                        if (code == 401) {
                            Toast.makeText(App.getInstance(), R.string.account_failure, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Each call creates a new MenuListPopup anchored on container_layout and stores it in
     * listPopup. Item handlers and dismiss listeners therefore always act on the newest popup.
     */
    private void showOptionPopup(String popupTitle, List<String> menuList, AdapterView.OnItemClickListener listener) {
        View popupParent = findViewById(R.id.container_layout);
        listPopup = new MenuListPopup(popupParent, menuList);
        listPopup.setTitle(popupTitle);
        listPopup.setItemClickListener(listener);
        listPopup.show();
    }

    /**
     * Admins get a single item, delete, at position 0. Other users get report at position 0 and
     * quit at position 1. The item handlers dispatch on these positions.
     */
    private void setupMenu(boolean admin) {
        View popupParent = findViewById(R.id.container_layout);
        menuPopup = new MorePopup(popupParent, getApplicationContext());

        List<MorePopup.MenuItem> menuItems = new ArrayList<>();
        if (admin) {
            MorePopup.MenuItem deleteItem = new MorePopup.MenuItem();
            deleteItem.label = getString(R.string.delete_the_base);
            deleteItem.iconResId = R.drawable.remove_more;
            menuItems.add(deleteItem);
            menuPopup.setItems(menuItems, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        Analytics.track("info_base_delete");
                        // The delete request is sent straight from the menu tap. On success deleted
                        // stops onDestroy from saving edits for a base that no longer exists, and
                        // the posted id lets listeners drop it.
                        BaseCache.getInstance().deleteBase(baseBean.getId(), new BaseCache.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    deleted = true;
                                    ValueHolder valueHolder = new ValueHolder();
                                    valueHolder.setValue((baseBean.getId()));
                                    RxBus.getInstance().post(valueHolder);
                                    finish();
                                }
                            }
                        });
                        // The menu closes as soon as the request is sent, before its result
                        // arrives.
                        menuPopup.dismiss();
                    }
                }
            });
        } else {
            MorePopup.MenuItem reportItem = new MorePopup.MenuItem();
            reportItem.label = getString(R.string.report_the_base);
            reportItem.iconResId = R.drawable.icon_report_more;
            menuItems.add(reportItem);

            MorePopup.MenuItem exitItem = new MorePopup.MenuItem();
            exitItem.label = getString(R.string.quit_the_base);
            exitItem.iconResId = R.drawable.icon_quit_base;
            menuItems.add(exitItem);

            menuPopup.setItems(menuItems, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        Analytics.track("info_report");
                        // reportList is captured by the listener below, so the three reasons stay
                        // fixed for the life of the dialog.
                        if (optionDialog == null) {
                            final List<String> reportList = new ArrayList<>();
                            reportList.add(getString(R.string.report_base1));
                            reportList.add(getString(R.string.report_base2));
                            reportList.add(getString(R.string.report_base3));
                            optionDialog = new ListDialog(BaseInfoActivity.this, reportList);
                            optionDialog.setTitle(getString(R.string.report_base_title));
                            optionDialog.setItemListener(new ListDialog.ItemSelectListener() {
                                // Blocks a second report while one is in flight. It is reset when
                                // the request finishes, whether it succeeds, fails or errors.
                                boolean canClick = true;

                                @Override
                                public void onItemSelected(int index) {
                                    // index is 0 to 2, one for each reason in reportList.
                                    String content = reportList.get(index);
                                    if (canClick && !TextUtils.isEmpty(content)) {
                                        canClick = false;
                                        BaseCache.getInstance().reportBase(baseBean.getId(), content, new BaseCache.DataCallback() {
                                            @Override
                                            public void onSuccess(boolean success) {
                                                if (success) {
                                                    Toast.makeText(BaseInfoActivity.this, R.string.report_thanks, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Analytics.track("info_report_fail");
                                                }
                                                canClick = true;
                                            }

                                            @Override
                                            public void onError(int code) {
                                                canClick = true;
                                            }
                                        });
                                        // The dialog closes right after the request is sent. Its
                                        // outcome shows only as a toast on success.
                                        optionDialog.dismiss();
                                    }
                                }
                            });
                        }
                        optionDialog.show();
                    } else {
                        // The request is sent straight from the menu tap.
                        BaseCache.getInstance().quitBase(baseBean.getId(), new BaseCache.DataCallback() {
                            @Override
                            public void onSuccess(boolean success) {
                                if (success) {
                                    Analytics.track("info_quit");
                                    // quit stops onDestroy from saving. Because the intent uses
                                    // CLEAR_TOP, if a HomeActivity is already in the task, the
                                    // activities above it, this one included, are finished.
                                    quit = true;
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    // Removes the base from the local records and the session,
                                    // then posts a KeyMarker on RxBus so listeners can react.
                                    BaseRecords.Instance.remove(baseBean.getId());
                                    SessionController.Instance.removeBase(baseBean.getId());
                                    RxBus.getInstance().post(new KeyMarker());
                                }
                            }

                            @Override
                            public void onError(int code) {
                                Analytics.track("info_quit_fail");
                                if (code == 401) {// 账户过期，需要重新登录
                                    Toast.makeText(BaseInfoActivity.this, R.string.account_failure, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(BaseInfoActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    // Runs for both report and quit taps; the report dialog stays up on its own
                    // after the menu closes.
                    menuPopup.dismiss();
                }
            });
        }
    }

    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onSuccess(Sharer.Result shareResult) {
            if (shareResult != null && TextUtils.isEmpty(shareResult.getPostId())) {
            }
        }

        @Override
        public void onError(FacebookException error) {
        }
    };
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
}
