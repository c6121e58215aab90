/*
 * Builds each dialog on a bare Activity, sets its texts and listener, shows it, and then clicks
 * views by id. Clicks go to the row or button containers, while the text checks read the inner
 * labels. Every listener is taps::add, so one list records each reported value in order. Each
 * test's final assertion therefore checks both the index a control reports and the order of the
 * taps. In the two-button dialogs, left reports 0 and right reports 1.
 */
package com.leo.privacyshare.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.DownloadDialog;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.widget.dialog.GenderDialog;
import com.leo.privacyshare.widget.dialog.InviteDialog;
import com.leo.privacyshare.widget.dialog.JoinDialog;
import com.leo.privacyshare.widget.dialog.ListDialog;
import com.leo.privacyshare.widget.dialog.MenuDialog;
import com.leo.privacyshare.widget.dialog.MessageDoneDialog;
import com.leo.privacyshare.widget.dialog.ProgressDialog;
import com.leo.privacyshare.widget.dialog.TipDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs show their texts, report the tapped button or row, and close as each one says.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Rebuilt before every test, giving each dialog a live Activity context to attach to.
     */
    private Activity host;
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private final List<Object> taps = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    @Test
    public void confirmDialogReportsButtonAndCloses() {
        // A new dialog is made on each pass because a tap closes it; the left pass reports 0 and
        // the right pass reports 1.
        for (int button : new int[]{R.id.rv_dialog_left_button, R.id.rv_dialog_right_button}) {
            ConfirmDialog d = new ConfirmDialog(host);
            d.setTitle("Delete?");
            d.setSubtitle("3 files");
            d.setRightButtonText("Yes");
            d.setListener(taps::add);
            d.show();
            assertEquals("Delete?", text(d, R.id.dlg_title));
            assertEquals("3 files", text(d, R.id.dlg_subtitle));
            assertEquals("Yes", text(d, R.id.dlg_right_btn));
            tap(d, button);
            assertFalse(d.isShowing());
        }
        assertEquals(Arrays.asList(0, 1), taps);
    }

    @Test
    public void tipDialogShowsLeftButtonWithTextAndBothClose() {
        for (int button : new int[]{R.id.rv_dialog_left_button, R.id.rv_dialog_right_button}) {
            TipDialog d = new TipDialog(host);
            d.setMainText("Move?");
            // The left button stays hidden until it is given text, and this is checked before
            // show.
            assertEquals(View.GONE, d.findViewById(R.id.rv_dialog_left_button).getVisibility());
            d.setLeftButtonText("No");
            d.setListener(taps::add);
            d.show();
            assertEquals(View.VISIBLE, d.findViewById(R.id.rv_dialog_left_button).getVisibility());
            assertEquals("Move?", text(d, R.id.dlg_main));
            tap(d, button);
            assertFalse(d.isShowing());
        }
        assertEquals(Arrays.asList(0, 1), taps);
    }

    @Test
    public void editDialogEnablesRightButtonOnlyForInput() {
        EditDialog d = new EditDialog(host);
        d.setListener(taps::add);
        d.show();
        EditText input = d.getInputBox();
        TextView right = (TextView) d.findViewById(R.id.dlg_right_btn);
        // The right button starts disabled while the input is empty, and whitespace-only text
        // disables it again.
        assertFalse(right.isEnabled());
        input.setText("Trips");
        assertTrue(right.isEnabled());
        input.setText("  ");
        assertFalse(right.isEnabled());
        // These taps hit the button containers, not the text view whose enabled state was checked,
        // so both report even though the input is blank.
        tap(d, R.id.rv_dialog_left_button);
        tap(d, R.id.rv_dialog_right_button);
        assertEquals(Arrays.asList(0, 1), taps);
        assertTrue("the caller closes it", d.isShowing());
    }

    @Test
    public void listAndMenuDialogsReportRowAndClose() {
        List<String> reasons = Arrays.asList("a", "b", "c", "d", "e", "f");
        ListDialog list = new ListDialog(host, reasons);
        list.setTitle("Report");
        list.setItemListener(taps::add);
        list.show();
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        // Asking the adapter for row 5 with no recycled view builds the sixth row fresh, which
        // shows that labels are bound by position.
        assertEquals("f", ((TextView) rows.getAdapter().getView(5, null, rows).findViewById(R.id.item_name)).getText());
        rows.performItemClick(null, 5, 0);
        assertFalse(list.isShowing());

        MenuDialog menu = new MenuDialog(host, new String[]{"Rename", "Delete"});
        // setItems replaces the two items given to the constructor, leaving one row.
        menu.setItems(new String[]{"Delete"});
        menu.setItemListener(taps::add);
        menu.show();
        rows = (ListView) menu.findViewById(R.id.listView1);
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        assertFalse(menu.isShowing());
        assertEquals(Arrays.asList(5, 0), taps);
    }

    @Test
    public void choiceDialogsReportTheirIndex() {
        GenderDialog gender = new GenderDialog(host);
        gender.setListener(taps::add);
        gender.show();
        // female_button reports 1 and male_button reports 0. The same dialog instance is shown
        // again after it closes.
        tap(gender, R.id.female_button);
        assertFalse(gender.isShowing());
        gender.show();
        tap(gender, R.id.male_button);

        JoinDialog join = new JoinDialog(host);
        join.setListener(taps::add);
        join.show();
        // join_button reports 1 and drop_button reports 0, and neither closes the dialog.
        tap(join, R.id.join_button);
        tap(join, R.id.drop_button);
        assertTrue(join.isShowing());

        DownloadDialog download = new DownloadDialog(host);
        download.setListener(taps::add);
        download.setRightButtonText("Stop");
        download.show();
        // Setting progress after show leaves the custom button text unchanged.
        download.setProgress(40);
        assertEquals("Stop", text(download, R.id.dlg_right_btn));
        tap(download, R.id.rv_dialog_right_button);
        assertFalse(download.isShowing());
        assertEquals(Arrays.asList(1, 0, 1, 0, 1), taps);

        download.setBackKeyDismissible(true);
        download.show();
        // Idling lets the show finish its posted work before any keys arrive.
        shadowOf(Looper.getMainLooper()).idle();
        // Both down and up are sent because a Dialog acts on Back only when the key is released
        // after a tracked press.
        download.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        download.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("Back closes it", download.isShowing());
    }

    @Test
    public void oneButtonDialogsRunTheirButton() {
        MessageDoneDialog done = new MessageDoneDialog(host);
        done.setTitle("Email sent");
        done.setSubtitle("Check your inbox");
        done.show();
        assertEquals("Check your inbox", text(done, R.id.dlg_subtitle));
        tap(done, R.id.rv_blue);
        assertFalse(done.isShowing());

        final ProgressDialog progress = new ProgressDialog(host);
        progress.setOnCancelListener(dialog -> taps.add("cancelled"));
        progress.setSubtitle("Hiding...");
        progress.show();
        // The bottom button cancels the dialog. Dialog delivers cancel through a posted message,
        // so the looper must be idled before the listener runs and the dialog reads as closed.
        tap(progress, R.id.dlg_bottom_btn);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        InviteDialog invite = new InviteDialog(host);
        invite.setTitle("Like it?");
        // The first listener serves the left button and the second serves the right, as the final
        // order shows.
        invite.setButtonListeners(v -> taps.add("later"), v -> taps.add("rate"));
        invite.show();
        assertEquals("Like it?", text(invite, R.id.title));
        tap(invite, R.id.dlg_left_btn);
        tap(invite, R.id.dlg_right_btn);
        // The close control dismisses without adding anything to taps.
        tap(invite, R.id.closed);
        assertFalse(invite.isShowing());
        assertEquals(Arrays.asList("cancelled", "later", "rate"), taps);
    }
}
