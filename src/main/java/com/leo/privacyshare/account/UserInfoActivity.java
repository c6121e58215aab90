/*
 * Collects a new user's nickname, gender, age range and avatar, then submits them as a profile
 * update through AccountManager. onCreate wires an endlessly scrolling avatar gallery, a
 * random-name button, gender toggles, an age popup and a tappable agreement text. The input
 * handlers enable the confirm button once the name, gender and age are all set. Tapping the camera
 * slot of the gallery starts a pick-then-crop chain through onActivityResult; the cropped file is
 * then uploaded in the background and shown in that slot. The update's outcome arrives in
 * onAccountResult, which either refreshes user info and closes the screen or shows an error and
 * re-enables the button.
 */
package com.leo.privacyshare.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppConstants;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.manager.upload.UploadCallback;
import com.leo.privacyshare.manager.upload.AvatarUploadTask;
import com.leo.privacyshare.imageCrop.ClipImageActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.HelpActivity;
import com.leo.privacyshare.utils.BirthdayUtil;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.widget.AgePopup;
import com.leo.privacyshare.widget.CircleImageView;
import com.leo.privacyshare.widget.EcoGallery;
import com.leo.privacyshare.widget.GalleryFlow;
import com.leo.privacyshare.widget.LoadingButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Handles its own view clicks through onClick and receives profile-update outcomes as an
 * AccountManager callback.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, AccountManager.AccountCallback {

    EditText nameInput;
    LoadingButton okButton;
    ImageView arrowView;
    private TextView getNameButton;
    private ImageView deleteNameButton;
    TextView birthdayText;
    GalleryFlow avatarGallery;
    private TextView privacyAgreementText;
    private RelativeLayout birthdayLayout;
    private ImageView maleRadio;
    private ImageView femaleRadio;
    private Animation rotateAnimation;
    private NameGenerator nameGenerator;
    private AgePopup agePicker;
    /**
     * Final ints with constant initializers are constant expressions, so both can serve as case
     * labels in onActivityResult; 101 tags the image pick and 102 the crop.
     */
    public final int clipRequestCode = 101;
    public final int uploadRequestCode = 102;
    /**
     * Passed unchanged to the cropper as the extra_shape_type extra.
     */
    private int shapeType = 1;
    /**
     * Gallery slot (position modulo the drawable count) that opens the image picker instead of a
     * preset avatar. The adapter also compares the number of cached bitmaps against this value.
     */
    private int cameraIndex = 4;
    /**
     * Filled together with avatarFileNames in onCreate, so index i in one list matches index i in
     * the other. The bitmaps are recycled in onDestroy.
     */
    private ArrayList<Bitmap> avatarBitmaps = new ArrayList<>();
    private ArrayList<String> avatarFileNames = new ArrayList<String>();
    /**
     * Slot the gallery first shows. With five drawables, for example, MAX_VALUE/2 is 1073741823
     * and 1073741823 % 5 is 3, so the start is 1073741820 + 2 = 1073741822. That position modulo 5
     * is 2.
     */
    int startOffset = 2;
    /**
     * Empty until a custom avatar upload succeeds. Confirming with the camera slot selected is
     * refused while it is empty.
     */
    private String avatarUrl = "";
    /**
     * -1 until a radio is tapped, then 1 for male and 0 for female.
     */
    int gender = -1;
    /**
     * Age range index from the popup, 1 to 4; 0 means none chosen yet.
     */
    int age = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo_layout);

        // Cached preset avatars, if present, replace the built-in drawables.
        File heads = new File(AppConstants.AVATAR_CACHE_PATH);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (heads.exists()) {
            File[] files = heads.listFiles();
            // Only an exact set of four files is loaded, in listFiles order, so the adapter and
            // the name lookup on confirm see the same slots. Any other count leaves both lists
            // empty, and the built-in drawables and fixed avatar values are used instead.
            if (files.length == 4) {
                for (File avatarFile : files) {
                    Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath(), opts);
                    avatarBitmaps.add(bitmap);
                    avatarFileNames.add(avatarFile.getName());
                }
            }
        }

        avatarGallery = (GalleryFlow) findViewById(R.id.avatar_list);
        avatarGallery.setAdapter(new AvatarAdapter(this));
        avatarGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        avatarGallery.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only taps on the camera slot react; preset slots are chosen just by scrolling to
                // them.
                if (position % AppConstants.AVATAR_DRAWABLES.length == cameraIndex) {
                    Analytics.track("lgn_reg_custom");
                    // Implicit action; the chosen image's id comes back in the "id" extra handled
                    // in onActivityResult.
                    Intent intent = new Intent("com.leo.imageCrop.activity.CHOOSE");
                    startActivityForResult(intent, clipRequestCode);
                }
            }
        });
        // Start in the middle of the endless adapter so the gallery can scroll both ways
        avatarGallery.setSelection(startOffset + Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % AppConstants.AVATAR_DRAWABLES.length);

        getNameButton = (TextView) findViewById(R.id.get_name_button);
        getNameButton.setOnClickListener(this);

        nameInput = (EditText) findViewById(R.id.your_name);
        nameInput.addTextChangedListener(nameWatcher);

        privacyAgreementText = (TextView) findViewById(R.id.privacy_agreement);

        maleRadio = (ImageView) findViewById(R.id.male_radio);
        femaleRadio = (ImageView) findViewById(R.id.female_radio);
        arrowView = (ImageView)findViewById(R.id.arrow);

        maleRadio.setOnClickListener(this);
        femaleRadio.setOnClickListener(this);

        String protocol = getString(R.string.privacy_agreement);
        // The three offsets split the agreement string into lead text, a user agreement link up to
        // "and", plain text, then a privacy link to the end. The resource text must contain these
        // words in this order for the span ranges to be valid.
        int userAgreementStart = protocol.indexOf("User");

        int middle = protocol.indexOf("and");
        int privacyPolicyStart = protocol.indexOf("Privacy");

        SpannableString spannableString = new SpannableString(protocol);

        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.user_info_desc)), 0, userAgreementStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserInfoActivity.this, HelpActivity.class);
                intent.putExtra("title", getString(R.string.user_agreement));
                intent.putExtra("url", "file:///android_asset/user.html");
                startActivity(intent);
            }
        }, userAgreementStart, middle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c8)), userAgreementStart, middle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.user_info_desc)), middle, privacyPolicyStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserInfoActivity.this, HelpActivity.class);
                intent.putExtra("title", getString(R.string.privacy_agreement1));
                intent.putExtra("url", "file:///android_asset/privacy.html");
                startActivity(intent);
            }
        }, privacyPolicyStart, protocol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c8)), privacyPolicyStart, protocol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyAgreementText.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        privacyAgreementText.setMovementMethod(LinkMovementMethod.getInstance());

        birthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
        birthdayText = (TextView) findViewById(R.id.tv_birthday);
        birthdayLayout.setOnClickListener(this);

        okButton = (LoadingButton) findViewById(R.id.ok_button);
        okButton.setBtnText(getString(R.string.makesure));
        // Stays disabled until the name watcher, gender radios or age popup see all three inputs
        // set.
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // With the camera slot selected, an upload must already have finished, which a
                // non-empty avatarUrl shows.
                if (avatarGallery.getSelectedItemPosition() % AppConstants.AVATAR_DRAWABLES.length == cameraIndex) {
                    if (TextUtils.isEmpty(avatarUrl)) {
                        Toast.makeText(App.getInstance(), R.string.no_avatar_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                String name = nameInput.getText().toString().trim();
                // A blank or whitespace-only name does nothing at all.
                if (name.length()>0) {
                    if (avatarGallery.getSelectedItemPosition() % AppConstants.AVATAR_DRAWABLES.length == cameraIndex) {
                        // For a custom avatar an empty avatar argument is sent. The age index is
                        // turned into a birthday by BirthdayUtil.
                        AccountManager.getInstance().updateProfile(gender, name, "", BirthdayUtil.getBirthday(age), UserInfoActivity.this);
                    } else {
                        String[] avatars = {"32", "58", "95", "100"};
                        // For a preset slot, the cached file name of that slot is sent when four
                        // files were loaded; otherwise the fixed value at the slot index is sent.
                        if (avatarFileNames.size() == 4) {
                            AccountManager.getInstance().updateProfile(gender, name, avatarFileNames.get(avatarGallery.getSelectedItemPosition() % AppConstants.AVATAR_DRAWABLES.length), BirthdayUtil.getBirthday(age), UserInfoActivity.this);
                        } else {
                            AccountManager.getInstance().updateProfile(gender, name, avatars[avatarGallery.getSelectedItemPosition() % AppConstants.AVATAR_DRAWABLES.length], BirthdayUtil.getBirthday(age), UserInfoActivity.this);
                        }
                    }
                    // Loading state and disabled button hold until onAccountResult resets both.
                    setLoading(true);
                    okButton.setEnabled(false);
                }
            }
        });

        deleteNameButton = (ImageView) findViewById(R.id.delete_name);
        deleteNameButton.setOnClickListener(this);

        // Names are loaded once; the random-name button draws from this list and onDestroy clears
        // it.
        nameGenerator = new NameGenerator();
        nameGenerator.loadNames();

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotate_animation);
        // Linear interpolation keeps the rotation at a constant speed instead of easing in and
        // out.
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(linearInterpolator);

        View rootView = findViewById(R.id.root_view);

        // Popup anchored to the root view; its selection and dismiss listeners drive the age text
        // and the arrow.
        agePicker = new AgePopup(rootView);
        agePicker.setTitle(getString(R.string.choose_age));
        agePicker.setSelectListener(new AgePopup.AgeSelectListener() {
            @Override
            public void onAgeSelected(int index) {
                // Picking index 3, for example, sets age to 3 and shows age_three. Any index
                // outside 1 to 4 changes only the text color.
                age = index;
                birthdayText.setTextColor(getResources().getColor(R.color.c8));
                switch (index) {
                    case 1:
                        birthdayText.setText(getString(R.string.age_one));
                        break;
                    case 2:
                        birthdayText.setText(getString(R.string.age_two));
                        break;
                    case 3:
                        birthdayText.setText(getString(R.string.age_three));
                        break;
                    case 4:
                        birthdayText.setText(getString(R.string.age_four));
                        break;
                }

                // Picking an age can enable the button but never disables it.
                if (nameInput.getText().toString().trim().length() > 0 && gender != -1 && age != 0) {
                    okButton.setEnabled(true);
                }
            }
        });
        agePicker.setDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the arrow that was flipped up when the popup opened.
                arrowView.setImageResource(R.drawable.down_arrow);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while AccountManager reports a request in flight, so the screen cannot
        // close mid-update.
        if (!AccountManager.getInstance().isRequesting()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the name list and recycles the cached avatar bitmaps when the screen goes away.
        // Each bitmap is checked for null and already recycled.
        nameGenerator.names.clear();
        if (avatarBitmaps.size() > 0) {
            for (int i = 0; i < avatarBitmaps.size(); ++i) {
                if (avatarBitmaps.get(i) != null && !avatarBitmaps.get(i).isRecycled()) {
                    avatarBitmaps.get(i).recycle();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_name:
                nameInput.setText("");
                break;
            case R.id.get_name_button:
                Analytics.track("lgn_reg_lucky");
                Random random = new Random();
                // nextInt needs a non-empty list and returns an index from 0 to size-1.
                int index = random.nextInt(nameGenerator.names.size());
                String randomName = nameGenerator.names.get(index);
                nameInput.setText(randomName);
                // Places the cursor after the generated name.
                nameInput.setSelection(nameInput.getText().length());
                break;

            case R.id.male_radio:
                gender = 1;
                // Same three-part check as the name watcher; the radios can only enable the
                // button.
                if (nameInput.getText().toString().trim().length() > 0 && gender != -1 && age != 0) {
                    okButton.setEnabled(true);
                }
                maleRadio.setImageResource(R.drawable.male_icon);
                femaleRadio.setImageResource(R.drawable.female_normal);
                Analytics.track("stg_gender_male");
                break;
            case R.id.female_radio:
                gender = 0;
                if (nameInput.getText().toString().trim().length() > 0 && gender != -1 && age != 0) {
                    okButton.setEnabled(true);
                }
                femaleRadio.setImageResource(R.drawable.female_icon);
                maleRadio.setImageResource(R.drawable.male_normal);
                Analytics.track("stg_gender_female");
                break;

            case R.id.birthday_layout:
                arrowView.setImageResource(R.drawable.up_arrow);
                // Opens with the current age index preselected, which is 0 when none has been
                // chosen.
                agePicker.showAtIndex(age);
                break;
        }
    }

    /**
     * Recomputes the button state and the clear-name icon on every edit.
     */
    TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String nickname = nameInput.getText().toString().trim();
            // Unlike the other handlers, this check also disables the button, for example when the
            // name is cleared.
            if (nickname.length() > 0 && gender != -1 && age != 0) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }

            if (nickname.length() > 0) {
                deleteNameButton.setVisibility(View.VISIBLE);
            } else {
                deleteNameButton.setVisibility(View.GONE);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public final void onAccountResult(int operCode, boolean success, String extra) {
        // Only operCode 200 goes on to inspect success; any other code is reported as a network
        // error.
        if (operCode == 200) {
            if (success) {
                AccountManager.getInstance().updateUserInfo();
                finish();
            } else {
                // Three error codes in extra each get their own message, and 463 also logs the
                // account out. Any other failure code shows nothing.
                if ("461".equals(extra)) {
                    Toast.makeText(UserInfoActivity.this, getString(R.string.login_user_exit), Toast.LENGTH_SHORT).show();
                } else if ("462".equals(extra)) {
                    Toast.makeText(UserInfoActivity.this, getString(R.string.login_password_error), Toast.LENGTH_SHORT).show();
                } else if ("463".equals(extra)) {
                    Toast.makeText(UserInfoActivity.this, getString(R.string.login_invalid_session), Toast.LENGTH_SHORT).show();
                    AccountManager.getInstance().logout();
                }
            }
        } else {
            Toast.makeText(UserInfoActivity.this, getString(R.string.login_network_error), Toast.LENGTH_SHORT).show();
        }
        // Runs on every path, including after finish() on success, so the button always leaves the
        // loading state.
        setLoading(false);
        okButton.setEnabled(true);
    }

    private void setLoading(boolean loading) {
        if (loading) {
            okButton.setStatus(LoadingButton.ButtonStatus.LOADING);
        } else {
            okButton.setStatus(LoadingButton.ButtonStatus.NORMAL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // An image was picked and is passed on to the cropper.
            case clipRequestCode:
                // A cancelled pick leaves the gallery unchanged.
                if (resultCode == RESULT_OK) {
                    final String imageId = data.getStringExtra("id");
                    Intent clip = new Intent();
                    clip.setClass(UserInfoActivity.this, ClipImageActivity.class);
                    clip.putExtra("extra_shape_type", shapeType);
                    clip.putExtra("id", imageId);
                    startActivityForResult(clip, uploadRequestCode);
                }
                break;

            // The cropper returned the cropped image as a Uri.
            case uploadRequestCode:
                if (resultCode == RESULT_OK) {
                    Uri avatarUri = data.getData();
                    if (avatarUri != null) {
                        // The Uri is resolved to a file path, so the same file can be uploaded and
                        // later decoded for the gallery.
                        final String filePath = FileUtil.getFilePathFromUri(this.getApplicationContext(), avatarUri);
                        final AvatarUploadTask uploadTask = new AvatarUploadTask(new UploadCallback() {
                            @Override
                            public void onUploadResult(int status, int cause) {
                                // Status 2 shows the image and stores the avatar URL, status -1
                                // shows a toast, and other statuses are ignored. View work is
                                // posted with runOnUiThread because the upload runs from a
                                // background runnable.
                                if (status == 2) {
                                    Analytics.track("lgn_reg_custom_suc");
                                    final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                    AsyncExecutor.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((AvatarAdapter)avatarGallery.getAdapter()).setCenterBitmap(bitmap);
                                            ((AvatarAdapter)avatarGallery.getAdapter()).notifyDataSetChanged();
                                        }
                                    });
                                    // Read back from the account's user info after the upload;
                                    // this value unlocks confirm for the camera slot.
                                    avatarUrl = AccountManager.getInstance().getUserInfo().getAvatar();
                                } else if (status == -1) {
                                    Analytics.track("lgn_reg_custom_fail");
                                    AsyncExecutor.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(App.getInstance(), R.string.network_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        // The upload runs off the UI thread and is tagged with the current user
                        // id.
                        AsyncExecutor.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                uploadTask.upload(filePath, AccountManager.getInstance().getUserInfo().getUserId());
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Maps near-endless gallery positions onto avatar slots by modulo and picks the image shown
     * for each slot.
     */
    public final class AvatarAdapter extends BaseAdapter {
        private Context context;
        private Bitmap centerBitmap = null;

        public AvatarAdapter(Context context) {
            this.context = context;
        }

        /**
         * Takes effect only once notifyDataSetChanged redraws the gallery.
         */
        public final void setCenterBitmap(Bitmap bitmap) {
            centerBitmap = bitmap;
        }

        @Override
        public final int getCount() {
            // The near-endless count lets the gallery wrap in both directions.
            return Integer.MAX_VALUE;
        }

        @Override
        public final Object getItem(int i) {
            // Both the item and its id are simply the raw position.
            return i;
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int position, View conView, ViewGroup viewGroup) {
            // A fresh view is inflated on each call, and the recycled conView is not used.
            View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_head, null);
            CircleImageView headImageView = convertView.findViewById(R.id.user_head_iv);
            int i = position % AppConstants.AVATAR_DRAWABLES.length;
            // Order of choice: the uploaded bitmap with the camera marker for the camera slot,
            // then a cached bitmap for slots below 4 when exactly four were loaded, else the
            // built-in drawable.
            if (centerBitmap != null && i == cameraIndex){
                headImageView.setImageBitmap(centerBitmap);
                convertView.findViewById(R.id.mid_camera).setVisibility(View.VISIBLE);
            } else if (avatarBitmaps.size() == cameraIndex && i < cameraIndex) {
                Bitmap bitmap = avatarBitmaps.get(i);
                headImageView.setImageBitmap(bitmap);
            } else {
                headImageView.setImageResource(AppConstants.AVATAR_DRAWABLES[i]);
            }

            int borderWidth = AppUtil.dpToPx(UserInfoActivity.this, 3.0F);
            headImageView.setBorderWidth(borderWidth);
            // The item is square, with the gallery item width used for both sides.
            headImageView.setLayoutParams(new EcoGallery.LayoutParams(UserInfoActivity.this.getResources().getDimensionPixelSize(R.dimen.galley_item_width), UserInfoActivity.this.getResources().getDimensionPixelSize(R.dimen.galley_item_width)));
            return convertView;
        }
    }
}
