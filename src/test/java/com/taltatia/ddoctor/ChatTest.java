/*
 * Drives private messaging end to end under Robolectric, against a backend that setUp asks Net for
 * afresh before each test. Each test registers the two numbers ME and FRIEND, switches between
 * them with logIn, and works ChattingActivity and ChattingListActivity through their views and the
 * intents they start. The helpers openChat, send, list and message are shared by all three tests.
 * openChat and send hold the test until the screen shows the server's answer, so the asserts after
 * them read loaded data rather than an empty screen.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.logIn;
import static com.taltatia.ddoctor.Net.withText;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.circle.ChattingActivity;
import com.taltatia.ddoctor.circle.ChattingListActivity;
import com.taltatia.ddoctor.model.ChattingMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Private messages: a conversation opened as search near's dog friends open it, the list of chats, deleting one. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Numbers passed to register and logIn; the display names the asserts expect end in the same
     * last four digits.
     */
    private static final String ME = "13900000001";
    private static final String FRIEND = "13900000002";

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    /**
     * ChattingActivity fills this title only after it loads the other user, so an empty title
     * means the conversation is not ready yet.
     */
    static String title(Activity activity) {
        return ((BaseTitleBar) activity.findViewById(R.id.title_bar)).getTitleView().getText().toString();
    }

    /** The conversation with a user, opened with the extras search near's dog friends list and map give it. */
    private static ChattingActivity openChat(long toUid) {
        Intent intent = new Intent(DogDoctor.instance(), ChattingActivity.class);
        intent.putExtra("to_user_id", toUid);
        // The sender is whoever is logged in at the time of the call, so logIn must come before
        // openChat to talk as the other user.
        intent.putExtra("user_id", Config.getUserId(DogDoctor.instance()));
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, intent).setup().get();
        Net.await(() -> !title(chat).isEmpty());
        return chat;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    /**
     * Items run oldest first: after a message and its reply, position 0 is the message and
     * position 1 is the reply.
     */
    private static ChattingMsg message(Activity activity, int position) {
        return (ChattingMsg) list(activity).getAdapter().getItem(position);
    }

    private static ChattingListActivity openChatList() {
        ChattingListActivity chats = Robolectric.buildActivity(ChattingListActivity.class).setup().get();
        // Runs the work that setup posted to the main looper, so the list is in place before
        // callers read it.
        ShadowLooper.idleMainLooper();
        return chats;
    }

    private static void send(ChattingActivity chat, String text) {
        // The count is taken first so the wait only ends once the new message has been added, even
        // when the chat already holds some (for example 1 growing to 2 in the reply).
        int before = list(chat).getAdapter().getCount();
        type(chat, R.id.edit_send, text);
        Net.click(chat.getWindow().getDecorView(), R.id.btn_reply);
        Net.await(() -> list(chat).getAdapter().getCount() > before);
    }

    @Test
    public void aMessageSentIsInTheConversationOfBothUsers() {
        long friend = register(FRIEND);
        long me = register(ME);
        ChattingActivity chat = openChat(friend);
        assertEquals("狗友0002", title(chat));

        send(chat, "周末一起遛狗吗");
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("周末一起遛狗吗", message(chat, 0).content);
        assertEquals("", ((EditText) chat.findViewById(R.id.edit_send)).getText().toString());

        logIn(FRIEND);
        ChattingListActivity chats = openChatList();
        Net.await(() -> list(chats).getAdapter().getCount() == 2);   // the chat and the list's footer
        // A null convertView makes the adapter build a new row for position 0, so its labels can
        // be read without laying out the ListView.
        View row = list(chats).getAdapter().getView(0, null, list(chats));
        assertEquals("狗友0001", ((TextView) row.findViewById(R.id.label_name)).getText().toString());
        assertEquals("周末一起遛狗吗", ((TextView) row.findViewById(R.id.label_content)).getText().toString());

        list(chats).performItemClick(row, 0, 0);
        // Robolectric records the started intent but does not launch it, so the test builds the
        // next screen from that intent itself.
        Intent opened = shadowOf(chats).getNextStartedActivity();
        assertEquals(me, opened.getLongExtra("to_user_id", 0));
        ChattingActivity reply = Robolectric.buildActivity(ChattingActivity.class, opened).setup().get();
        Net.await(() -> list(reply).getAdapter().getCount() == 1);
        assertEquals("狗友0001", title(reply));
        // A message's uid is its sender, so the friend sees ME's id on the message ME wrote.
        assertEquals(me, message(reply, 0).uid);

        send(reply, "好呀");
        logIn(ME);
        // Back as ME, the same conversation now has both messages in the order they were sent.
        ChattingActivity again = openChat(friend);
        Net.await(() -> list(again).getAdapter().getCount() == 2);
        assertEquals("好呀", message(again, 1).content);
        assertEquals(friend, message(again, 1).uid);
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        long friend = register(FRIEND);
        register(ME);
        ChattingActivity chat = openChat(friend);
        // The latest dialog and the toast count are recorded before the tap, so unchanged values
        // after it show that no dialog and no toast followed the empty send.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        type(chat, R.id.edit_send, "");
        Net.click(chat.getWindow().getDecorView(), R.id.btn_reply);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A freshly opened conversation with no messages shows that nothing was stored.
        assertEquals(0, list(openChat(friend)).getAdapter().getCount());
    }

    @Test
    public void aDeletedChatLeavesMyListUntilANewMessageComes() {
        long friend = register(FRIEND);
        register(ME);
        send(openChat(friend), "在吗");
        ChattingListActivity chats = openChatList();
        Net.await(() -> list(chats).getAdapter().getCount() == 2);
        // The long-click listener is called directly with a null view; only the position matters
        // to it here.
        list(chats).getOnItemLongClickListener().onItemLongClick(list(chats), null, 0, 0);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // A count of 1 means only the footer is left, so the deleted chat is gone from ME's list.
        Net.await(() -> list(chats).getAdapter().getCount() == 1);

        logIn(FRIEND);
        ChattingListActivity friendChats = openChatList();
        Net.await(() -> list(friendChats).getAdapter().getCount() == 2);
        list(friendChats).performItemClick(null, 0, 0);
        ChattingActivity reply = Robolectric.buildActivity(ChattingActivity.class,
                shadowOf(friendChats).getNextStartedActivity()).setup().get();
        Net.await(() -> list(reply).getAdapter().getCount() == 1);
        send(reply, "在的");

        logIn(ME);
        ChattingListActivity back = openChatList();
        Net.await(() -> list(back).getAdapter().getCount() == 2);
        // The new reply brings the chat back, and its row shows the latest message.
        assertEquals("在的", ((ChattingMsg) list(back).getAdapter().getItem(0)).content);
        ChattingActivity chat = openChat(friend);
        Net.await(() -> list(chat).getAdapter().getCount() == 1);
        // The reopened conversation holds one message, the reply: the message sent before the
        // deletion no longer shows for ME.
        assertEquals("在的", message(chat, 0).content);
    }

    /** Clicks the view showing a text (the app's dialogs make their buttons in code). */
    static void click(View root, String text) {
        View view = withText(root, text);
        view.performClick();
        // Lets the work the click posted to the main looper run before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

}
