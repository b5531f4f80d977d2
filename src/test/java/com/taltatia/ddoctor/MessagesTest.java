/*
 * Exercises the message screens end to end against the ddoctor.backend store. Setup helpers post
 * content through NetworkRequest as different registered users. The tests then open the message
 * tab, the my page's message summary, each kind's list and the older message list, and check
 * counts, card texts, unread markers and where a tap leads. othersAnswerMyPost builds the shared
 * scenario and keeps two reply ids in static fields, which later assertions compare with intent
 * extras. Replies and list updates arrive asynchronously, so the helpers wait with Net.await and
 * idle the main looper.
 */
package com.taltatia.ddoctor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.message.MessageActivity;
import com.taltatia.ddoctor.message.MessageAgreeActivity;
import com.taltatia.ddoctor.message.MessageCmmtActivity;
import com.taltatia.ddoctor.message.MessageFragment;
import com.taltatia.ddoctor.message.MessageNewActivity;
import com.taltatia.ddoctor.message.MessagePostActivity;
import com.taltatia.ddoctor.post.PostReplyDetailActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ddoctor.backend.Store;

import static com.taltatia.ddoctor.Net.logIn;
import static com.taltatia.ddoctor.MyPageTest.opened;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.MyPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages: the message tab, the my page's messages by kind, their lists and cards, the new-message dots. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    /** Sends a request as the app's screens do, as the logged-in user (setup only). */
    private static void send(String path, String... params) {
        // A one-slot array lets the callback lambda store the reply, because a local captured by a
        // lambda must be effectively final; await polls until the slot is filled.
        final String[] reply = new String[1];
        Map<String, String> form = new HashMap<>();
        // The token is read at call time, so the request acts for whichever user register or logIn
        // set last.
        form.put("DUID", Config.getUserToken(DogDoctor.instance()));
        // params alternate key and value, so an odd count throws on params[i + 1]; a repeated key
        // overwrites the earlier value, DUID included.
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        NetworkRequest.post("http://app.vetclinic.example" + path, form, response -> reply[0] = response, null);
        Net.await(() -> reply[0] != null);
    }

    private static String lastId(String table, String key) {
        List<JSONObject> records = Store.all(table);
        // Takes the last record that Store.all returns for the table, which the callers use as the
        // row just created; an empty table throws.
        return records.get(records.size() - 1).optString(key);
    }

    /**
     * Set by othersAnswerMyPost to the rid of the author's own reply, and theirReply to the rid of
     * the second user's reply; each call overwrites both.
     */
    private static String myReply;
    private static String theirReply;

    /** 13800138000 writes a post and a reply to it; 13800138001 replies to the post, likes and comments on the reply. */
    private static void othersAnswerMyPost() {
        register("13800138000");
        send("/post/v1/addpost", "title", "狗狗能吃苹果吗", "content", "想喂一点");
        String pid = lastId("post", "pid");
        send("/post/v1/addreply", "pid", pid, "content", "我先说说我家的");
        myReply = lastId("post_reply", "rid");
        // From here on the second user acts, so the reply to the post, the agree_num set to 1 and
        // the comment on myReply all become messages for the author.
        register("13800138001");
        send("/post/v1/addreply", "pid", pid, "content", "去核就可以");
        theirReply = lastId("post_reply", "rid");
        send("/post/v1/upreplyinfo", "rid", myReply, "type", "agree_num", "data", "1");
        send("/post/v1/addreplycomment", "rid", myReply, "content", "说得对");
        // Logs the author back in, so the screens the tests open next show the author's messages.
        logIn("13800138000");
    }

    private static long id(String table, String key, String value, String idKey) {
        return Store.find(table, key, value).optLong(idKey);
    }

    private static View item(PullRefreshLayout list, int position) {
        // Returns null when no holder is bound at that position, which is why callers pass through
        // list() first.
        RecyclerView.ViewHolder holder = list.getRecyclerView().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static PullRefreshLayout list(Activity activity, int count) {
        PullRefreshLayout list = (PullRefreshLayout) activity.findViewById(R.id.listview);
        // Waits for exactly count items, then runs pending main-thread work so the RecyclerView
        // has laid out its holders before item() asks for them.
        Net.await(() -> list.getRecyclerView().getAdapter().getItemCount() == count);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static List<String> texts(View view) {
        return Start.visibleTexts(view);
    }

    /** Opens a kind's list from the header of the my page's messages, with its one card, and taps the card. */
    private static PostReplyDetailActivity openOnlyCard(MessageNewActivity messages, int row, Class<? extends Activity> type,
                                                        List<String> shown) {
        // Position 0 of the summary list is the header, and row is the id of one kind's entry
        // inside it.
        item(list(messages, 1), 0).findViewById(row).performClick();
        Activity kind = opened(messages, type);
        View card = item(list(kind, 1), 0);
        assertTrue(texts(card).containsAll(shown));
        // An unread card shows is_read as VISIBLE, and tapping the card must turn it INVISIBLE
        // before the detail screen is returned.
        assertEquals(View.VISIBLE, card.findViewById(R.id.is_read).getVisibility());
        card.findViewById(R.id.cardview_root).performClick();
        assertEquals(View.INVISIBLE, card.findViewById(R.id.is_read).getVisibility());
        return opened(kind, PostReplyDetailActivity.class);
    }

    @Test
    public void likesCommentsAndPostRepliesShowByKindOnMyPageAndReadingThemClearsTheDot() {
        othersAnswerMyPost();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.tab_my).performClick();
        Net.await(() -> main.findViewById(R.id.tab_msg_icon).getVisibility() == View.VISIBLE);
        // Three messages were produced for the author: the like, the comment and the reply to the
        // post.
        assertEquals("3", text(main, R.id.msg_icon_num));

        main.findViewById(R.id.msg_container).performClick();
        ActivityController<MessageNewActivity> messagesController = Robolectric.buildActivity(MessageNewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MessageNewActivity messages = messagesController.get();
        View header = item(list(messages, 1), 0);
        assertTrue(texts(header).containsAll(Arrays.asList("收到的赞", "1", "狗友8001赞了你", "收到的评论", "狗友8001评论了你",
                "宠经验消息", "狗友8001回答了你")));
        // The header's own card is GONE, so only the kind entries and their latest-sender lines
        // are shown.
        assertEquals(View.GONE, header.findViewById(R.id.cardview_root).getVisibility());

        PostReplyDetailActivity reply = openOnlyCard(messages, R.id.msg_zan_layout, MessageAgreeActivity.class,
                Arrays.asList("狗友8001 赞了你", "我先说说我家的"));
        assertEquals(Long.parseLong(myReply), reply.getIntent().getLongExtra("reply_id", 0));
        // msg_id must equal the mid of the stored agree message, so the detail screen knows which
        // message was opened.
        assertEquals(id("message", "kind", "agree", "mid"), reply.getIntent().getLongExtra("msg_id", 0));
        Net.await(() -> texts(reply.findViewById(android.R.id.content)).contains("我先说说我家的"));
        openOnlyCard(messages, R.id.msg_cmmt_layout, MessageCmmtActivity.class, Arrays.asList("狗友8001 评论了你", "说得对"));
        PostReplyDetailActivity answer = openOnlyCard(messages, R.id.msg_post_layout, MessagePostActivity.class,
                Arrays.asList("狗友8001 回复了你的帖子", "去核就可以"));
        Net.await(() -> texts(answer.findViewById(android.R.id.content)).contains("去核就可以"));

        // back on the messages: the kinds read show no count; back on the my page: no dot
        Net.await(() -> Store.all("message").stream().allMatch(m -> m.optInt("is_read") == 1));
        // Pausing and resuming the summary makes it fetch its counts again.
        messagesController.pause().resume();
        Net.await(() -> item(list(messages, 1), 0).findViewById(R.id.zan_num).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, item(list(messages, 1), 0).findViewById(R.id.post_num).getVisibility());
        mainController.pause().resume();
        Net.await(() -> main.findViewById(R.id.tab_msg_icon).getVisibility() == View.GONE);
    }

    /**
     * Returns the first attached fragment of the given type and fails the test if there is none.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void theMessageTabListsQuestionChatsSoMessagesAboutPostsLeaveItAndItsDotEmpty() {
        othersAnswerMyPost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_msg).performClick();
        // Idling the main looper commits the fragment transaction that the tab click started, so
        // the lookup below can find the fragment.
        ShadowLooper.idleMainLooper();
        MessageFragment tab = fragment(main, MessageFragment.class);
        assertTrue(texts(tab.getView()).contains("消息"));
        // The three messages about the post are not listed here, so the empty view shows, the
        // adapter holds no rows and the tab's red dot stays INVISIBLE.
        Net.await(() -> tab.getView().findViewById(R.id.empty_msg).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) tab.getView().findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tab_msg_red_dot).getVisibility());
    }

    @Test
    public void theOlderMessageListShowsRepliesAndCommentsWithTheirHintsAndOpensTheReply() {
        othersAnswerMyPost();
        register("13800138002");
        // touid and toname address the comment to the second user, so it becomes that user's
        // message even though the reply belongs to the author.
        send("/post/v1/addreplycomment", "rid", myReply, "content", "同意",
                "touid", String.valueOf(id("user", "phone", "13800138001", "uid")), "toname", "狗友8001");
        logIn("13800138001");
        // opened by home/HomeFragment's message icon (the older home, not in the running app)
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.list_view);
        // The expected counts are written as messages plus one, because the adapter reports one
        // item more than the message rows checked here.
        Net.await(() -> list.getAdapter().getCount() == 1 + 1);
        View comment = list.getAdapter().getView(0, null, list);
        // Compares the whole visible text of the row, in order.
        assertEquals(Arrays.asList("狗友8002", "回复了你的评论", "刚刚", "同意"), texts(comment));

        logIn("13800138000");
        messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView mine = (ListView) messages.findViewById(R.id.list_view);
        Net.await(() -> mine.getAdapter().getCount() == 2 + 1);
        assertTrue(texts(mine.getAdapter().getView(0, null, mine)).containsAll(Arrays.asList("评论了你", "说得对")));
        assertTrue(texts(mine.getAdapter().getView(1, null, mine)).containsAll(Arrays.asList("回复你的帖子", "去核就可以")));
        View reply = mine.getAdapter().getView(1, null, mine);
        // Clicking position 1, the reply to the post, must open the reply detail for theirReply
        // and not for the author's own reply.
        mine.performItemClick(reply, 1, 1);
        Intent intent = shadowOf(messages).getNextStartedActivity();
        assertEquals(PostReplyDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Long.parseLong(theirReply), intent.getLongExtra("reply_id", 0));
    }

    @Test
    public void noMessageToOneselfAnAnonymousReplyShowsNoOneAndALoggedOutUserIsAskedToLogIn() {
        register("13800138000");
        send("/post/v1/addpost", "title", "狗狗总是挠耳朵", "content", "怎么办");
        String pid = lastId("post", "pid");
        send("/post/v1/addreply", "pid", pid, "content", "我自己补充一下");
        send("/post/v1/addreplycomment", "rid", lastId("post_reply", "rid"), "content", "再补充");
        // Replying to one's own post and commenting on one's own reply produced no message rows.
        assertTrue(Store.all("message").isEmpty());
        register("13800138001");
        // With anonymity set to 1, the reply card shown to the author names no user.
        send("/post/v1/addreply", "pid", pid, "content", "看看是不是耳螨", "anonymity", "1");

        logIn("13800138000");
        MessagePostActivity replies = Robolectric.buildActivity(MessagePostActivity.class).setup().get();
        assertTrue(texts(item(list(replies, 1), 0)).contains("匿名用户 回复了你的帖子"));

        // Once the stored token is replaced, the messages screen starts LoginActivity, and a click
        // on the message tab only shows a toast.
        Config.saveUserToken(DogDoctor.instance(), "");
        MessageNewActivity messages = Robolectric.buildActivity(MessageNewActivity.class).setup().get();
        // The login screen is started through the application, so the test reads the application's
        // shadow rather than the activity's.
        Net.await(() -> shadowOf(DogDoctor.instance()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(DogDoctor.instance()).getNextStartedActivity().getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_msg).performClick();
        Net.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }
}
