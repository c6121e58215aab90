/*
 * Checks the app lock through its screens: setting a PIN or a pattern, unlocking from the lock
 * screen and from an embedded lock fragment, locking when the app's screen stops, and asking for
 * an unlock when locked. PINs go in through the PIN field and its OK button, and patterns are
 * drawn as touch events on the gesture pad; each input is followed by 200 ms of main-looper time
 * so its results settle. The lock manager comes from the shared registry, so each test sets the
 * password or lock state it needs before it starts.
 */
package com.leo.privacyshare.manager;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.CounterHolder;
import com.leo.privacyshare.fragment.LockScreenFragment;
import com.leo.privacyshare.ui.activity.GestureAuthFinishCallback;
import com.leo.privacyshare.ui.activity.GestureController;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.ui.activity.LockSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    private final LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void enterPin(Activity activity, String pin) {
        ((EditText) activity.findViewById(R.id.et_pin)).setText(pin);
        activity.findViewById(R.id.btn_pin_ok).performClick();
        idle();
    }

    /**
     * Dot numbers run 0 to 8 in rows across a 3 by 3 grid centred in the pad; dot d sits at column
     * d % 3 and row d / 3. For example, a 900 by 1200 pad has 300-pixel cells and a 150-pixel top
     * margin, so dot 5 is touched at (750, 600).
     */
    private static void draw(Activity activity, int... dots) {
        View pad = activity.findViewById(R.id.gesture_view);
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        for (int i = 0; i < dots.length; i++) {
            float x = (pad.getWidth() - 3 * cell) / 2 + (dots[i] % 3 + 0.5f) * cell;
            float y = (pad.getHeight() - 3 * cell) / 2 + (dots[i] / 3 + 0.5f) * cell;
            // The first dot gets DOWN and each later dot MOVE, and an UP at the last dot ends the
            // pattern.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            if (i == dots.length - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    @Test
    public void settingScreenSetsPinThenPattern() {
        LockSettingActivity setting = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        // The screen opens on the PIN pad or the pattern pad depending on the lock already set, so
        // the switch is tapped only when the PIN pad is hidden.
        if (setting.findViewById(R.id.pin_layout).getVisibility() != View.VISIBLE) {
            setting.findViewById(R.id.switch_bottom_content).performClick();
            idle();
        }
        enterPin(setting, "2468");
        enterPin(setting, "2468");
        assertEquals(LockManager.TYPE_PASSWD, lockManager.getLockType());
        assertTrue(lockManager.verify("2468"));
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        // With a PIN set the screen resets it; switching to the pad sets a pattern instead.
        setting = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        setting.findViewById(R.id.switch_bottom_content).performClick();
        idle();
        // Two patterns that differ do not save anything, so the lock type stays a PIN; drawing 0,
        // 4, 8, 7 twice saves a pattern whose secret is the digit string "0487".
        draw(setting, 0, 1, 2, 5);
        draw(setting, 0, 1, 2, 4);
        assertEquals(LockManager.TYPE_PASSWD, lockManager.getLockType());
        draw(setting, 0, 4, 8, 7);
        draw(setting, 0, 4, 8, 7);
        assertEquals(LockManager.TYPE_GESTURE, lockManager.getLockType());
        assertTrue(lockManager.verify("0487"));
        assertFalse(lockManager.verify("2468"));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void lockScreenUnlocksOnlyWithTheRightPin() {
        lockManager.setPassword(LockManager.TYPE_PASSWD, "4321");
        lockManager.lock();
        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        enterPin(screen, "1111");
        assertFalse(screen.isFinishing());
        assertTrue(lockManager.isLocked());
        assertEquals(screen.getString(R.string.lock_wrong_pin), ((TextView) screen.findViewById(R.id.lock_tip)).getText().toString());
        enterPin(screen, "4321");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(lockManager.isLocked());
    }

    @Test
    public void embeddedLockPostsCounterHolderOnUnlock() {
        lockManager.setPassword(LockManager.TYPE_PASSWD, "5555");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The lock fragment is put straight over HomeActivity's content so its PIN field is the
        // one enterPin finds.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LockScreenFragment()).commitNow();
        final List<CounterHolder> events = new ArrayList<>();
        Subscription subscription = RxBus.getInstance().observe(CounterHolder.class).subscribe(new Action1<CounterHolder>() {
            @Override
            public void call(CounterHolder holder) {
                events.add(holder);
            }
        });
        enterPin(home, "5556");
        // A wrong PIN posts nothing; the right one posts exactly one CounterHolder, checked after
        // the subscription is dropped.
        assertTrue(events.isEmpty());
        enterPin(home, "5555");
        RxBus.unsubscribeAll(subscription);
        assertEquals(1, events.size());
    }

    @Test
    public void appLocksWhenItsLastScreenStopsUnlessSkipped() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        lockManager.setLocked(false);
        // The skip is used up by the first stop, so only the second stop locks the app.
        lockManager.skipNextLock();
        home.pause().stop();
        assertFalse(lockManager.isLocked());
        home.restart().resume().pause().stop();
        assertTrue(lockManager.isLocked());
    }

    @Test
    public void lockedAppAsksForUnlock() {
        lockManager.setPassword(LockManager.TYPE_GESTURE, "01258");
        lockManager.lock();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Request code 513 is passed on unchanged as the request code of the lock screen it
        // starts.
        lockManager.checkLock(home, 513);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LockScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(513, started.requestCode);

        // The gallery's check reports the lock screen's answer.
        final List<Boolean> answers = new ArrayList<>();
        GestureController.getInstance().verify(home, new GestureAuthFinishCallback() {
            @Override
            public void onFinish(int type, boolean suc) {
                answers.add(suc);
            }
        });
        started = shadowOf(home).getNextStartedActivityForResult();
        // Answering the lock screen with OK makes the verify callback run once with success set to
        // true.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0));

        lockManager.setLocked(false);
        lockManager.checkLock(home, 513);
        // Once the app is unlocked the same check starts no screen.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }
}
