/*
 * Runs the settings screen: the account profile (avatar, name, gender, age, counts), the screen
 * lock, device protection, the country, update checks and help. On creation and after a login or
 * logout it switches between the logged-in and logged-out layouts. Profile edits go to
 * AccountManager.updateProfile with this activity as the callback, and the views refresh only in
 * onAccountResult. Child screens are started with request codes that onActivityResult handles,
 * sometimes as a chain: icon picker to crop screen to background upload, and lock screen to lock
 * setup. birthdayAge and iconPath are shared between the click handlers, the popup listener and
 * the result handlers.
 */
package com.leo.privacyshare.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.leo.analytics.LeoAgent;
import com.leo.basesecret.R;
import com.leo.imageloader.ImageLoader;
import com.leo.lock.state.LockState;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.SessionTracker;
import com.leo.privacyshare.UserDataCache;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.message.MessageManager;
import com.leo.privacyshare.imageCrop.ClipImageActivity;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.manager.upload.UploadCallback;
import com.leo.privacyshare.manager.upload.AvatarUploadTask;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.HelpActivity;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.ui.activity.LockSettingActivity;
import com.leo.privacyshare.utils.BirthdayUtil;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.DeviceProtectUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.AgePopup;
import com.leo.privacyshare.widget.CircleImageView;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.widget.dialog.GenderDialog;
import com.leo.privacyshare.widget.dialog.TipDialog;

