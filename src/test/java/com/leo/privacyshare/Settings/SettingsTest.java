/*
 * Drives SettingsActivity and the screens it opens under Robolectric, using the AccountsTest
 * helpers to sign up, wait, read toasts and find popups. Each step that leaves the settings screen
 * is checked by the next started intent and its request code. It is then answered by passing a
 * result back with receiveResult, the way the real screens return. Account state lives in the
 * AccountManager singleton and preferences last for the whole JVM, so tests either sign up with a
 * fresh address or reset what they depend on.
 */
package com.leo.privacyshare.Settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.AccountsTest;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.imageCrop.ClipImageActivity;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.utils.PrefsUtil;
import com.leo.privacyshare.ui.activity.HelpActivity;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.ui.activity.LockSettingActivity;
import com.leo.privacyshare.ui.activity.TipActivity;
import com.leo.privacyshare.utils.BirthdayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static com.leo.privacyshare.account.AccountsTest.addPhoto;
import static com.leo.privacyshare.account.AccountsTest.email;
import static com.leo.privacyshare.account.AccountsTest.popup;
import static com.leo.privacyshare.account.AccountsTest.signUp;
import static com.leo.privacyshare.account.AccountsTest.text;
import static com.leo.privacyshare.account.AccountsTest.toast;
import static com.leo.privacyshare.account.AccountsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's jobs, started as the vault tab starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The account singleton that every screen here reads; state left by one test is seen by the
     * next.
     */
    private final AccountManager accounts = AccountManager.getInstance();

    private static SettingsActivity open() {
        // setup runs create, start, post-create, resume and visible, so the returned screen has
        // already read the account state.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static ShadowActivity.IntentForResult next(Activity activity, Class<?> screen, int requestCode) {
        // Each call takes the oldest recorded start-for-result, so the calls must follow the order
        // in which the screen started activities.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void logsOutAndLogsInAgain() {
        String email = email("settings");
        signUp(email, "pw");
        SettingsActivity settings = open();
        // A signed-up account shows the logged-in block.
        assertEquals(View.VISIBLE, settings.loginLayout.getVisibility());
        // tv_option_text is the title bar's option text, which logs out on this screen.
        settings.findViewById(R.id.tv_option_text).performClick();
        assertFalse(accounts.isLoggedIn());
        assertEquals(View.VISIBLE, settings.unloginLayout.getVisibility());
        assertEquals(View.GONE, settings.loginLayout.getVisibility());

        settings.findViewById(R.id.login_button).performClick();
        // 10001 is the request code the settings screen must use for the login flow.
        ShadowActivity.IntentForResult login = next(settings, LoginSignupGuidActivity.class, 10001);
        signUp(email("again"), "pw");
        // Passing RESULT_OK back after a new sign-up makes the screen re-read the account and show
        // the logged-in block again.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, settings.loginLayout.getVisibility());
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheOldPassword() {
        String email = email("password");
        signUp(email, "old");
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        EditText old = (EditText) screen.findViewById(R.id.old_password);
        EditText fresh = (EditText) screen.findViewById(R.id.new_password);
        EditText retype = (EditText) screen.findViewById(R.id.retype_password);
        View reset = screen.findViewById(R.id.btn_reset);
        // The reset button starts disabled while the fields are empty.
        assertFalse(reset.isEnabled());
        old.setText("wrong");
        fresh.setText("new1");
        retype.setText("new2");
        // The new and retyped passwords differ, so the screen rejects them on the spot with
        // password_diff and clears the new field before the old password is ever checked.
        reset.performClick();
        assertEquals(text(R.string.password_diff), toast());
        assertEquals("", fresh.getText().toString());

        fresh.setText("new");
        retype.setText("new");
        reset.performClick();
        // With matching new passwords, the wrong old password is found only by the account
        // request, so the toast arrives later.
        waitFor(() -> text(R.string.old_password_error).equals(toast()));
        old.setText("old");
        reset.performClick();
        // The correct old password succeeds and the screen finishes itself.
        waitFor(screen::isFinishing);
        assertEquals(text(R.string.change_password_success), toast());

        accounts.logout();
        // Signing in with the new password after logging out shows the change reached the account.
        signIn(email, "new");
        assertTrue(accounts.isLoggedIn());
    }

    private void signIn(String email, String password) {
        // An array slot lets the lambda set a flag, because captured locals must be effectively
        // final.
        final boolean[] done = {false};
        // login reports through the callback; its three arguments are ignored and only completion
        // is awaited.
        accounts.login(email, password, (status, ok, code) -> done[0] = true);
        waitFor(() -> done[0]);
    }

    @Test
    public void changesNameGenderAndAge() {
        signUp(email("profile"), "pw");
        // This screen goes through its whole lifecycle before any change is made; the last
        // assertion checks that it never shows the new name.
        SettingsActivity left = Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy().get();
        SettingsActivity settings = open();
        settings.findViewById(R.id.name_content).performClick();
        // The typed name has spaces around it on purpose: the saved and shown name must be the
        // trimmed Ann.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.input_box)).setText("  Ann ");
        nameDialog.findViewById(R.id.rv_dialog_right_button).performClick();
        // Saving is asynchronous, so the test waits on the screen's name field.
        waitFor(() -> "Ann".equals(settings.nameText.getText().toString()));
        assertEquals("Ann", accounts.getUserInfo().getNickName());

        settings.findViewById(R.id.gender_content).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.male_button).performClick();
        // The test waits until no request is running, so the birthday request does not overlap the
        // gender one.
        waitFor(() -> accounts.getUserInfo().getGender() == 1 && !accounts.isRequesting());

        settings.findViewById(R.id.birthday_content).performClick();
        // The age choice is in a popup window, not a dialog, so it is found through
        // popup(settings).
        popup(settings).findViewById(R.id.four_age).performClick();
        waitFor(() -> !accounts.isRequesting());
        assertEquals(text(R.string.age_four), settings.birthdayText.getText().toString());
        // The stored birthday must map back to age index 4, the same bracket as the four_age
        // button.
        assertEquals(4, BirthdayUtil.getAgeIndex(accounts.getUserInfo().getBirthday()));
        // These checks show that each later update kept the fields set before it.
        assertEquals("Ann", accounts.getUserInfo().getNickName());
        assertEquals(1, accounts.getUserInfo().getGender());
        assertEquals("a closed settings screen hears no updates", "", left.nameText.getText().toString());
    }

    @Test
    public void aChosenCountryIsSavedAndShown() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.change_country_content).performClick();
        // 103 is the request code for the country picker, and the picker is then built from the
        // very intent settings sent.
        ShadowActivity.IntentForResult started = next(settings, ChooseCountry.class, 103);
        ChooseCountry countries = Robolectric.buildActivity(ChooseCountry.class, started.intent).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.country_lvcountry);
        int germany = 0;
        // Germany is found by a linear search of the adapter, since its index depends on the
        // adapter's order.
        while (!"Germany".equals(((CountryItem) list.getAdapter().getItem(germany)).getName())) {
            germany++;
        }
        // Each item carries a sort letter, here the first letter of its name.
        assertEquals("G", ((CountryItem) list.getAdapter().getItem(germany)).getSortLetters());
        // The click passes a real row view from the adapter, so the item listener gets the same
        // arguments as a tap.
        list.performItemClick(list.getAdapter().getView(germany, null, list), germany, germany);
        assertTrue(countries.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(countries).getResultCode());
        assertEquals("DE", shadowOf(countries).getResultIntent().getStringExtra("code"));
        // The picker stores the code in AppSettings itself, before settings receives any result.
        assertEquals("DE", AppSettings.getInstance().getCountryCode());

        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        // The label updates from the result, and a newly opened screen shows the same name read
        // from the stored setting.
        assertEquals("Germany", ((TextView) settings.findViewById(R.id.tv_country)).getText().toString());
        assertEquals("Germany", ((TextView) open().findViewById(R.id.tv_country)).getText().toString());
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        // addPhoto returns the photo's id, and that id travels through every step below as the id
        // extra.
        long photo = addPhoto();
        signUp(email("avatar"), "pw");
        SettingsActivity settings = open();
        settings.findViewById(R.id.user_icon).performClick();
        // 101 is the request code that starts the album list.
        ShadowActivity.IntentForResult pick = next(settings, ChoosePhotoIconFolderActivity.class, 101);

        ChoosePhotoIconFolderActivity albums = Robolectric.buildActivity(ChoosePhotoIconFolderActivity.class, pick.intent).setup().get();
        ListView list = (ListView) albums.findViewById(R.id.folder_list);
        // Albums load in the background; a single entry is expected, labelled with the album name
        // and its photo count.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Camera (1)", list.getAdapter().getItem(0));
        // Choosing the album starts the photo grid for result, and the intent it sent is used to
        // build that screen.
        list.performItemClick(null, 0, 0);
        Intent album = shadowOf(albums).getNextStartedActivityForResult().intent;
        ChoosePhotoIconActivity photos = Robolectric.buildActivity(ChoosePhotoIconActivity.class, album).setup().get();
        // onItemClick(0) is the ItemClickListener callback for the first photo; the grid answers
        // with that photo's id.
        photos.onItemClick(0);
        assertEquals(String.valueOf(photo), shadowOf(photos).getResultIntent().getStringExtra("id"));
        // The grid's result goes to the album list, which returns it as its own RESULT_OK result.
        shadowOf(albums).receiveResult(album, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());

        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
        // Settings then starts the cropper with request code 102, carrying the chosen id.
        ShadowActivity.IntentForResult clip = next(settings, ClipImageActivity.class, 102);
        assertEquals(String.valueOf(photo), clip.intent.getStringExtra("id"));
        ClipImageActivity crop = Robolectric.buildActivity(ClipImageActivity.class, clip.intent).setup().get();
        // The cropper's title-bar option text confirms the crop.
        crop.findViewById(R.id.tv_option_text).performClick();
        shadowOf(settings).receiveResult(clip.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // The upload is asynchronous; afterwards the avatar points at a local file URI and the
        // retry marker is hidden.
        waitFor(() -> accounts.getUserInfo().getAvatar().startsWith("file:"));
        assertEquals(View.GONE, settings.findViewById(R.id.user_icon_retry).getVisibility());
    }

    /** The phone's photos, answered once the gate opens. */
    public static class SlowPhotos extends AccountsTest.Photos {
        /**
         * Robolectric creates the provider from its class, so the test reaches it through static
         * fields. Each query blocks on this latch until the test opens it.
         */
        static CountDownLatch gate;
        /**
         * The thread that ran the query; it is volatile because the test thread polls it.
         */
        static volatile Thread worker;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            worker = Thread.currentThread();
            try {
                gate.await();
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of answering with no data.
                throw new AssertionError(e);
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    @Test
    public void leavingTheWholeGalleryWhileItLoadsIsQuiet() throws Exception {
        addPhoto();
        SlowPhotos.gate = new CountDownLatch(1);
        SlowPhotos.worker = null;
        // Queries to the media store authority now go through SlowPhotos and its gate.
        Robolectric.setupContentProvider(SlowPhotos.class, MediaStore.AUTHORITY);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions left uncaught on any thread are collected here, since a crash on a background
        // thread would not otherwise fail this test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<ChoosePhotoIconActivity> photos = Robolectric.buildActivity(ChoosePhotoIconActivity.class,
                    new Intent().putExtra("pos", 0)).setup();
            // Waits until the query is running and blocked on the gate.
            waitFor(() -> SlowPhotos.worker != null);
            // The screen is destroyed while its query waits; the gate then opens, so the load
            // finishes after its screen is gone.
            photos.pause().stop().destroy();
            SlowPhotos.gate.countDown();
            // Back in the pool, or ended by an exception.
            waitFor(() -> SlowPhotos.worker.getState() == Thread.State.TIMED_WAITING
                    || SlowPhotos.worker.getState() == Thread.State.TERMINATED);
        } finally {
            // The earlier handler is restored even if a wait fails, so later tests keep normal
            // crash reporting.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Passing means the late result caused no uncaught exception on any thread.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void faqOpensTheHelpPage() {
        SettingsActivity settings = open();
        // about_content is the entry that opens the help screen.
        settings.findViewById(R.id.about_content).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The help page loads faq.html from the app's assets and sets its title from setting_help.
        assertEquals("file:///android_asset/faq.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(text(R.string.setting_help), ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void updateCheckFindsNoNewerVersion() {
        open().findViewById(R.id.update_content).performClick();
        // The toast is read without waiting, so the update check must answer at once on the main
        // thread.
        assertEquals("You have the latest version", toast());
    }

    @Test
    public void screenLockEntryAsksForTheCurrentLockFirst() {
        // mgr_lock is the registry key of the lock manager.
        LockManager lock = (LockManager) ManagerRegistry.getManager("mgr_lock");
        // The preferences outlive a test in this JVM: start with no lock set.
        PrefsUtil.remove("lock.secret");
        SettingsActivity settings = open();
        settings.findViewById(R.id.password_content).performClick();
        // With no lock set, the entry goes straight to the lock setup screen with request code
        // 104.
        next(settings, LockSettingActivity.class, 104);

        // Once a password lock is set, a newly opened screen titles the entry with
        // change_screen_lock.
        lock.setPassword(LockManager.TYPE_PASSWD, "1357");
        SettingsActivity locked = open();
        assertEquals(text(R.string.change_screen_lock), ((TextView) locked.findViewById(R.id.tv_title_password)).getText().toString());
        locked.findViewById(R.id.password_content).performClick();
        // The current lock is checked first, on LockScreenActivity with request code 516, and only
        // its RESULT_OK leads on to setup.
        ShadowActivity.IntentForResult check = next(locked, LockScreenActivity.class, 516);
        shadowOf(locked).receiveResult(check.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult change = next(locked, LockSettingActivity.class, 104);
        // On Android, an activity started for result with FLAG_ACTIVITY_NEW_TASK gets a cancelled
        // result at once, so the flag must be absent.
        assertEquals("its result waits for the new lock", 0, change.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void deviceProtectSwitchFollowsTheAdminState() {
        Intent add = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ResolveInfo admin = new ResolveInfo();
        admin.activityInfo = new ActivityInfo();
        admin.activityInfo.packageName = "com.android.settings";
        admin.activityInfo.name = "com.android.settings.DeviceAdminAdd";
        SettingsActivity settings = open();
        // Registering a handler lets the add-device-admin intent resolve on the shadow package
        // manager.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(add, admin);
        View protect = settings.findViewById(R.id.iv_switch_device_protect);
        // The switch follows the admin state, so it starts off.
        assertFalse(protect.isSelected());
        protect.performClick();
        // A tip screen is started before the admin request, so it must be taken first.
        assertEquals(TipActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(105, request.requestCode);
        DevicePolicyManager dpm = (DevicePolicyManager) settings.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin receiver is read back from the request extra and marked active, as the system
        // would do once the user agreed.
        ComponentName receiver = request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        shadowOf(dpm).setActiveAdmin(receiver);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The returned result makes the screen re-read the admin state and select the switch.
        assertTrue(protect.isSelected());

        protect.performClick();
        // Turning protection off goes through a dialog; its left button confirms, and the switch
        // then clears.
        ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_left_button).performClick();
        assertFalse(protect.isSelected());
    }
}
