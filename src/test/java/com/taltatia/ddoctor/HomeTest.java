/*
 * Robolectric tests that drive the home tab, a post's detail and reply screens, the post editor
 * and the banner header through their real views. Each test seeds data through direct form
 * requests under the current user's token, builds activities, clicks views and waits on list
 * counts, toasts or dialog text. The current user is shared state kept in Config: register, logIn
 * and saveUserToken with an empty string switch it, and send reads it at call time, so seeding
 * order decides who wrote what. Every test starts from Net.freshBackend, and assertions read Store
 * and FileStore tables directly to check what the screens caused.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.logIn;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltatia.ddoctor.activity.EditPostActivity;
import com.taltatia.ddoctor.activity.EditReplyPostActivity;
import com.taltatia.ddoctor.activity.SearchActivity;
import com.taltatia.ddoctor.activity.SearchAllActivity;
import com.taltatia.ddoctor.base.imageselect.ImageSelectActivity;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.widget.PicModelSelectGridView;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.find.IFAWActivity;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.home.PostFragment;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.post.PostReplyDetailActivity;
import com.taltatia.ddoctor.topic.ui.TopicDetailActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ddoctor.backend.Backend;
import ddoctor.backend.FileStore;
import ddoctor.backend.Posts;
import ddoctor.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab: the feed of posts and banners, a post with its replies, replying, commenting, agreeing, following, writing a post. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        // JUnit runs this before every test, so checks such as an empty post table after refused
        // posts rely on it having run first.
        Net.freshBackend();
    }

    /** Writes a post on the app's post screen. */
    private void writePost(String title, String content) {
        // setup() drives the activity through create, start and resume, so its views exist before
        // text is typed into them.
        EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class).setup().get();
        type(edit, R.id.edit_text_title, title);
        type(edit, R.id.edit_text, content);
        // The editor's send button sits behind the fast-click guard, so the gap is needed before
        // the click or it may be dropped.
        waitAfterClick();
        Net.click(edit.getWindow().getDecorView(), R.id.title_bar_right);
        // The editor finishes only after its send went through, so this wait marks the post as
        // stored before the caller goes on.
        Net.await(edit::isFinishing);
    }

    /** Sends a request as the app's screens do, as the logged-in user (setup only). */
    private static void send(String url, String... params) {
        // A one-element array lets the callback lambda write the response, since a lambda may only
        // capture effectively final locals.
        final String[] reply = new String[1];
        Map<String, String> form = new HashMap<>();
        // The token is read when the request is built, so whichever user was registered or logged
        // in last becomes the author.
        form.put("DUID", Config.getUserToken(DogDoctor.instance()));
        // Params are read as key and value pairs: ("title", t, "content", c) gives i = 0 and i = 2
        // and two form entries. An odd count throws ArrayIndexOutOfBoundsException on params[i +
        // 1].
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        // No error callback is passed, so only a response sets reply[0] and ends the wait below.
        NetworkRequest.post(url, form, response -> reply[0] = response, null);
        // Blocking until the reply arrives makes send synchronous, so a following lastId call sees
        // the record it created.
        Net.await(() -> reply[0] != null);
    }

    private static void sendPost(String title, String content) {
        send("http://app.vetclinic.example/post/v1/addpost", "title", title, "content", content);
    }

    private static void sendReply(long pid, String content) {
        // Form values are strings, so the numeric post id is converted here; the same holds for
        // the reply id below.
        send("http://app.vetclinic.example/post/v1/addreply", "pid", String.valueOf(pid), "content", content);
    }

    private static void sendComment(long rid, String content) {
        send("https://app.vetapp.example/post/v1/addreplycomment", "rid", String.valueOf(rid), "content", content);
    }

    /** The app ignores a click that comes within half a second of the last one (Utils.isFastClick). */
    private static void waitAfterClick() {
        try {
            // A real sleep as well as idling the looper, so the 600 ms gap passes the half-second
            // window whichever clock that check reads.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of continuing with a gap too short for
            // the guard.
            throw new AssertionError(e);
        }
        // Runs the main looper's tasks due within the next 600 ms of scheduler time, so work
        // posted by the last click completes.
        idle(600);
    }

    private static void idle(int millis) {
        // Advances Robolectric's main looper by the given time and runs every task due within it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Returns the first fragment of the wanted type among those the activity's manager
        // currently holds, or fails naming the class.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The home tab's post page ("宠经验"), opened by its tab. */
    private PostFragment openPosts(MainActivity main) {
        // The nav bar's children are its tabs in order; the feed test asserts exactly two texts
        // there, and index 1 is the second.
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_nav);
        tabs.getChildAt(1).performClick();
        // Idling lets the fragment transaction from the tab click commit before the fragment is
        // looked up.
        idle(100);
        return fragment(main, PostFragment.class);
    }

    private static List<String> texts(View view) {
        return Start.visibleTexts(view);
    }

    /** Pulls a list down past its header and lets go, as a finger does. */
    private static void pullDown(PullRefreshLayout layout) {
        // Lets pending loads and layout settle first, so the gesture is not competing with a
        // refresh already running.
        idle(1500);
        // MotionEvent times share the uptime base, so the gesture is timed from now.
        long time = android.os.SystemClock.uptimeMillis();
        // The finger goes down at y 20 and moves to 60, 400 and 800, 20 ms apart: 780 px of travel
        // in total.
        float[] ys = {20, 60, 400, 800};
        for (int i = 0; i < ys.length; i++) {
            // The first event is a press and the rest are moves; computeScroll after each lets the
            // layout apply its scroll before the next event.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, 100, ys[i], 0));
            layout.computeScroll();
        }
        // Lifting at y 800, 40 ms after the last move, is the release that starts the refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 800, 0));
    }

    /** Scrolls a list to its end, where it asks for more. */
    private static void scrollToEnd(PullRefreshLayout layout) {
        RecyclerView recyclerView = layout.getRecyclerView();
        // Targets the last adapter position; an empty adapter would give -1. The long idle gives
        // the smooth scroll and the load it triggers time to run.
        recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        idle(2000);
    }

    private static int count(PullRefreshLayout layout) {
        // The count includes the header row at position 0, so a page of ten posts under the header
        // gives 11.
        return layout.getRecyclerView().getAdapter().getItemCount();
    }

    @Test
    public void theFeedShowsBannersAndPostsOfTheChosenTypeRefreshedAndExtended() throws Exception {
        register("13800138000");
        // Eleven posts: the newest list shows 11 rows (header plus ten), so the eleventh post is
        // left for the second page, which brings the count to 12.
        for (int i = 1; i <= 11; i++) {
            sendPost("狗狗的第" + i + "个问题", "内容" + i);
        }
        // One banner gives the header's banner content something to show.
        Backend.publishBanner("local", "http://img.example/b1.jpg", "遛狗", "walk");
        // Id 5 is the fifth post sent, provided ids count from 1 in sending order, which the
        // expected title below assumes.
        Posts.featurePost(5);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("晒萌图", "宠经验"), texts(main.findViewById(R.id.main_nav)));
        PostFragment posts = openPosts(main);
        PullRefreshLayout list = (PullRefreshLayout) posts.getView().findViewById(R.id.listview);
        // featured posts first: the banners' header and the one post the operators featured
        Net.await(() -> count(list) == 2);
        idle(100);
        assertTrue(texts(list).containsAll(Arrays.asList("精华", "热门", "最新", "我的帖子")));
        // The title text carries three leading spaces, so it is compared exactly, spaces included.
        assertEquals("   狗狗的第5个问题", text(list, 1, R.id.post_title_text)); // after the 精 icon

        // The header row at child 0 holds the type switches; choosing the newest type reloads the
        // list from its first page.
        list.getRecyclerView().getChildAt(0).findViewById(R.id.post_newest_text).performClick();
        Net.await(() -> count(list) == 11);
        idle(100);
        assertTrue(texts(list).contains("狗狗的第11个问题"));
        // Newest first: the last post sent is the first row under the header.
        assertEquals("狗狗的第11个问题", text(list, 1, R.id.post_title_text));

        scrollToEnd(list);
        Net.await(() -> count(list) == 12);
        // item() returns null for rows that are not bound, so position 11 is scrolled into view
        // before its text is read.
        list.getRecyclerView().scrollToPosition(11);
        idle(100);
        assertEquals("狗狗的第1个问题", text(list, 11, R.id.post_title_text));

        // another type starts again from its own first page, and scrolling brings its second
        list.getRecyclerView().scrollToPosition(0);
        idle(100);
        // Switching to the hot type drops the 12 rows and loads 11 again, then scrolling adds its
        // second page, so paging restarts per type.
        item(list, 0).findViewById(R.id.post_hot_text).performClick();
        Net.await(() -> count(list) == 11);
        scrollToEnd(list);
        Net.await(() -> count(list) == 12);

        // A post written through the editor, then a pull from the top: the count falls back to 11
        // because a refresh replaces the rows instead of appending, and the new post heads the
        // list.
        writePost("新写的一个帖子标题", "新内容");
        list.getRecyclerView().scrollToPosition(0);
        idle(100);
        pullDown(list);
        Net.await(() -> count(list) == 11 && "新写的一个帖子标题".equals(text(list, 1, R.id.post_title_text)));
    }

    private static View item(PullRefreshLayout layout, int position) {
        // An unbound position gives null, and text() passes that null on instead of throwing.
        RecyclerView.ViewHolder holder = layout.getRecyclerView().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(PullRefreshLayout layout, int position, int id) {
        View item = item(layout, position);
        // The view under the id must be a TextView, or the cast throws ClassCastException.
        return item == null ? null : ((TextView) item.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks that the captured intent targets the expected screen before building it. A null
        // intent, when nothing was started, fails with NullPointerException rather than an
        // assertion.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static PullRefreshLayout list(Activity activity, int count) {
        // Waits for an exact adapter count, which includes the head row (the post or reply
        // itself), then idles so the rows are bound before callers read them.
        PullRefreshLayout list = (PullRefreshLayout) activity.findViewById(R.id.list);
        Net.await(() -> count(list) == count);
        idle(100);
        return list;
    }

    private static long lastId(String table, String key) {
        // Takes the last record in Store order; an empty table throws IndexOutOfBoundsException,
        // and a missing key gives 0 through optLong.
        List<JSONObject> records = Store.all(table);
        return records.get(records.size() - 1).optLong(key);
    }

    @Test
    public void aPostOfTheFeedOpensWithItsRepliesAndAReplyWithItsComments() {
        // The first user writes the post and the second writes both replies, which the participant
        // count below depends on.
        register("13800138000");
        sendPost("我家狗狗掉毛严重", "每天掉好多毛");
        long pid = lastId("post", "pid");
        register("13800138001");
        sendReply(pid, "多梳毛，补充营养");
        sendReply(pid, "换季掉毛正常");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PostFragment posts = openPosts(main);
        PullRefreshLayout feed = (PullRefreshLayout) posts.getView().findViewById(R.id.listview);
        // Before a type is chosen, the feed has only its header row, since nothing is featured
        // here.
        Net.await(() -> count(feed) == 1);
        item(feed, 0).findViewById(R.id.post_newest_text).performClick();
        Net.await(() -> count(feed) == 2);
        idle(100);
        // The card shows the title, the first reply and the reply count of 2.
        assertTrue(texts(item(feed, 1)).containsAll(Arrays.asList("我家狗狗掉毛严重", "多梳毛，补充营养", "2")));

        // The previous click on the type switch falls inside the guard window, so this wait keeps
        // the card tap from being dropped.
        waitAfterClick();
        item(feed, 1).findViewById(R.id.post_question_layout).performClick();
        PostDetailActivity detail = start(PostDetailActivity.class, shadowOf(main).getNextStartedActivity());
        // Three rows: the post head and its two replies.
        PullRefreshLayout replies = list(detail, 3);
        // The author's nickname ends with the last four digits of the number registered, 8000 for
        // the first user. Two replies come from one other user, hence two answers and one
        // participant.
        assertTrue(texts(item(replies, 0)).containsAll(Arrays.asList("我家狗狗掉毛严重", "狗友8000", "每天掉好多毛", "2人回答｜", "1人参与")));
        assertEquals("多梳毛，补充营养", text(replies, 1, R.id.reply_content));
        assertEquals("换季掉毛正常", text(replies, 2, R.id.reply_content));

        // The comment is seeded on the last reply sent, the second, which is the row at position 2
        // tapped below.
        sendComment(lastId("post_reply", "rid"), "谢谢");
        waitAfterClick();
        item(replies, 2).findViewById(R.id.post_reply_body).performClick();
        PostReplyDetailActivity reply = start(PostReplyDetailActivity.class, shadowOf(detail).getNextStartedActivity());
        // Two rows: the reply head and its single comment.
        PullRefreshLayout comments = list(reply, 2);
        assertTrue(texts(reply.findViewById(android.R.id.content)).containsAll(
                Arrays.asList("我家狗狗掉毛严重", "狗友8001", "换季掉毛正常", "评论 （共1条）", "谢谢")));
    }

    private static PopupWindow openMenu(Activity activity) {
        // Waits past the guard, opens the title bar menu, and returns the popup last recorded on
        // the application's shadow.
        waitAfterClick();
        Net.click(activity.getWindow().getDecorView(), R.id.title_bar_menu);
        return shadowOf(DogDoctor.instance()).getLatestPopupWindow();
    }

    @Test
    public void aReplyACommentAnAgreeAndAFollowAreSeenOnTheScreens() {
        register("13800138000");
        sendPost("狗狗可以吃鸡蛋吗", "蛋黄还是蛋白");
        long pid = lastId("post", "pid");
        register("13800138001");
        // Opened straight from an intent carrying the post id, without the feed; the list holds
        // only the post head because nothing has replied.
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("post_id", pid)).setup().get();
        PullRefreshLayout replies = list(detail, 1);

        // reply
        item(replies, 0).findViewById(R.id.icon_add_reply).performClick();
        // The reply icon starts the reply editor, and its intent is taken from the detail screen's
        // shadow.
        EditReplyPostActivity edit = start(EditReplyPostActivity.class, shadowOf(detail).getNextStartedActivity());
        type(edit, R.id.edit_text, "蛋黄可以少量吃");
        waitAfterClick();
        Net.click(edit.getWindow().getDecorView(), R.id.title_bar_right);
        Net.await(edit::isFinishing);
        // The same detail screen, not a new one, must reach two rows, so it reloads after the
        // editor finishes.
        replies = list(detail, 2);
        assertEquals("蛋黄可以少量吃", text(replies, 1, R.id.reply_content));

        // comment on the reply
        waitAfterClick();
        item(replies, 1).findViewById(R.id.post_reply_body).performClick();
        PostReplyDetailActivity reply = start(PostReplyDetailActivity.class, shadowOf(detail).getNextStartedActivity());
        // The reply screen starts with only its head row; the comment then brings it to two.
        list(reply, 1);
        type(reply, R.id.edittext, "每周一两个就好");
        waitAfterClick();
        Net.click(reply.getWindow().getDecorView(), R.id.submit);
        PullRefreshLayout comments = list(reply, 2);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("每周一两个就好", text(comments, 1, R.id.reply_content));

        // agree with the reply
        waitAfterClick();
        // The agree control is on the reply screen; its counter text changing to "1" shows that
        // the server accepted it.
        Net.click(reply.getWindow().getDecorView(), R.id.tz_detail_zanlayout);
        Net.await(() -> "1".equals(((TextView) reply.findViewById(R.id.tz_detail_zan)).getText().toString()));

        // follow the post
        PopupWindow menu = openMenu(detail);
        assertEquals("关注帖子", ((TextView) menu.getContentView().findViewById(R.id.pop_shoucang_text)).getText().toString());
        waitAfterClick();
        menu.getContentView().findViewById(R.id.pop_shoucang_layout).performClick();
        // The toast is awaited because the follow request answers asynchronously.
        Net.await(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));

        // seen again on a new look at the post
        PostDetailActivity again = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("post_id", pid)).setup().get();
        // A new detail screen loads everything again, so the agree, the comment and the follow are
        // read back from the backend, not from views the earlier steps changed.
        replies = list(again, 2);
        assertEquals("1", text(replies, 1, R.id.zan_num));
        assertEquals("1", text(replies, 1, R.id.pinglun));
        // After the follow, the same menu item carries its other label, which undoes it.
        assertEquals("取消收藏", ((TextView) openMenu(again).getContentView().findViewById(R.id.pop_shoucang_text)).getText().toString());
    }

    /** A small picture file, as the picture chooser hands it over. */
    private static String pictureFile() throws Exception {
        // A temp file in the default temp directory holding a 40 by 30 JPEG of one color; it is
        // not deleted after the test.
        File file = File.createTempFile("dog", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff996633);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void aPostWrittenFromTheHomeSearchWithAPictureIsInTheFeed() throws Exception {
        register("13800138000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Searching from the home page leads to the results screen, whose add-post button opens
        // the editor with the search already done.
        Net.click(main.getWindow().getDecorView(), R.id.icon_search);
        SearchActivity search = start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        type(search, R.id.et_search, "狗狗拉肚子");
        Net.click(search.getWindow().getDecorView(), R.id.btn_search);
        // The search screen starts its results for a result, so the intent comes from the
        // for-result record, not the plain started list.
        SearchAllActivity results = start(SearchAllActivity.class, shadowOf(search).getNextStartedActivityForResult().intent);
        // The add-post button appears only once the results have loaded, so it is awaited before
        // clicking.
        Net.await(() -> results.findViewById(R.id.search_add_post) != null);
        Net.click(results.getWindow().getDecorView(), R.id.search_add_post);
        EditPostActivity edit = start(EditPostActivity.class, shadowOf(results).getNextStartedActivity());

        type(edit, R.id.edit_text_title, "狗狗拉肚子两天了");
        type(edit, R.id.edit_text, "精神还好，吃得少");
        ViewGroup pictures = (ViewGroup) edit.findViewById(R.id.submit_question_camera);
        // The grid's first child opens the picture chooser, as the assertion on the started intent
        // shows.
        pictures.getChildAt(0).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ImageSelectActivity.class.getName(), chooser.intent.getComponent().getClassName());
        PicModel picture = new PicModel();
        picture.srcPath = pictureFile();
        // The reply echoes the chooser's own tag, so the editor hands the result to this grid, and
        // carries the one chosen picture.
        Intent chosen = new Intent().putExtra("BUNDLE_IMAGESELECT_TAG", chooser.intent.getStringExtra("BUNDLE_IMAGESELECT_TAG"))
                .putParcelableArrayListExtra("BUNDLE_IMAGEARRAY", new ArrayList<>(Arrays.asList(picture)));
        shadowOf(edit).receiveResult(chooser.intent, 1, chosen);
        // One entry in the grid marks the upload done; its id is the key under which FileStore
        // keeps the picture.
        Net.await(() -> ((PicModelSelectGridView) pictures).getData().size() == 1);
        String key = ((PicModelSelectGridView) pictures).getData().get(0).id;
        assertNotNull(FileStore.get("goudaifupic", key));

        waitAfterClick();
        Net.click(edit.getWindow().getDecorView(), R.id.title_bar_right);
        Net.await(edit::isFinishing);
        assertEquals(edit.getString(R.string.question_commit_success), ShadowToast.getTextOfLatestToast());

        // Back on the main screen, which the search and editor screens did not replace.
        PullRefreshLayout feed = (PullRefreshLayout) openPosts(main).getView().findViewById(R.id.listview);
        Net.await(() -> count(feed) == 1);
        item(feed, 0).findViewById(R.id.post_newest_text).performClick();
        Net.await(() -> count(feed) == 2);
        idle(100);
        assertEquals("狗狗拉肚子两天了", text(feed, 1, R.id.post_title_text));
        waitAfterClick();
        item(feed, 1).findViewById(R.id.post_question_layout).performClick();
        PostDetailActivity detail = start(PostDetailActivity.class, shadowOf(main).getNextStartedActivity());
        PullRefreshLayout post = list(detail, 1);
        assertEquals(View.VISIBLE, item(post, 0).findViewById(R.id.post_photo_wall).getVisibility());
        // The stored post's first picture is a fixed address prefix followed by the upload key.
        assertEquals("http://img.petclinic.example/" + key, Store.all("post").get(0).getJSONArray("pics").getString(0));
    }

    /** Taps the banner's page at index. */
    private static void tapBanner(View banner, int index) {
        // The banner's first child is its pager; setCurrentItem without smooth scroll jumps
        // straight to the page.
        ViewPager pager = (ViewPager) ((ViewGroup) banner).getChildAt(0);
        pager.setCurrentItem(index, false);
        idle(100);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages lie side by side, so the page for an index starts at index times the pager
            // width: with a width of 480, index 2 starts at 960.
            if (page.getLeft() == index * pager.getWidth()) {
                waitAfterClick();
                page.performClick();
                return;
            }
        }
        throw new AssertionError("no banner page " + index);
    }

    @Test
    public void bannerAndCardTapsGoWhereTheCodeSendsThem() throws Exception {
        register("13800138000");
        sendPost("狗狗打疫苗要注意什么", "第一次打");
        long pid = lastId("post", "pid");
        sendReply(pid, "打完别洗澡");
        // Six banners, one web and five local; the order they are published in gives the pager
        // indexes 0 to 5 that the taps below use.
        Backend.publishBanner("web", "http://img.example/1.jpg", "春季体检", "http://act.example/check");
        Backend.publishBanner("local", "http://img.example/2.jpg", "遛狗", "walk");
        Backend.publishBanner("local", "http://img.example/3.jpg", "热帖", "post_" + pid);
        Backend.publishBanner("local", "http://img.example/4.jpg", "话题", "topic_7");
        Backend.publishBanner("local", "http://img.example/5.jpg", "发现", "find");
        Backend.publishBanner("local", "http://img.example/6.jpg", "公益", "ifaw");
        // An empty token logs the user out, so the last banner first has to send the user to the
        // login screen.
        Config.saveUserToken(DogDoctor.instance(), "");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        PullRefreshLayout feed = (PullRefreshLayout) openPosts(main).getView().findViewById(R.id.listview);
        Net.await(() -> count(feed) == 1);
        idle(100);
        View banner = item(feed, 0).findViewById(R.id.convenient_banner);
        assertEquals(6, ((ViewPager) ((ViewGroup) banner).getChildAt(0)).getAdapter().getCount());

        tapBanner(banner, 0);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(CouponWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://act.example/check", web.getStringExtra("url"));
        assertEquals("春季体检", web.getStringExtra("name"));

        tapBanner(banner, 1);
        Intent walk = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), walk.getComponent().getClassName());
        // The started intent targets MainActivity itself, so it is delivered to the running one,
        // which switches to the walk tab.
        controller.newIntent(walk);
        assertEquals(MainActivity.TAB_WALK, main.getTabIndex());
        // Returning to the home tab brings the banner back into view for the next tap.
        main.findViewById(R.id.tab_home).performClick();

        tapBanner(banner, 2);
        // A post banner's target opens the detail screen with the numeric id that follows its
        // prefix.
        assertEquals(pid, start(PostDetailActivity.class, shadowOf(main).getNextStartedActivity()).getIntent().getLongExtra("post_id", 0));

        tapBanner(banner, 3);
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        // A topic banner passes the id after its prefix as a string extra.
        assertEquals("7", topic.getStringExtra("BUNDLE_TID"));

        tapBanner(banner, 4);
        Intent find = shadowOf(main).getNextStartedActivity();
        controller.newIntent(find);
        assertEquals(MainActivity.TAB_FIND, main.getTabIndex());
        main.findViewById(R.id.tab_home).performClick();

        tapBanner(banner, 5);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.login_guide_tip), ShadowToast.getTextOfLatestToast());
        register("13800138001");
        // Once a user is registered, the same banner opens its screen instead of the login screen.
        tapBanner(banner, 5);
        assertEquals(IFAWActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a card's reply opens the reply
        item(feed, 0).findViewById(R.id.post_newest_text).performClick();
        Net.await(() -> count(feed) == 2);
        idle(100);
        waitAfterClick();
        // Tapping the reply area of the card, not the card itself, opens the reply screen, whose
        // single row shows that reply.
        item(feed, 1).findViewById(R.id.post_reply_layout).performClick();
        PostReplyDetailActivity reply = start(PostReplyDetailActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("打完别洗澡", text(list(reply, 1), 0, R.id.post_reply_content));
    }

    private static String dialogText() {
        // Reads the content view of the most recent dialog; no dialog or no such view gives a
        // NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
    }

    @Test
    public void anEmptyOrShortPostIsRefusedWithTheAppsOwnMessages() {
        // No user is registered yet, so sending from this editor sends the user to the login
        // screen first.
        EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class).setup().get();
        type(edit, R.id.edit_text_title, "狗狗不吃饭怎么办");
        type(edit, R.id.edit_text, "好几天了");
        waitAfterClick();
        Net.click(edit.getWindow().getDecorView(), R.id.title_bar_right);
        assertEquals(LoginActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        register("13800138000");
        // Two characters, under the five-character minimum the dialog states.
        type(edit, R.id.edit_text_title, "狗狗");
        waitAfterClick();
        Net.click(edit.getWindow().getDecorView(), R.id.title_bar_right);
        assertEquals("抱歉！标题最少5个字哦～", dialogText());

        type(edit, R.id.edit_text_title, "狗狗不吃饭怎么办");
        // An empty body is refused on the device with its own dialog, before any request goes out.
        type(edit, R.id.edit_text, "");
        waitAfterClick();
        Net.click(edit.getWindow().getDecorView(), R.id.title_bar_right);
        assertEquals("抱歉！你没有输入内容哦～", dialogText());

        // only blanks: the app sends it, the server refuses it
        type(edit, R.id.edit_text, "   ");
        waitAfterClick();
        Net.click(edit.getWindow().getDecorView(), R.id.title_bar_right);
        Net.await(() -> "请输入内容".equals(ShadowToast.getTextOfLatestToast()));
        // The refused post leaves the editor open and writes nothing to the post table, which
        // started empty.
        assertFalse(edit.isFinishing());
        assertTrue(Store.all("post").isEmpty());
    }

    @Test
    public void textTypedOverADraftStaysWhenComingBackFromThePictureChooser() {
        ActivityController<EditPostActivity> left = Robolectric.buildActivity(EditPostActivity.class).setup();
        type(left.get(), R.id.edit_text_title, "狗狗不爱喝水怎么办");
        type(left.get(), R.id.edit_text, "草稿内容");
        left.pause().stop().destroy(); // left unsent: kept as a draft

        // A new editor opens with the unsent draft's title already filled in.
        ActivityController<EditPostActivity> controller = Robolectric.buildActivity(EditPostActivity.class).setup();
        EditPostActivity edit = controller.get();
        TextView title = (TextView) edit.findViewById(R.id.edit_text_title);
        TextView content = (TextView) edit.findViewById(R.id.edit_text);
        assertEquals("狗狗不爱喝水怎么办", title.getText().toString());
        type(edit, R.id.edit_text_title, "狗狗三天不爱喝水了");
        type(edit, R.id.edit_text, "改过的内容");
        ((ViewGroup) edit.findViewById(R.id.submit_question_camera)).getChildAt(0).performClick();
        assertEquals(ImageSelectActivity.class.getName(),
                shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
        controller.pause().stop().restart().resume(); // back from the chooser
        // If returning from the chooser loaded the draft again, the fields would show the draft
        // instead of the edits typed after it.
        assertEquals("狗狗三天不爱喝水了", title.getText().toString());
        assertEquals("改过的内容", content.getText().toString());
    }

    @Test
    public void anAgreeCountsOncePerUserAndCanBeTakenBack() {
        register("13800138000");
        sendPost("狗狗能吃水果吗", "苹果香蕉");
        sendReply(lastId("post", "pid"), "苹果可以去核");
        // The intent carries only the reply id, so it serves every user and screen below.
        Intent intent = new Intent().putExtra("reply_id", lastId("post_reply", "rid"));
        register("13800138001");
        // two screens of the same reply, both opened before agreeing
        PostReplyDetailActivity first = Robolectric.buildActivity(PostReplyDetailActivity.class, intent).setup().get();
        PostReplyDetailActivity second = Robolectric.buildActivity(PostReplyDetailActivity.class, intent).setup().get();
        list(first, 1);
        list(second, 1);
        // Both screens were loaded before any agree, yet the second tap still ends at 1 and the
        // store keeps a single record, so a repeat from the same user is not counted again.
        for (PostReplyDetailActivity screen : Arrays.asList(first, second)) {
            waitAfterClick();
            Net.click(screen.getWindow().getDecorView(), R.id.tz_detail_zanlayout);
            Net.await(() -> "1".equals(((TextView) screen.findViewById(R.id.tz_detail_zan)).getText().toString()));
        }
        assertEquals(1, Store.all("reply_agree").size());

        register("13800138002");
        // A third user sees the one agree, raises it to 2, and tapping again takes theirs back to
        // 1, removing only their own record.
        PostReplyDetailActivity other = Robolectric.buildActivity(PostReplyDetailActivity.class, intent).setup().get();
        list(other, 1);
        assertEquals("1", ((TextView) other.findViewById(R.id.tz_detail_zan)).getText().toString());
        waitAfterClick();
        Net.click(other.getWindow().getDecorView(), R.id.tz_detail_zanlayout);
        Net.await(() -> "2".equals(((TextView) other.findViewById(R.id.tz_detail_zan)).getText().toString()));
        waitAfterClick();
        Net.click(other.getWindow().getDecorView(), R.id.tz_detail_zanlayout);
        Net.await(() -> "1".equals(((TextView) other.findViewById(R.id.tz_detail_zan)).getText().toString()));
        assertEquals(1, Store.all("reply_agree").size());
    }

    @Test
    public void hotListsPostsByRepliesAndMyPostsNeedALogin() {
        register("13800138000");
        // The first user writes the first post; the second user writes the second post and replies
        // to the first.
        sendPost("第一个帖子的标题", "内容一");
        long first = lastId("post", "pid");
        register("13800138001");
        sendPost("第二个帖子的标题", "内容二");
        sendReply(first, "回复第一个帖子");
        Config.saveUserToken(DogDoctor.instance(), "");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullRefreshLayout feed = (PullRefreshLayout) openPosts(main).getView().findViewById(R.id.listview);
        Net.await(() -> count(feed) == 1);
        item(feed, 0).findViewById(R.id.post_newest_text).performClick();
        // Three rows: the header and both posts, newest first.
        Net.await(() -> count(feed) == 3);
        idle(100);
        assertEquals("第二个帖子的标题", text(feed, 1, R.id.post_title_text));
        item(feed, 0).findViewById(R.id.post_hot_text).performClick();
        idle(100);
        // Hot order puts the post with a reply first, although it is the older one.
        Net.await(() -> "第一个帖子的标题".equals(text(feed, 1, R.id.post_title_text)));

        item(feed, 0).findViewById(R.id.my_post_text).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // logIn rather than register, since this user already exists.
        logIn("13800138001");
        item(feed, 0).findViewById(R.id.my_post_text).performClick();
        // Only this user's own post is listed: two rows with the header.
        Net.await(() -> count(feed) == 2);
        idle(100);
        assertEquals("第二个帖子的标题", text(feed, 1, R.id.post_title_text));
    }

    @Test
    public void replyingCommentingAndFollowingAskALoggedOutUserToLogIn() {
        register("13800138000");
        sendPost("狗狗怕打雷怎么办", "一打雷就躲");
        long pid = lastId("post", "pid");
        sendReply(pid, "抱着安抚一下");
        long rid = lastId("post_reply", "rid");
        Config.saveUserToken(DogDoctor.instance(), "");

        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("post_id", pid)).setup().get();
        // Two rows: the post head and its reply; the user is logged out from here on.
        PullRefreshLayout replies = list(detail, 2);
        item(replies, 0).findViewById(R.id.icon_add_reply).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        waitAfterClick();
        // Tapping the agree count on a reply row sends a logged-out user to the login screen as
        // well.
        item(replies, 1).findViewById(R.id.zan_num).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        PopupWindow menu = openMenu(detail);
        waitAfterClick();
        menu.getContentView().findViewById(R.id.pop_shoucang_layout).performClick();
        // The menu action starts the login screen from the application context, and only after
        // some work, so the next started intent is awaited there.
        Net.await(() -> shadowOf(DogDoctor.instance()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(DogDoctor.instance()).getNextStartedActivity().getComponent().getClassName());

        PostReplyDetailActivity reply = Robolectric.buildActivity(PostReplyDetailActivity.class,
                new Intent().putExtra("reply_id", rid)).setup().get();
        list(reply, 1);
        type(reply, R.id.edittext, "我也想知道");
        waitAfterClick();
        Net.click(reply.getWindow().getDecorView(), R.id.submit);
        Net.await(() -> shadowOf(DogDoctor.instance()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(DogDoctor.instance()).getNextStartedActivity().getComponent().getClassName());
        // None of the refused actions reached the backend: no follow and no comment were stored.
        assertTrue(Store.all("post_follow").isEmpty());
        assertTrue(Store.all("reply_comment").isEmpty());
    }
}