/**
 * Serves as the click listener for every row it wires up and as the account callback for its own
 * profile updates.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, AccountManager.AccountCallback {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * These are instance fields, but each is final with a constant initializer, so each is a
     * constant variable and can be used as a case label in onActivityResult.
     */
    public final int requestPickIcon = 101;
    public final int requestCropIcon = 102;

    public final int requestCountry = 103;
    public final int requestLockSetting = 104;
    public final int requestDeviceProtect = 105;

    /**
     * The option text of this bar is the logout button, and it is visible only while logged in.
     */
    CommonTitleBar titleBar;

    /**
     * unloginLayout and loginLayout are always toggled together, so exactly one of them is visible
     * after each state change.
     */
    LinearLayout unloginLayout;

    RelativeLayout loginLayout;

    private  ImageView userIcon;

    private  ImageView userIconRetry;

    private  TextView saveCountText;

    private  TextView likeCountText;

    private  Button loginButton;

    RelativeLayout nameContent;

    RelativeLayout genderContent;

    private  RelativeLayout passwordContent;

    private  RelativeLayout updateContent;

    private RelativeLayout aboutContent;

    RelativeLayout changePasswordContent;

    private RelativeLayout changeCountryContent;


    RelativeLayout birthdayContent;
    private TextView countryText;
    private TextView passwordTitle;
    private LockManager lockManager;

    /**
     * Empty until a crop result is resolved to a file path. Both the crop upload and the retry
     * button read it later, when their background task runs.
     */
    private String iconPath = "";


    private EditDialog nameDialog;

    private GenderDialog genderDialog;

    /**
     * Holds the subscription returned when logout clears the push token.
     */
    Subscription pendingTask;

    /**
     * The selected state shows whether device admin is active. It is set in onCreate, on a
     * confirmed disable, and on a successful admin request.
     */
    ImageView deviceProtectSwitch;


    private AgePopup agePicker;
    /**
     * Age bucket index from BirthdayUtil.getAgeIndex. The picker opens at it, and a pick equal to
     * it is ignored. It stays 0 until a logged-in user's birthday is read.
     */
    int birthdayAge = 0;
    TextView birthdayText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The lock manager is fetched once from the registry by key. It decides the password row
        // title and which lock screen the password row opens.
        lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        countryText = (TextView)findViewById(R.id.tv_country);
        titleBar = (CommonTitleBar)findViewById(R.id.ctb_main);
        // Puts the quit selector drawable on the left of the title bar's option text. The listener
        // below makes that text log the user out.
        titleBar.getOptionText().setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.quit_button_selector),null,null,null);
        titleBar.setOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        unloginLayout = (LinearLayout) findViewById(R.id.unlogin_layout);
        loginLayout = (RelativeLayout) findViewById(R.id.login_layout);

        userIcon = (CircleImageView) findViewById(R.id.user_icon);
        userIcon.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        userIconRetry = (ImageView) findViewById(R.id.user_icon_retry);
        userIconRetry.setOnClickListener(this);
        saveCountText = (TextView) findViewById(R.id.save_count);
        likeCountText = (TextView) findViewById(R.id.like_count);
        birthdayContent = (RelativeLayout)findViewById(R.id.birthday_content);
        birthdayContent.setOnClickListener(this);
        birthdayText = (TextView)findViewById(R.id.img_setting_birthday);
        nameContent = (RelativeLayout) findViewById(R.id.name_content);
        nameContent.setOnClickListener(this);
        genderContent = (RelativeLayout) findViewById(R.id.gender_content);
        genderContent.setOnClickListener(this);
        passwordContent = (RelativeLayout) findViewById(R.id.password_content);
        passwordContent.setOnClickListener(this);
        passwordTitle = (TextView)findViewById(R.id.tv_title_password);
        // The same type check runs again in onActivityResult for requestLockSetting, so the title
        // follows the lock type after setup.
        if (lockManager.getLockType() == LockManager.TYPE_NONE) {
            passwordTitle.setText(R.string.set_screen_lock);
        } else {
            passwordTitle.setText(R.string.change_screen_lock);
        }
        updateContent = (RelativeLayout) findViewById(R.id.update_content);
        updateContent.setOnClickListener(this);
        aboutContent = (RelativeLayout) findViewById(R.id.about_content);
        aboutContent.setOnClickListener(this);
        changePasswordContent = (RelativeLayout) findViewById(R.id.change_password_content);
        changePasswordContent.setOnClickListener(this);
        changeCountryContent = (RelativeLayout) findViewById(R.id.change_country_content);
        changeCountryContent.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.tv_setting_name);
        genderIcon = (ImageView) findViewById(R.id.img_setting_gender);
        passwordIcon = (ImageView) findViewById(R.id.img_setting_password);
        // Logged-in branch: it fills the name, age and gender from the cached user info and shows
        // the profile rows, the logout option and the login layout.
        if (AccountManager.getInstance().isLoggedIn()) {
            nameText.setText(AccountManager.getInstance().getUserInfo().getNickName());

            // birthdayAge is read here, before the age popup is built, so the first showAtIndex
            // opens on the stored age.
            birthdayAge = BirthdayUtil.getAgeIndex(AccountManager.getInstance().getUserInfo().getBirthday());
            birthdayText.setText(formatAge(AccountManager.getInstance().getUserInfo().getBirthday()));
            birthdayContent.setVisibility(View.VISIBLE);
            findViewById(R.id.seperator_8).setVisibility(View.VISIBLE);

            // Gender 1 shows the male drawable, and any other value shows the female one. The same
            // rule is repeated in onAccountResult and after login.
            if (AccountManager.getInstance().getUserInfo().getGender() == 1) {
                genderIcon.setImageResource(R.drawable.male_normal);
            } else {
                genderIcon.setImageResource(R.drawable.female_normal);
            }
            ((ViewGroup)nameContent.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup)genderContent.getParent()).setVisibility(View.VISIBLE);
            titleBar.setOptionTextVisibility(View.VISIBLE);
            // The change-password row is shown only when the login type is 0. For other login
            // types it keeps whatever visibility the layout gives it.
            if (AppSettings.getInstance().getLoginType() == 0) {
                ((ViewGroup)changePasswordContent.getParent()).setVisibility(View.VISIBLE);
            }
            unloginLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            // The avatar URL from the user info is loaded with rounded display options.
            ImageLoader.getInstance().displayImage(AccountManager.getInstance().getUserInfo().getAvatar(), userIcon, ImageOptions.createRoundedOptions());
        } else {
            ((ViewGroup)nameContent.getParent()).setVisibility(View.GONE);
            ((ViewGroup)genderContent.getParent()).setVisibility(View.GONE);
            ((ViewGroup)changePasswordContent.getParent()).setVisibility(View.GONE);
            // Logged-out branch: it hides the profile rows, separators 1 to 3, separator 8, the
            // birthday row's parent and the logout option, and shows the login prompt layout.
            findViewById(R.id.seperator_1).setVisibility(View.GONE);
            findViewById(R.id.seperator_2).setVisibility(View.GONE);
            findViewById(R.id.seperator_3).setVisibility(View.GONE);
            titleBar.setOptionTextVisibility(View.GONE);
            unloginLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            ((ViewGroup)birthdayContent.getParent()).setVisibility(View.GONE);
            findViewById(R.id.seperator_8).setVisibility(View.GONE);
        }

        // TextUtils.isEmpty is true for both null and "", so a missing country shows the unknown
        // string rather than a blank.
        String country = AppSettings.getInstance().getCountry();
        Logger.debug(TAG, "country == " + country + ";");
        if (!TextUtils.isEmpty(country)) {
            countryText.setText(country);
        } else {
            countryText.setText(R.string.unknown);
        }

        deviceProtectSwitch = (ImageView)findViewById(R.id.iv_switch_device_protect);
        deviceProtectSwitch.setOnClickListener(this);
        // Admin state is read only here and not in onResume, so an admin change made outside this
        // screen appears only after the activity is recreated.
        if (DeviceProtectUtil.Instance.isAdminActive(this)) {
            deviceProtectSwitch.setSelected(true);
        } else {
            deviceProtectSwitch.setSelected(false);
        }

        // Profile update results arrive through onAccountResult once this registration is in
        // place, until onDestroy ends it.
        AccountManager.getInstance().registerCallback(this);

        // The age popup is anchored to the root view and built once per activity.
        View rootView = findViewById(R.id.root_view);
        agePicker = new AgePopup(rootView);
        agePicker.setTitle(getString(R.string.choose_age));
        // Offline picks are rejected before birthdayAge changes, so the stored index and text stay
        // as they were. For example, with birthdayAge 2 and a pick of 3 while connected:
        // birthdayAge becomes 3, the text becomes age_three, the birthday becomes
        // BirthdayUtil.getBirthday(3), and updateProfile is sent.
        agePicker.setSelectListener(new AgePopup.AgeSelectListener() {
            @Override
            public void onAgeSelected(int ageIndex) {
                if (!NetworkUtil.isConnected()) {
                    ToastUtil.show(R.string.network_error);
                    return;
                }
                if (birthdayAge == ageIndex) {
                    return;
                }

                birthdayAge = ageIndex;

                // An index outside 1 to 4 leaves the text as it was, but the code below still
                // stores a birthday for it and sends the update.
                switch (ageIndex) {

                    case 1: {
                        birthdayText.setText(getString(R.string.age_one));
                        break;
                    }
                    case 2: {
                        birthdayText.setText(getString(R.string.age_two));
                        break;
                    }
                    case 3: {
                        birthdayText.setText(getString(R.string.age_three));
                        break;
                    }
                    case 4: {
                        birthdayText.setText(getString(R.string.age_four));
                        break;
                    }
                }


                // The new birthday is first written onto the cached user info, then read back for
                // the request together with the current gender and the displayed name.
                AccountManager.getInstance().getUserInfo().setBirthday(BirthdayUtil.getBirthday(birthdayAge));
                AccountManager.getInstance().updateProfile(AccountManager.getInstance().getUserInfo().getGender(),
                        nameText.getText().toString(),
                        "",
                        AccountManager.getInstance().getUserInfo().getBirthday(),SettingsActivity.this);
            }
        });


        // Screen-shown event, recorded once per creation.
        Analytics.track("stg_show");
    }

    /**
     * Clears the push token, logs out through AccountManager, and tears down the logged-in views
     * and local caches only if the account then reports logged out.
     */
    private void logout() {
        // clear the push token only when Google Play services are available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
            // The callback ignores the result, so a failed token clear does not affect the logout.
            pendingTask = MessageManager.Instance.updateToken("", new MessageManager.Callback() {
                @Override
                public void onResult(boolean success) {
                }
            });
        }
        AccountManager.getInstance().logout();
        // State is checked after logout() returns. If the account still reports logged in, the
        // views and caches are left untouched.
        if (!AccountManager.getInstance().isLoggedIn()) {
            ((ViewGroup)nameContent.getParent()).setVisibility(View.GONE);
            ((ViewGroup)genderContent.getParent()).setVisibility(View.GONE);
            ((ViewGroup)changePasswordContent.getParent()).setVisibility(View.GONE);
            ((ViewGroup)birthdayContent.getParent()).setVisibility(View.GONE);
            findViewById(R.id.seperator_1).setVisibility(View.GONE);
            findViewById(R.id.seperator_2).setVisibility(View.GONE);
            findViewById(R.id.seperator_3).setVisibility(View.GONE);
            findViewById(R.id.seperator_8).setVisibility(View.GONE);
            titleBar.setOptionTextVisibility(View.GONE);
            unloginLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            // The cached user data and the session tracker are cleared only after the views switch
            // to the logged-out layout.
            UserDataCache.Instance.clear();
            SessionTracker.Instance.reset();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        if (lockManager.getLockType() == LockManager.TYPE_PASSWD) {
            passwordIcon.setImageResource(R.drawable.pin);
        } else if (lockManager.getLockType() == LockManager.TYPE_GESTURE) {
            passwordIcon.setImageResource(R.drawable.pattern);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.getInstance().unregisterCallback(this);
        if (genderDialog != null) {
            genderDialog.dismiss();
            genderDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button: {
                // 10001 is handled in onActivityResult by checking isLoggedIn(), not the result code.
                startActivityForResult(new Intent(this, LoginSignupGuidActivity.class), 10001);
                Analytics.track("stg_login_cli");
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                break;
            }
            // Starts the photo folder picker under requestPickIcon, whose result leads to the crop
            // screen, and then calls lock() on the lock manager.
            case R.id.user_icon: {
                Analytics.track("stg_login_custom");
                Intent intent = new Intent(this, ChoosePhotoIconFolderActivity.class);
                startActivityForResult(intent, requestPickIcon);
                LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
                lockManager.lock();
                break;
            }
            case R.id.user_icon_retry: {
                Analytics.track("stg_login_custom_ref");
                // The upload runs through runInBackground, so the callback posts its view changes
                // back with runOnUiThread instead of touching views directly.
                final AvatarUploadTask uploadTask = new AvatarUploadTask(new UploadCallback() {
                    @Override
                    public void onUploadResult(int result, int extra) {
                        if (result == 2) {
                            AsyncExecutor.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Analytics.track("stg_login_custom_suc");
                                    ImageLoader.getInstance().displayImage("file://" + iconPath, userIcon);
                                    userIconRetry.setVisibility(View.GONE);
                                }
                            });
                        }
                        else if (result == -1) {
                            AsyncExecutor.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    userIconRetry.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
                AsyncExecutor.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // iconPath and the user id are read when the background task runs, not
                        // when the button is clicked.
                        uploadTask.upload(iconPath, AccountManager.getInstance().getUserInfo().getUserId());
                    }
                });
                break;
            }
            // The dialog is built once and reused. Each open refills the input with the displayed
            // name, puts the cursor at the end and replaces the listeners.
            case R.id.name_content: {
                Analytics.track("stg_name");
                if (nameDialog == null) {
                    nameDialog = new EditDialog(this);
                    nameDialog.setTitle(getString(R.string.setting_name_title));
                }
                nameDialog.setCanceledOnTouchOutside(true);
                nameDialog.getInputBox().setText(nameText.getText());
                CharSequence text = nameDialog.getInputBox().getText();
                nameDialog.getInputBox().setSelection(text.length());
                nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Requests the soft keyboard once the dialog is on screen, so the input
                        // box can take focus.
                        InputMethodManager inputMethodManager = (InputMethodManager) nameDialog.getInputBox().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(nameDialog.getInputBox(), 0);
                    }
                });
                nameDialog.setListener(new EditDialog.ClickCallback() {
                    @Override
                    public void onButtonClick(int type) {
                        // Type 0 dismisses without changes. Type 1 trims the input and, if it is
                        // not empty, sends it with the current gender and empty strings for the
                        // other two fields. Any other type returns and leaves the dialog open.
                        switch (type) {
                            case 0: {
                                break;
                            }
                            case 1: {
                                String nameStr = nameDialog.getInputBox().getText().toString().trim();
                                // An empty or all-space name is not sent, but the dialog still
                                // closes. The name view changes only when onAccountResult arrives.
                                if (!TextUtils.isEmpty(nameStr)) {
                                    AccountManager.getInstance().updateProfile(AccountManager.getInstance().getUserInfo().getGender(),
                                            nameStr, "", "",SettingsActivity.this);
                                }

                                break;
                            }
                            default:
                                return;
                        }
                        nameDialog.dismiss();
                    }
                });
                nameDialog.show();
                break;
            }
            case R.id.gender_content: {
                Analytics.track("stg_gender");
                // The dialog is built once, and each open preselects the cached gender before a
                // new listener is set.
                if (genderDialog == null) {
                    genderDialog = new GenderDialog(this);
                    genderDialog.setTitle(getString(R.string.setting_gender_title));
                }
                genderDialog.selectGender(AccountManager.getInstance().getUserInfo().getGender());
                genderDialog.setListener(new GenderDialog.ClickCallback() {
                    @Override
                    public void onButtonClick(int type) {
                        // Button type 0 stores gender 1 and type 1 stores gender 0, matching the
                        // icon rule in onCreate. Any other type sends the gender unchanged.
                        if (type == 0) {
                            AccountManager.getInstance().getUserInfo().setGender(1);
                            Analytics.track("stg_gender_male");
                        }
                        else if (type == 1) {
                            AccountManager.getInstance().getUserInfo().setGender(0);
                            Analytics.track("stg_gender_female");
                        }
                        // The update is sent before onAccountResult refreshes the icon, so the
                        // icon changes only after the server answers.
                        AccountManager.getInstance().updateProfile(AccountManager.getInstance().getUserInfo().getGender(),
                                nameText.getText().toString(), "", "",SettingsActivity.this);
                    }
                });
                genderDialog.show();
                break;
            }
            case R.id.change_password_content: {
                Intent intent = new Intent(this, ChangePassword.class);
                startActivity(intent);
                Analytics.track("stg_chgpsw");
                break;
            }
            case R.id.birthday_content:{
                // The popup opens at the current birthdayAge, and its listener above handles the
                // pick.
                agePicker.showAtIndex(birthdayAge);
                break;
            }
            case R.id.password_content: {
                // The static entry type is set to 4 before either lock activity starts. With no
                // lock the setup screen opens directly. Otherwise the lock screen opens under 516,
                // and an OK result there chains into setup.
                LockState.entryType = 4;
               Analytics.track("stg_reset_password");
                if (lockManager.getLockType() == LockManager.TYPE_NONE) {
                    startActivityForResult(new Intent(this, LockSettingActivity.class), requestLockSetting);
                } else {
                    Intent intent = new Intent(this, LockScreenActivity.class);
                    startActivityForResult(intent, 516);
                }
                break;
            }
            case R.id.iv_switch_device_protect: {
                // A selected switch opens a confirmation dialog. Only its left button has a
                // listener here: it removes admin, stores false in AppSettings and unselects the
                // switch.
                if (deviceProtectSwitch.isSelected()) {
                    Analytics.track("stg_device_off");
                    final TipDialog confirmDisableDialog = new TipDialog(this);
                    confirmDisableDialog.setMainTextRes(R.string.file_protect_disable_dialog_title);
                    confirmDisableDialog.setSubtitleRes(R.string.file_protect_disable_dialog_content);
                    confirmDisableDialog.setLeftButtonTextRes(R.string.file_protect_disable_dialog_button2);
                    confirmDisableDialog.setRightButtonTextRes(R.string.file_protect_disable_dialog_button1);
                    confirmDisableDialog.show();
                    confirmDisableDialog.setLeftButtonListener(new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDisableDialog.dismiss();
                            DeviceProtectUtil.Instance.removeAdmin();
                            AppSettings.getInstance().setDeviceProtect(false);
                            deviceProtectSwitch.setSelected(false);
                        }
                    });
                } else {
                    // Enabling only requests the permission. The switch turns on later, when
                    // onActivityResult gets RESULT_OK for requestDeviceProtect.
                    Analytics.track("stg_device_on");
                    DeviceProtectUtil.Instance.requestAdminPermission(this, requestDeviceProtect);
                }
                break;
            }
            case R.id.change_country_content: {
                // The chosen country comes back through requestCountry in onActivityResult.
                startActivityForResult(new Intent(this, ChooseCountry.class), requestCountry);
                Analytics.track("stg_chgcty");
                break;
            }
            case R.id.update_content: {
                // Update checking is left to the analytics agent, and nothing is shown here.
                LeoAgent.checkUpdate();
                break;
            }
            case R.id.about_content: {
                // Opens the help screen on a bundled FAQ page, passing the title and the asset URL
                // as extras.
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("title", getString(R.string.setting_help));
                intent.putExtra("url", "file:///android_asset/faq.html");
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onAccountResult(int status, final boolean success, final String errorMsg) {
        if (status == 200) {
            if (success) {
                AccountManager.getInstance().saveUserInfo();
                nameText.setText(AccountManager.getInstance().getUserInfo().getNickName());
                if (AccountManager.getInstance().getUserInfo().getGender() == 1) {
                    genderIcon.setImageResource(R.drawable.male_normal);
                } else {
                    genderIcon.setImageResource(R.drawable.female_normal);
                }
                // Counts go through CountFormatter before display. The onCreate logged-in branch
                // does not set them; they are set here and after login.
                saveCountText.setText(CountFormatter.format(AccountManager.getInstance().getUserInfo().getSaveCount()));
                likeCountText.setText(CountFormatter.format(AccountManager.getInstance().getUserInfo().getLikeCount()));

                // birthdayAge is refreshed too, so the next showAtIndex opens on the age the
                // server accepted.
                birthdayAge = BirthdayUtil.getAgeIndex(AccountManager.getInstance().getUserInfo().getBirthday());
                birthdayText.setText(formatAge(AccountManager.getInstance().getUserInfo().getBirthday()));

            } else {
                if ("461".equals(errorMsg)) {
                    Toast.makeText(this, this.getString(R.string.login_user_exit), Toast.LENGTH_SHORT).show();
                } else if ("462".equals(errorMsg)) {
                    Toast.makeText(this, this.getString(R.string.login_password_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A cancelled pick, or one without an "id" extra, ends the chain. Otherwise the crop
            // screen starts with shape type 1 and the same id.
            case requestPickIcon: {
                if (resultCode == RESULT_OK) {
                    String imgId = data.getStringExtra("id");
                    if (imgId != null) {
                        Intent intent = new Intent();
                        intent.setClass(this, ClipImageActivity.class);
                        intent.putExtra("extra_shape_type", 1);
                        intent.putExtra("id", imgId);
                        startActivityForResult(intent, requestCropIcon);
                    }
                }

                break;
            }
            // On OK with a URI the path is resolved and uploaded as in the retry handler. OK
            // without a URI returns early, and that path skips the super call at the end.
            case requestCropIcon: {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // iconPath is stored before the task starts, so the success callback and
                        // any later retry use this file.
                        iconPath = FileUtil.getFilePathFromUri(this.getApplicationContext(), uri);
                        final AvatarUploadTask uploadTask = new AvatarUploadTask(new UploadCallback() {
                            @Override
                            public void onUploadResult(int result, int extra) {
                                if (result == 2) {
                                    AsyncExecutor.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Analytics.track("stg_login_custom_suc");
                                            ImageLoader.getInstance().displayImage("file://" + iconPath, userIcon);
                                            userIconRetry.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                else if (result == -1) {
                                    AsyncExecutor.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            userIconRetry.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        });

                        AsyncExecutor.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                uploadTask.upload(iconPath, AccountManager.getInstance().getUserInfo().getUserId());
                            }
                        });
                        break;
                    }
                    return;
                }

                break;
            }
            // The text is reread from AppSettings rather than from the returned intent. The intent
            // is then posted on the bus wrapped in a ResultIntentHolder for its subscribers.
            case requestCountry: {
                if (resultCode == RESULT_OK) {
                    countryText.setText(AppSettings.getInstance().getCountry());
                    com.leo.bus.RxBus.getInstance().post(new com.leo.bus.model.ResultIntentHolder(data));
                }

                break;
            }
            // The result code is ignored. The title is recomputed from the lock type, which the
            // setup screen may or may not have changed.
            case requestLockSetting: {
                if (lockManager.getLockType() == LockManager.TYPE_NONE) {
                    passwordTitle.setText(R.string.set_screen_lock);
                } else {
                    passwordTitle.setText(R.string.change_screen_lock);
                }
                break;
            }
            // Only RESULT_OK selects the switch. A refusal leaves it unselected.
            case requestDeviceProtect: {
                if (resultCode == RESULT_OK) {
                    Analytics.track("stg_device_on_suc");
                    deviceProtectSwitch.setSelected(true);
                }
                break;
            }
            // After the current lock is passed, setup opens with CLEAR_TOP under
            // requestLockSetting, so its return refreshes the password title.
            case 516: {
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, LockSettingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, requestLockSetting);
                }

                break;
            }
            // The result code is ignored, and login state alone decides. This repeats the onCreate
            // logged-in branch and also shows separators 1 to 3, the birthday row and the counts.
            case 10001: {
                if (AccountManager.getInstance().isLoggedIn()) {
                    nameText.setText(AccountManager.getInstance().getUserInfo().getNickName());


                    birthdayAge = BirthdayUtil.getAgeIndex(AccountManager.getInstance().getUserInfo().getBirthday());
                    birthdayText.setText(formatAge(AccountManager.getInstance().getUserInfo().getBirthday()));
                    if (AccountManager.getInstance().getUserInfo().getGender() == 1) {
                        genderIcon.setImageResource(R.drawable.male_normal);
                    } else {
                        genderIcon.setImageResource(R.drawable.female_normal);
                    }
                    findViewById(R.id.seperator_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.seperator_2).setVisibility(View.VISIBLE);
                    findViewById(R.id.seperator_3).setVisibility(View.VISIBLE);
                    ((ViewGroup)nameContent.getParent()).setVisibility(View.VISIBLE);
                    ((ViewGroup)genderContent.getParent()).setVisibility(View.VISIBLE);
                    titleBar.setOptionTextVisibility(View.VISIBLE);
                    if (AppSettings.getInstance().getLoginType() == 0) {
                        ((ViewGroup)changePasswordContent.getParent()).setVisibility(View.VISIBLE);
                    }
                    ((ViewGroup)birthdayContent.getParent()).setVisibility(View.VISIBLE);
                    findViewById(R.id.seperator_8).setVisibility(View.VISIBLE);
                    unloginLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                    saveCountText.setText(CountFormatter.format(AccountManager.getInstance().getUserInfo().getSaveCount()));
                    likeCountText.setText(CountFormatter.format(AccountManager.getInstance().getUserInfo().getLikeCount()));
                    ImageLoader.getInstance().displayImage(AccountManager.getInstance().getUserInfo().getAvatar(),userIcon,ImageOptions.createRoundedOptions());
                }
                break;
            }
        }
        // Reached for every request code except an OK crop result with no URI.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Declared here but assigned in onCreate before any handler can read them.
     */
    private ImageView genderIcon;
    TextView nameText;
    private ImageView passwordIcon;


   /**
    * Maps the age index of a birthday string to its label. Index 1 gives age_one and index 4 gives
    * age_four. Any other index, for example 0, falls back to age_two, while birthdayAge keeps the
    * raw index.
    */
   private String formatAge(String userBirthday){
       int ageIndex = BirthdayUtil.getAgeIndex(userBirthday);
        switch (ageIndex){

            case 1:{
                  return getString(R.string.age_one);
            }
            case 2: {
                return getString(R.string.age_two);
            }
            case 3: {
                return getString(R.string.age_three);
            }
            case 4: {
                return getString(R.string.age_four);
            }

        }
       return getString(R.string.age_two);
    }
}
