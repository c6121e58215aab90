/*
 * Robolectric tests of MessageActivity chats between accounts that take turns being signed in on
 * one AccountManager. signIn creates a fresh account and records its email under its id, so
 * signInAgain can switch back later. Each action is followed by idling the main looper so posted
 * callbacks run before views are read. texts() flattens every TextView under the message list, and
 * contains() on it matches one view's whole text, not a substring.
 */
package com.leo.privacyshare.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.session.ChatSessionManager;
import com.leo.privacyshare.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chats between two members (both signed in on this device in turn), the one-device session and
 * the notification of a new message.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final AccountManager accounts = AccountManager.getInstance();
    /**
     * Maps user id to email, because tests keep only the ids that signIn returns.
     */
    private final Map<String, String> emails = new HashMap<>();

    @Test
    public void textMessagesReachTheOtherMember() {
        String other = signIn("b");
        // Signing in "a" last leaves it as the current account, so "a" is the one who types.
        String me = signIn("a");
        MessageActivity chat = open(chatWith(other)).get();
        type(chat, "hello from a");
        assertTrue(texts(chat).contains("hello from a"));

        signInAgain(other);
        MessageActivity otherChat = open(chatWith(me)).get();
        assertTrue(texts(otherChat).contains("hello from a"));
        type(otherChat, "hi a");
        assertTrue(texts(otherChat).contains("hi a"));
    }

    @Test
    public void theOwnerSeesTheRequestForTheCode() {
        String owner = signIn("owner");
        String asker = signIn("asker");
        Intent ask = chatWith(owner).putExtra("extra_is_askcode", true)
                .putExtra("extra_base_id", "b1").putExtra("extra_base_name", "Trips");
        // Opening the chat with these extras is enough to produce this line; nothing is typed.
        assertTrue(texts(open(ask).get()).contains("You asked the other for the code of the base Trips"));

        signInAgain(owner);
        // This text begins with a space and must equal one whole view's text.
        assertTrue(texts(open(chatWith(asker)).get()).contains(" asks you for the code of the base Trips"));
    }

    @Test
    public void aFileIsReportedToTheOwnerThroughTheChat() {
        String owner = signIn("owner");
        String reporter = signIn("reporter");
        // Only opening the chat with the report extras posts the report; nothing is sent by hand.
        open(chatWith(owner).putExtra("extra_from", 3).putExtra("extra_is_report", true)
                .putExtra("extra_is_file_id", "f1").putExtra("extra_base_id", "b1").putExtra("extra_base_name", "Trips"));

        signInAgain(owner);
        assertTrue(texts(open(chatWith(reporter)).get()).contains("I reported this file\nTrips"));
    }

    @Test
    public void anEmptyChatShowsTheOfficialMessages() {
        signIn("lonely");
        // An id with a nanoTime suffix has no history. Indices 1 and 3 count TextViews in tree
        // order, so they depend on the row layouts.
        List<String> texts = texts(open(chatWith("nobody" + System.nanoTime())).get());
        assertTrue(texts.get(1).startsWith("Welcome to the chat\n"));
        assertTrue(texts.get(3).startsWith("Private bases\n"));
    }

    @Test
    public void aMessageThatCouldNotGoOutIsSentAgain() {
        String other = signIn("b");
        signIn("a");
        MessageActivity chat = open(chatWith(other)).get();
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network is saved so it can be restored later. Setting it to null makes the
        // send fail and shows the retry icon.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(chat, "later");
        View resend = chat.findViewById(R.id.send_fail_iv);
        assertEquals(View.VISIBLE, resend.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(network);
        resend.performClick();
        idle();
        assertEquals(View.GONE, chat.findViewById(R.id.send_fail_iv).getVisibility());
        assertTrue(texts(open(chatWith(other)).get()).contains("later"));
    }

    @Test
    public void aSecondLoginElsewhereEndsThisSession() {
        String me = signIn("twice");
        accounts.load(); // as when the app starts signed in
        Map<String, Object> elsewhere = new HashMap<>();
        elsewhere.put("uid", me);
        elsewhere.put("session", "another-device");
        // This writes a record for the same uid with a different session value, as a login on
        // another device would.
        FirebaseDatabase.getInstance().getReference().child(ChatConstants.CHAT_REF_PATH).child(me).setValue(elsewhere);
        // Idling lets the database change reach the listener, which then signs this session out
        // and shows the toast.
        idle();
        assertFalse(accounts.isLoggedIn());
        assertEquals(App.getInstance().getString(R.string.account_login_repeat), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewMessageNotifiesAndOpensTheChatOverTheBasesTab() {
        String other = signIn("b");
        String me = signIn("a");
        ActivityController<MessageActivity> sent = open(chatWith(other));
        type(sent.get(), "are you there");
        // The sender's chat is taken down before switching to the other account.
        sent.pause().stop().destroy();

        signInAgain(other);
        idle();
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the chat id parsed as an int. parseInt throws if generateChatId
        // returns a non-numeric string.
        int id = Integer.parseInt(ChatSessionManager.generateChatId(me, other));
        Notification notification = shadowOf(nm).getNotification(id);
        // The tap starts two intents, the home screen first and then the chat.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // choose_tab 2 selects TAB_MYBASE, which is checked below.
        assertEquals(2, intents[0].getIntExtra("choose_tab", 0));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intents[0]).setup().get();
        assertEquals(HomeActivity.TAB_MYBASE, home.getCurrentTab());
        // The app's first screen to start clears the notifications it keeps.
        assertNull(shadowOf(nm).getNotification(id));
        assertEquals(4, intents[1].getIntExtra("extra_from", 0));
        MessageActivity chat = open(intents[1]).get();
        assertTrue(texts(chat).contains("are you there"));
    }

    private Intent chatWith(String uid) {
        // extra_from defaults to 2. Callers that chain putExtra with the same key replace it, as
        // report does with 3.
        return new Intent(App.getInstance(), MessageActivity.class).putExtra("extra_uid", uid)
                .putExtra("extra_nickname", "the other").putExtra("extra_from", 2);
    }

    private ActivityController<MessageActivity> open(Intent intent) {
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        // Idling after setup lets the load callbacks fill the list before the caller reads it.
        idle();
        return controller;
    }

    private void type(MessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.message_send).performClick();
        idle();
    }

    /** Signs in a new account; returns its user id. */
    private String signIn(String name) {
        // The nanoTime suffix makes each email new, so signup never meets an existing account.
        return signInAs(name + System.nanoTime() + "@example.com", true);
    }

    private void signInAgain(String uid) {
        signInAs(emails.get(uid), false);
    }

    private String signInAs(String email, boolean newAccount) {
        // Logging out first keeps the previous account's session from carrying into the next
        // sign-in.
        accounts.logout();
        // A list collects the result because the anonymous callback cannot assign a local
        // variable.
        final List<Boolean> done = new ArrayList<>();
        AccountManager.AccountCallback callback = new AccountManager.AccountCallback() {
            @Override
            public void onAccountResult(int status, boolean ok, String code) {
                done.add(ok);
            }
        };
        if (newAccount) {
            accounts.signup(email, "pw", callback);
        } else {
            accounts.login(email, "pw", callback);
        }
        // The callback may be posted to the main looper, so the loop keeps idling until it fires
        // and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (done.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        // Only the first result is checked, and it must be a success.
        assertTrue(done.get(0));
        emails.put(accounts.getUserId(), email);
        return accounts.getUserId();
    }

    private static void idle() {
        // Runs every task queued on the main looper now, including ones that those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(MessageActivity chat) {
        List<String> texts = new ArrayList<>();
        collect(chat.findViewById(R.id.message_list), texts);
        return texts;
    }

    /**
     * A depth-first walk in child order, so the list keeps the on-screen view tree order. A
     * TextView is never descended into.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
