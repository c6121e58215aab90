/*
 * Drives the account screens (sign-up, login, password reset, social sign-in and the first
 * profile) under Robolectric and checks two things after each flow: what the screen did (finished,
 * started an activity, showed a toast or dialog) and what the shared AccountManager singleton now
 * holds. The static helpers build fixtures for the tests: a fake media provider holding one real
 * photo, unique e-mail addresses, and waitFor, which keeps running the main looper until an
 * asynchronous callback lands. Because every screen and every test uses the same AccountManager,
 * each test logs out or signs up first so it does not inherit an earlier session.
 */
package com.leo.privacyshare.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.account.protocol.UserInfo;
import com.leo.privacyshare.imageCrop.ClipImageActivity;
import com.leo.privacyshare.utils.BirthdayUtil;
import com.leo.privacyshare.widget.GalleryFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up, login, password reset, social sign-in and the first profile, through their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * This is the same instance the screens use. A session opened or closed through it is seen by
     * every activity built afterwards, and by the next test.
     */
    private final AccountManager accounts = AccountManager.getInstance();

    /** The phone's photos for the tests: rows of (_id, _data, mime_type). */
    public static class Photos extends ContentProvider {
        /**
         * The list is static, so every provider instance Robolectric creates reads the same rows;
         * addPhoto clears it so that only one photo is listed at a time.
         */
        public static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns follow the caller's projection exactly: _ID is taken from
            // row[0], DATA from row[1], and any other requested column gets "image/png", so the
            // stored rows need no mime entry.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                // A URI ending in "media" lists every row; otherwise the last segment must equal
                // the row's id as text. For example, .../media/77 matches the row holding 77L,
                // because String.valueOf(77L) is "77".
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(row[0]))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? row[0]
                                : projection[i].equals(MediaStore.MediaColumns.DATA) ? row[1] : "image/png";
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        /**
         * The remaining provider methods are inert; the tests only ever query.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** One photo in the phone's Camera album; its MediaStore id. */
    public static long addPhoto() throws Exception {
        // nanoTime in the file name means each call writes a new file instead of overwriting the
        // previous photo.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p" + System.nanoTime() + ".png");
        file.getParentFile().mkdirs();
        // A real 300x200 PNG is written, so the crop screen later has pixels it can decode and
        // save.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        Photos.ROWS.clear();
        Photos.ROWS.add(new Object[]{77L, file.getPath()});
        // Registering under MediaStore's authority sends the app's media queries to Photos instead
        // of the platform store.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        // The returned id is the fixed one put into the row above, so callers pass it back as the
        // picked photo's id.
        return 77L;
    }

    public static String email(String who) {
        // The nanoTime suffix keeps addresses unique across tests and runs, so a sign-up never
        // hits an account made earlier.
        return who + System.nanoTime() + "@example.com";
    }

    /**
     * Each round drains the main looper so posted callbacks run, then sleeps 5 ms so background
     * work can advance. The wait fails after 30 seconds instead of hanging.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last drain runs whatever the satisfying callback posted, so the UI changes it
        // triggers are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens an account through AccountManager and waits until it is signed in. */
    public static void signUp(String email, String password) {
        // The list is a holder the callback lambda can fill; while it is empty, signup has not
        // answered yet.
        final List<Boolean> done = new ArrayList<>();
        AccountManager.getInstance().signup(email, password, (status, ok, code) -> done.add(ok));
        waitFor(() -> !done.isEmpty());
        assertTrue(done.get(0));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(int res) {
        return App.getInstance().getString(res);
    }

    /**
     * The newest view added to the activity's window manager is taken to be the popup just opened,
     * e.g. the birthday picker.
     */
    public static View popup(Activity activity) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return views.get(views.size() - 1);
    }

    /**
     * Fills both fields and presses OK. It returns once the screen finishes (success) or OK is
     * enabled again, which the tests take as the end of a refused request.
     */
    private static void submit(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.acount_name)).setText(email);
        EditText passwordField = (EditText) screen.findViewById(R.id.acount_password);
        passwordField.setText(password);
        passwordField.requestFocus();
        View ok = screen.findViewById(R.id.ok_button);
        ok.performClick();
        waitFor(() -> screen.isFinishing() || ok.isEnabled());
    }

    @Test
    public void signUpOpensTheAccountThenAsksForTheFirstProfile() {
        // Logging out first lets the guide screen open in its signed-out state whatever an earlier
        // test left.
        accounts.logout();
        LoginSignupGuidActivity guide = Robolectric.buildActivity(LoginSignupGuidActivity.class).setup().get();
        // The guide fills its flipper asynchronously; clicking before it has children would test a
        // half-built screen.
        waitFor(() -> guide.flipper.getChildCount() > 0);
        guide.findViewById(R.id.sign_up_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(SignupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10002, started.requestCode);
        // The guide passes an empty "bg" extra, and the sign-up screen is built from this very
        // intent.
        assertEquals("", started.intent.getStringExtra("bg"));

        String email = email("new");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, started.intent).setup().get();
        submit(signup, email, "secret");
        assertTrue(signup.isFinishing());
        assertTrue(accounts.isLoggedIn());
        // An e-mail sign-up records login type 0; the social test expects 1 for Facebook and 2 for
        // Twitter.
        assertEquals(0, AppSettings.getInstance().getLoginType());
        assertEquals(UserInfoActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        // Even a cancelled result from sign-up makes the guide finish.
        shadowOf(guide).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(guide.isFinishing());

        accounts.logout();
        // With the address already registered, a second sign-up is refused: the screen stays open,
        // no session is made, and the toast says the address is taken.
        SignupActivity again = Robolectric.buildActivity(SignupActivity.class, started.intent).setup().get();
        submit(again, email, "other");
        assertFalse(again.isFinishing());
        assertFalse(accounts.isLoggedIn());
        assertEquals(text(R.string.signup_email_taken), toast());
    }

    @Test
    public void loginRefusesBadInputThenANewUserSavesAFirstProfile() {
        String email = email("login");
        signUp(email, "secret");
        accounts.logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("bg", "")).setup().get();
        // The three failing cases each give their own toast: a malformed address, an unknown
        // address and a wrong password. None of them leaves a session behind.
        submit(login, "not an email", "secret");
        assertEquals(text(R.string.email_error), toast());
        submit(login, email("nobody"), "secret");
        assertEquals(text(R.string.login_user_exit), toast());
        submit(login, email, "guess");
        assertEquals(text(R.string.login_password_error), toast());
        assertFalse(accounts.isLoggedIn());
        submit(login, email, "secret");
        assertTrue(login.isFinishing());
        assertTrue(accounts.isLoggedIn());
        Intent profile = shadowOf(login).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());

        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
        // This button fills in a generated nickname, which must later be saved unchanged.
        info.findViewById(R.id.get_name_button).performClick();
        String name = ((TextView) info.findViewById(R.id.your_name)).getText().toString();
        assertFalse(name.isEmpty());
        info.findViewById(R.id.female_radio).performClick();
        // With a name and gender set, OK stays disabled until a birthday is picked.
        assertFalse(info.findViewById(R.id.ok_button).isEnabled());
        info.findViewById(R.id.birthday_layout).performClick();
        // The thr_age choice in the popup is later read back as age index 3.
        popup(info).findViewById(R.id.thr_age).performClick();
        info.findViewById(R.id.ok_button).performClick();
        waitFor(info::isFinishing);
        UserInfo user = accounts.getUserInfo();
        assertEquals(name, user.getNickName());
        assertEquals(0, user.getGender());
        assertEquals(3, BirthdayUtil.getAgeIndex(user.getBirthday()));
        // With no photo picked, the saved avatar is the string "95" and gender 0 matches the
        // female radio.
        assertEquals("95", user.getAvatar());
    }

    @Test
    public void firstProfileTakesACroppedPhotoAsItsAvatar() throws Exception {
        long photo = addPhoto();
        signUp(email("photo"), "pw");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        GalleryFlow gallery = (GalleryFlow) info.findViewById(R.id.avatar_list);
        // The camera entry is taken to sit two places after the gallery's current selection;
        // clicking it starts a chooser intent that must resolve to the photo-folder activity.
        int camera = gallery.getSelectedItemPosition() + 2;
        gallery.setSelection(camera);
        gallery.performItemClick(null, camera, camera);
        ShadowActivity.IntentForResult choose = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.leo.imageCrop.activity.CHOOSE", choose.intent.getAction());
        assertEquals("com.leo.privacyshare.Settings.ChoosePhotoIconFolderActivity",
                info.getPackageManager().resolveActivity(choose.intent, 0).activityInfo.name);

        // The picked photo comes back as its MediaStore id in text form. The profile screen then
        // opens ClipImageActivity with shape type 1.
        shadowOf(info).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra("id", String.valueOf(photo)));
        Intent clip = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(ClipImageActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(1, clip.getIntExtra("extra_shape_type", 0));
        ClipImageActivity crop = Robolectric.buildActivity(ClipImageActivity.class, clip).setup().get();
        // Confirming the crop returns RESULT_OK and a file URI whose file holds data.
        crop.findViewById(R.id.tv_option_text).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Uri cropped = shadowOf(crop).getResultIntent().getData();
        assertTrue(new File(cropped.getPath()).length() > 0);

        shadowOf(info).receiveResult(clip, Activity.RESULT_OK, new Intent().setData(cropped));
        // Saving the cropped picture is asynchronous; the avatar becomes a file: URI once it is
        // stored.
        waitFor(() -> accounts.getUserInfo().getAvatar().startsWith("file:"));
        ((TextView) info.findViewById(R.id.your_name)).setText(" ");
        info.findViewById(R.id.male_radio).performClick();
        info.findViewById(R.id.birthday_layout).performClick();
        popup(info).findViewById(R.id.four_age).performClick();
        assertFalse("a blank name keeps OK off", info.findViewById(R.id.ok_button).isEnabled());
        ((TextView) info.findViewById(R.id.your_name)).setText("  ");
        info.findViewById(R.id.female_radio).performClick();
        assertFalse("a blank name keeps OK off", info.findViewById(R.id.ok_button).isEnabled());
        ((TextView) info.findViewById(R.id.your_name)).setText("Pic");
        info.findViewById(R.id.male_radio).performClick();
        info.findViewById(R.id.birthday_layout).performClick();
        popup(info).findViewById(R.id.four_age).performClick();
        info.findViewById(R.id.ok_button).performClick();
        waitFor(info::isFinishing);
        assertEquals("Pic", accounts.getUserInfo().getNickName());
        assertTrue(accounts.getUserInfo().getAvatar().startsWith("file:"));
    }

    @Test
    public void passwordResetGoesThroughTheServerAndShowsTheDoneDialog() {
        String email = email("reset");
        signUp(email, "pw");
        accounts.logout();
        ForgetPswdActivity screen = Robolectric.buildActivity(ForgetPswdActivity.class).setup().get();
        EditText field = (EditText) screen.findViewById(R.id.account_email_et);
        // An address with no account gives a check_email dialog; dismissing it leaves the screen
        // open for another try.
        field.setText(email("unknown"));
        screen.findViewById(R.id.get_pswd_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.check_email), ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        dialog.findViewById(R.id.rv_blue).performClick();
        assertFalse(screen.isFinishing());

        field.setText(email);
        screen.findViewById(R.id.get_pswd_btn).performClick();
        // The wait is for a new dialog instance, since the old one is still the latest until the
        // server answers.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.email_sended), ((TextView) sent.findViewById(R.id.dlg_subtitle)).getText().toString());
        sent.findViewById(R.id.rv_blue).performClick();
        assertTrue(screen.isFinishing());

        // Pressing Back while the request is in flight means no dialog may appear when it ends.
        // The test waits for the request to finish and then expects the latest dialog to still be
        // the earlier one.
        ForgetPswdActivity left = Robolectric.buildActivity(ForgetPswdActivity.class).setup().get();
        ((EditText) left.findViewById(R.id.account_email_et)).setText(email);
        left.findViewById(R.id.get_pswd_btn).performClick();
        left.onBackPressed();
        waitFor(() -> !accounts.isRequesting());
        assertEquals("no dialog over a screen left with Back", sent, ShadowDialog.getLatestDialog());
    }

    @Test
    public void facebookAndTwitterSignInEndLoggedIn() {
        accounts.logout();
        // A fixed ANDROID_ID is written into Secure settings before the social sign-ins run.
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1c0ffee");
        LoginSignupGuidActivity guide = Robolectric.buildActivity(LoginSignupGuidActivity.class).setup().get();
        guide.findViewById(R.id.facebook_login_iv).performClick();
        waitFor(guide::isFinishing);
        assertTrue(accounts.isLoggedIn());
        assertEquals(1, AppSettings.getInstance().getLoginType());
        assertFalse(accounts.getUserInfo().getNickName().isEmpty());
        String facebookUser = accounts.getUserId();

        accounts.logout();
        LoginSignupGuidActivity again = Robolectric.buildActivity(LoginSignupGuidActivity.class).setup().get();
        again.findViewById(R.id.twitter_login_iv).performClick();
        waitFor(again::isFinishing);
        assertTrue(accounts.isLoggedIn());
        assertEquals(2, AppSettings.getInstance().getLoginType());
        // Both sign-ins run on the same device id, yet Twitter must produce a different user than
        // Facebook.
        assertNotEquals(facebookUser, accounts.getUserId());
    }
}
