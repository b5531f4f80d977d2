/*
 * Tests circles, their posts and replies, users' pages and inviting friends, each against a
 * backend that setUp asks Net for afresh. Setup that needs no screen goes through send, which
 * posts the request with the app's NetworkRequest as the logged-in user; circle and post build on
 * send. Screens are built with Robolectric, and each next screen comes from the intent its caller
 * recorded, passed through start so the target class is checked. The list helpers take positions
 * that leave out header and footer views and add the header count back before clicking. Tests
 * switch users with register and logIn, so the order of those calls decides who acts.
 */
package com.taltatia.ddoctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.activity.MyfriendlistActivity;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.circle.ChattingActivity;
import com.taltatia.ddoctor.circle.CircleAddActivity;
import com.taltatia.ddoctor.circle.CircleCreateActivity;
import com.taltatia.ddoctor.circle.CircleDetailsActivity;
import com.taltatia.ddoctor.circle.CircleInfoActivity;
import com.taltatia.ddoctor.circle.CircleListFragment;
import com.taltatia.ddoctor.circle.CircleMemberActivity;
import com.taltatia.ddoctor.circle.CircleSearchActivity;
import com.taltatia.ddoctor.circle.MyPostActivity;
import com.taltatia.ddoctor.circle.PhotoGridActivity;
import com.taltatia.ddoctor.circle.PostCreateActivity;
import com.taltatia.ddoctor.circle.PostDetailsActivity;
import com.taltatia.ddoctor.circle.PostRelateView;
import com.taltatia.ddoctor.circle.UserCircleActivity;
import com.taltatia.ddoctor.circle.UserPageActivity;
import com.taltatia.ddoctor.circle.WrzGridActivity;
import com.taltatia.ddoctor.model.Circle;
import com.taltatia.ddoctor.model.CircleReply;
import com.taltatia.ddoctor.model.PostItem;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.question.QuestionActivity;
import com.taltatia.ddoctor.question.QuestionDetailActivity;
import com.taltatia.ddoctor.view.slidingmenu.SlidingMenu;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ddoctor.backend.Circles;

import static com.taltatia.ddoctor.Net.logIn;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Circles: creating, finding and joining one, its info, members and managers, posting and replying in it, users' circle
 *  pages; and the friends a user invites to reply to a post. */
@RunWith(RobolectricTestRunner.class)
public class CirclesTest {
    private static final String OWNER = "13700000001";
    private static final String MEMBER = "13700000002";
    /**
     * Base address that send puts before every request path.
     */
    private static final String HOST = "http://app.petclinic.example";

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    /** Sends a request as the app's screens do, as the logged-in user (setup only); answers the reply's data. */
    private static JSONObject send(String path, String... params) {
        // A one-element array so the response callback, a lambda, can hand the reply back to this
        // method.
        final String[] reply = new String[1];
        Map<String, String> form = new HashMap<>();
        // Params come in name/value pairs: ("cid", "7") gives the form {cid=7}. An odd count fails
        // at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        NetworkRequest.post(HOST + path, form, response -> reply[0] = response, null);
        // The callback runs on a later turn, so the test waits until it has stored a reply.
        Net.await(() -> reply[0] != null);
        try {
            // optJSONObject answers null when the reply has no "data" object.
            return new JSONObject(reply[0]).optJSONObject("data");
        } catch (Exception e) {
            // A reply that is not JSON fails the test here instead of being returned.
            throw new AssertionError(e);
        }
    }

    private static long circle(String name) {
        // optLong answers 0 when the reply's data has no "cid".
        return send("/circle/v1/add", "name", name, "introduction", "金毛主人交流", "tags", "金毛", "location", "010").optLong("cid");
    }

    private static long post(long cid, String title) {
        // The content is the title wrapped in a paragraph tag, which is the shape a post page
        // later renders as HTML.
        return send("/circle/v1/postadd", "cid", String.valueOf(cid), "title", title, "content", "<p>" + title + "</p>").optLong("pid");
    }

    /**
     * Writes a real 40 by 30 JPEG of one colour to a temp file, so the post screen has an actual
     * image file to read and upload.
     */
    private static String pictureFile() throws Exception {
        File file = File.createTempFile("dog", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff996633);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks the intent targets the expected screen before building it, so a tap that opened
        // the wrong screen fails here and not in a later cast.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static CircleDetailsActivity openCircle(long cid) {
        CircleDetailsActivity details = Robolectric.buildActivity(CircleDetailsActivity.class,
                new Intent().putExtra("circle_id", cid)).setup().get();
        // The title label stays empty until the circle has loaded.
        Net.await(() -> text(details, R.id.label_title).length() > 0);
        return details;
    }

    /** The button a screen put on the right of its title bar. */
    private static void clickTitleButton(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.title_bar_menu)).getChildAt(0).performClick();
        // Lets the click's posted work, such as a toast or a started request, run before the test
        // checks for it.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The items of a list without its header and footer views. */
    private static Adapter items(Activity activity, int id) {
        Adapter adapter = ((AdapterView<?>) activity.findViewById(id)).getAdapter();
        // A ListView with headers or footers wraps its adapter; unwrapping it means a list showing
        // one post and one footer counts 1, not 2.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static View row(Activity activity, int id, int position) {
        ListView list = (ListView) activity.findViewById(id);
        return items(activity, id).getView(position, null, list);
    }

    private static void clickItem(Activity activity, int id, int position) {
        ListView list = (ListView) activity.findViewById(id);
        // performItemClick takes raw positions that include header rows: with one header, item 0
        // is clicked as position 1.
        list.performItemClick(null, position + list.getHeaderViewsCount(), 0);
    }

    private static void longClickItem(Activity activity, int id, int position) {
        ListView list = (ListView) activity.findViewById(id);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position + list.getHeaderViewsCount(), 0);
        // Delete and quit go through a confirm dialog, so the helper taps its confirm button right
        // after the long click.
        ChatTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
    }

    @Test
    public void aCircleCreatedIsAmongTheHotOnesAndFoundByItsName() {
        register(OWNER);
        CircleCreateActivity create = Robolectric.buildActivity(CircleCreateActivity.class).setup().get();
        // With the form empty, the first check asks for the name; once the name is typed, the next
        // tap asks for the introduction. Only then are introduction and tag filled in and the
        // circle created.
        clickTitleButton(create);
        assertEquals("请输入圈子名称", ShadowToast.getTextOfLatestToast());
        type(create, R.id.edit_text, "北京金毛圈");
        clickTitleButton(create);
        assertEquals("请输入圈子简介", ShadowToast.getTextOfLatestToast());
        type(create, R.id.brief_edit_text, "金毛主人交流");
        type(create, R.id.tag_edit_text, "金毛");
        clickTitleButton(create);
        // The screen closes only after the server accepts the circle, so waiting on isFinishing
        // waits for that answer.
        Net.await(create::isFinishing);
        assertEquals(CircleCreateActivity.RESULT_CODE_SUCCESS, shadowOf(create).getResultCode());
        assertEquals("圈子已创建", ShadowToast.getTextOfLatestToast());

        register(MEMBER);
        CircleAddActivity add = Robolectric.buildActivity(CircleAddActivity.class).setup().get();
        // Runs the posted work that attaches the two fragments before the loop reads their views.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : add.getSupportFragmentManager().getFragments()) {
            // recommended (the user's city, not joined yet) and hottest
            ListView list = (ListView) fragment.getView().findViewById(R.id.list_circles);
            Net.await(() -> list.getAdapter().getCount() == 1);
            assertEquals("北京金毛圈", ((Circle) list.getAdapter().getItem(0)).name);
            assertTrue(fragment instanceof CircleListFragment);
        }
        // Confirms exactly two fragments, so the loop above checked both lists.
        assertEquals(2, add.getSupportFragmentManager().getFragments().size());

        // Unlike clickTitleButton, this taps the menu container itself, which is what this screen
        // listens on.
        add.findViewById(R.id.title_bar_menu).performClick();
        CircleSearchActivity search = start(CircleSearchActivity.class, shadowOf(add).getNextStartedActivity());
        type(search, R.id.edit_search, "泰迪");
        Net.click(search.getWindow().getDecorView(), R.id.btn_search);
        Net.await(() -> "没有找到相关的圈子".equals(ShadowToast.getTextOfLatestToast()));
        type(search, R.id.edit_search, "金毛");
        Net.click(search.getWindow().getDecorView(), R.id.btn_search);
        Net.await(() -> items(search, R.id.search_list).getCount() == 1);
        View row = row(search, R.id.search_list, 0);
        assertEquals("北京金毛圈", text(row, R.id.label_name));
        // One member: the owner who created it, since MEMBER has not joined.
        assertEquals("1位成员", text(row, R.id.label_member_num));
        clickItem(search, R.id.search_list, 0);
        CircleDetailsActivity details = start(CircleDetailsActivity.class, shadowOf(search).getNextStartedActivity());
        Net.await(() -> "北京金毛圈".equals(text(details, R.id.label_title)));
    }

    @Test
    public void aMemberPostsInACircleAndRepliesToAPost() {
        register(OWNER);
        long cid = circle("北京金毛圈");
        register(MEMBER);
        CircleDetailsActivity details = openCircle(cid);
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_circle_add).getVisibility());
        clickTitleButton(details);
        // Before joining, the title button only shows this toast and starts no post screen.
        assertEquals("加入圈子后才能发帖", ShadowToast.getTextOfLatestToast());

        Net.click(details.getWindow().getDecorView(), R.id.btn_circle_add);
        Net.await(() -> "已加入圈子".equals(ShadowToast.getTextOfLatestToast()));
        // After joining, the quit button takes the join button's place.
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_circle_delete).getVisibility());

        clickTitleButton(details);
        // The post screen is started for a result, so the test keeps that intent and later passes
        // it back to receiveResult.
        Intent write = shadowOf(details).getNextStartedActivityForResult().intent;
        PostCreateActivity create = start(PostCreateActivity.class, write);
        type(create, R.id.edit_content, "每天要梳毛吗");
        clickTitleButton(create);
        // Content alone is not enough; the post screen asks for a title first.
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        type(create, R.id.edit_title, "金毛掉毛怎么办");
        clickTitleButton(create);
        Net.await(create::isFinishing);
        // Handing the success result back to the details screen is what makes it reload its posts,
        // so the new post shows up.
        shadowOf(details).receiveResult(write, PostCreateActivity.RESULT_CODE_SUCCESS, null);
        Net.await(() -> items(details, R.id.post_list).getCount() == 1);
        View row = row(details, R.id.post_list, 0);
        assertEquals("金毛掉毛怎么办", text(row, R.id.post_title));
        assertEquals("北京金毛圈", text(row, R.id.circle_name));

        clickItem(details, R.id.post_list, 0);
        PostDetailsActivity post = start(PostDetailsActivity.class, shadowOf(details).getNextStartedActivity());
        Net.await(() -> text(post, R.id.label_name).length() > 0);
        // The post body is loaded into the WebView as a page built around the title and the HTML
        // content sent.
        String page = shadowOf((WebView) post.findViewById(R.id.post_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("金毛掉毛怎么办") && page.contains("<p>每天要梳毛吗</p>"));
        assertEquals("北京金毛圈", text(post, R.id.label_circle_name));

        type(post, R.id.edit_reply, "我家也掉毛");
        Net.click(post.getWindow().getDecorView(), R.id.btn_reply);
        Net.await(() -> items(post, R.id.post_list).getCount() == 1);
        logIn(OWNER);
        // Reopening with the same intent as OWNER shows the reply as stored on the server: floor
        // 1, and one reply counted.
        PostDetailsActivity again = start(PostDetailsActivity.class, post.getIntent());
        Net.await(() -> items(again, R.id.post_list).getCount() == 1);
        CircleReply reply = (CircleReply) items(again, R.id.post_list).getItem(0);
        assertEquals("我家也掉毛", reply.content);
        assertEquals(1, reply.floor);
        assertEquals("1条回复", text(again, R.id.label_reply_nums));
    }

    @Test
    public void aCirclesInfoShowsItsMembersAndManagers() throws Exception {
        long owner = register(OWNER);
        long cid = circle("北京金毛圈");
        register(MEMBER);
        // MEMBER joins through the request alone, making two members counting the owner.
        send("/circle/v1/join", "cid", String.valueOf(cid));
        // Makes the owner a manager straight through the backend, as no screen here does it.
        Circles.appointManager(cid, owner, 0, "帮主");

        CircleDetailsActivity details = openCircle(cid);
        assertEquals("2位成员", text(details, R.id.label_member_num));
        details.findViewById(R.id.circle_header).performClick();
        CircleInfoActivity info = start(CircleInfoActivity.class, shadowOf(details).getNextStartedActivity());
        Net.await(() -> text(info, R.id.circle_member).length() > 0);
        assertEquals("成员 2人", text(info, R.id.circle_member));
        assertEquals("金毛主人交流", text(info, R.id.circle_info_txt));
        assertEquals("帮主：狗友0001", text(info, R.id.wrz1_title));
        // The test expects the info screen to have no view with this id for a circle set up this
        // way.
        assertEquals(null, info.findViewById(R.id.zuoshi_group));

        Net.click(info.getWindow().getDecorView(), R.id.member_group);
        CircleMemberActivity members = start(CircleMemberActivity.class, shadowOf(info).getNextStartedActivity());
        Net.await(() -> items(members, R.id.member_list).getCount() == 2);
        // Members are listed with the owner first, so position 1 is MEMBER.
        assertEquals("狗友0002", text(row(members, R.id.member_list, 1), R.id.label_name));
        clickItem(members, R.id.member_list, 0);
        // Tapping a member opens a chat with that member, here the owner at position 0.
        assertEquals(owner, shadowOf(members).getNextStartedActivity().getLongExtra("to_user_id", 0));
    }

    @Test
    public void aUsersPageShowsTheirCirclesPostsRepliesAndManagerPosts() throws Exception {
        long owner = register(OWNER);
        long cid = circle("北京金毛圈");
        // a post with a picture chosen from the album
        PostCreateActivity create = Robolectric.buildActivity(PostCreateActivity.class,
                new Intent().putExtra("circle_id", cid)).setup().get();
        type(create, R.id.edit_title, "金毛掉毛怎么办");
        // The photo button starts the image picker for a result; receiveResult returns one picked
        // file, the way the album would.
        Net.click(create.getWindow().getDecorView(), R.id.btn_photo);
        PicModel picture = new PicModel();
        picture.srcPath = pictureFile();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, BaseActivity.RESULT_CODE_IMAGEARRAY,
                new Intent().putParcelableArrayListExtra(BaseActivity.BUNDLE_IMAGEARRAY, new ArrayList<>(Arrays.asList(picture))));
        // The chosen picture goes into the content as text starting with an image marker, which
        // shows the result was handled.
        Net.await(() -> text(create, R.id.edit_content).startsWith("[image"));
        clickTitleButton(create);
        Net.await(create::isFinishing);
        // Reads the new post's pid from the first post in the circle's info, since the post was
        // made through the screen and not through send.
        long pid = send("/circle/v1/info", "cid", String.valueOf(cid)).optJSONArray("posts").optJSONObject(0).optLong("pid");
        // A reply by the owner to their own post, so the page later counts one reply.
        send("/circle/v1/replyadd", "pid", String.valueOf(pid), "content", "自己顶一下");
        Circles.appointManager(cid, owner, 1, "左使");
        // Registering MEMBER logs in as someone else, so the owner's page is seen by another user.
        register(MEMBER);

        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("to_user_id", owner)).setup().get();
        Net.await(() -> text(page, R.id.label_name).length() > 0);
        assertEquals("狗友0001", text(page, R.id.label_name));
        assertEquals("帖子 1", text(page, R.id.post_count));
        assertEquals("回复 1", text(page, R.id.reply_count));
        assertEquals(View.VISIBLE, page.findViewById(R.id.circle_container).getVisibility());

        assertEquals("共1个", text(page, R.id.pic_count));
        Net.click(page.getWindow().getDecorView(), R.id.pic_container);
        Intent photos = shadowOf(page).getNextStartedActivity();
        assertEquals(PhotoGridActivity.class.getName(), photos.getComponent().getClassName());
        // The picked file was uploaded: the photo grid gets server paths, not the local temp file.
        assertTrue(photos.getStringArrayListExtra("image_list").get(0).startsWith("upload/"));

        Net.click(page.getWindow().getDecorView(), R.id.circle_container);
        UserCircleActivity circles = start(UserCircleActivity.class, shadowOf(page).getNextStartedActivity());
        assertEquals("北京金毛圈", ((Circle) items(circles, R.id.list_view).getItem(0)).name);

        Net.click(page.getWindow().getDecorView(), R.id.reply_count);
        MyPostActivity replied = start(MyPostActivity.class, shadowOf(page).getNextStartedActivity());
        // The replies list holds the post replied to, by its title.
        Net.await(() -> items(replied, R.id.my_post_list).getCount() == 1);
        assertEquals("金毛掉毛怎么办", ((PostItem) items(replied, R.id.my_post_list).getItem(0)).title);

        Net.click(page.getWindow().getDecorView(), R.id.wrz_container);
        WrzGridActivity wrz = start(WrzGridActivity.class, shadowOf(page).getNextStartedActivity());
        // One item in this grid after the owner was made a manager.
        assertEquals(1, items(wrz, R.id.grid_view).getCount());

        Net.click(page.getWindow().getDecorView(), R.id.btn_chatting);
        ChattingActivity chat = start(ChattingActivity.class, shadowOf(page).getNextStartedActivity());
        assertEquals(owner, chat.getIntent().getLongExtra("to_user_id", 0));
    }

    @Test
    public void myOwnPageOffersNoChatAndMyOwnCircleNoJoinOrQuit() {
        long owner = register(OWNER);
        long cid = circle("北京金毛圈");
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("to_user_id", owner)).setup().get();
        Net.await(() -> text(page, R.id.label_name).length() > 0);
        Net.click(page.getWindow().getDecorView(), R.id.btn_chatting);
        // On one's own page the chat button only shows this toast.
        assertEquals("不能给自己发私信", ShadowToast.getTextOfLatestToast());

        CircleDetailsActivity details = openCircle(cid);
        // The owner can neither join nor quit their own circle, so both buttons are hidden.
        assertEquals(View.GONE, details.findViewById(R.id.btn_circle_add).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_circle_delete).getVisibility());
    }

    @Test
    public void aMemberQuitsAndOnlyWritersOrTheOwnerDeletePostsAndReplies() {
        register(OWNER);
        long cid = circle("北京金毛圈");
        post(cid, "金毛掉毛怎么办");
        register(MEMBER);
        send("/circle/v1/join", "cid", String.valueOf(cid));
        CircleDetailsActivity details = openCircle(cid);
        Net.await(() -> items(details, R.id.post_list).getCount() == 1);
        longClickItem(details, R.id.post_list, 0);
        // A plain member cannot delete the owner's post; the attempt ends in this toast.
        Net.await(() -> "只能删除自己的帖子".equals(ShadowToast.getTextOfLatestToast()));

        Net.click(details.getWindow().getDecorView(), R.id.btn_circle_delete);
        Net.await(() -> "已退出圈子".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_circle_add).getVisibility());
        clickTitleButton(details);
        // After quitting, posting is blocked again as for any non-member.
        assertEquals("加入圈子后才能发帖", ShadowToast.getTextOfLatestToast());

        // Having quit, MEMBER can still open a post and reply to it.
        clickItem(details, R.id.post_list, 0);
        PostDetailsActivity post = start(PostDetailsActivity.class, shadowOf(details).getNextStartedActivity());
        type(post, R.id.edit_reply, "路过");
        Net.click(post.getWindow().getDecorView(), R.id.btn_reply);
        Net.await(() -> items(post, R.id.post_list).getCount() == 1);

        logIn(OWNER);
        CircleDetailsActivity mine = openCircle(cid);
        Net.await(() -> items(mine, R.id.post_list).getCount() == 1);
        clickItem(mine, R.id.post_list, 0);
        PostDetailsActivity minePost = start(PostDetailsActivity.class, shadowOf(mine).getNextStartedActivity());
        Net.await(() -> items(minePost, R.id.post_list).getCount() == 1);
        // The owner deletes MEMBER's reply, which the post screen removes from its list.
        longClickItem(minePost, R.id.post_list, 0);
        Net.await(() -> items(minePost, R.id.post_list).getCount() == 0);
        assertEquals("回复已删除", ShadowToast.getTextOfLatestToast());
        // The circle screen opened earlier is still in use, so the owner's own post is deleted
        // from it.
        longClickItem(mine, R.id.post_list, 0);
        Net.await(() -> items(mine, R.id.post_list).getCount() == 0);
        assertEquals("帖子已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQuestionAskedAboutAPostIsAmongItsRelatedOnes() {
        register(OWNER);
        long pid = post(circle("北京金毛圈"), "金毛掉毛怎么办");
        PostDetailsActivity page = Robolectric.buildActivity(PostDetailsActivity.class,
                new Intent().putExtra("post_id", pid)).setup().get();
        Net.await(() -> text(page, R.id.label_name).length() > 0);
        Net.click(page.getWindow().getDecorView(), R.id.btn_call_doctor);
        // Asking a doctor starts the question screen for a result and passes it the post's id.
        Intent ask = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(QuestionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(pid, ask.getLongExtra("post_id", 0));
        // the question that screen sends about the post
        long qid = send("/question/v1/add", "content", "掉毛是不是缺营养", "family", "1",
                "circle_post_id", String.valueOf(pid)).optLong("qid");
        // Returning OK to the post page stands for the question having been asked.
        shadowOf(page).receiveResult(ask, Activity.RESULT_OK, null);

        // On this screen the title button opens the sliding menu that holds the related questions.
        clickTitleButton(page);
        SlidingMenu menu = (SlidingMenu) page.findViewById(R.id.sliding_menu);
        assertTrue(menu.isMenuShowing());
        ListView related = null;
        // The related list is the first child of the menu's PostRelateView.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof PostRelateView) {
                related = (ListView) ((ViewGroup) menu.getChildAt(i)).getChildAt(0);
            }
        }
        // An effectively final copy, so the lambda below can use it.
        ListView questions = related;
        Net.await(() -> questions.getAdapter().getCount() == 1);
        assertTrue(((CircleReply) questions.getAdapter().getItem(0)).content.contains("掉毛是不是缺营养"));
        questions.performItemClick(null, 0, 0);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The question id is passed as an int extra, unlike the long post ids.
        assertEquals(qid, detail.getIntExtra("qid", 0));
    }

    @Test
    public void friendsAreInvitedToReplyToAHomePostFromItsPage() {
        long friend = register(MEMBER);
        register(OWNER);
        // Following MEMBER puts them in OWNER's friend list, the one the invite screen shows.
        send("/user/v1/followadd", "fuid", String.valueOf(friend));
        long pid = send("/post/v1/addpost", "title", "狗狗可以吃鸡蛋吗", "content", "蛋黄还是蛋白").optLong("pid");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("post_id", pid)).setup().get();
        RecyclerView cards = ((PullRefreshLayout) detail.findViewById(R.id.list)).getRecyclerView();
        Net.await(() -> cards.getAdapter().getItemCount() > 0);
        // Runs the layout work posted in the next 100 ms, so the RecyclerView has a view holder
        // for position 0.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon_invite_reply).performClick();
        MyfriendlistActivity friends = start(MyfriendlistActivity.class, shadowOf(detail).getNextStartedActivity());
        Net.await(() -> items(friends, R.id.list_view).getCount() == 1);
        friends.findViewById(R.id.title_bar_right).performClick();
        // Confirming with nobody selected shows this toast and does not close the screen.
        assertEquals("你没有选择好友", ShadowToast.getTextOfLatestToast());

        View row = row(friends, R.id.list_view, 0);
        assertEquals("狗友0002", text(row, R.id.user_name));
        ((ListView) friends.findViewById(R.id.list_view)).performItemClick(row, 0, 0);
        friends.findViewById(R.id.title_bar_right).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // After selecting the one friend, confirming opens a dialog that counts one person.
        assertEquals("共1人", text(dialog, R.id.invit_count));
        Net.click(dialog, R.id.send_post);
        // Sending the invitation closes the friend list.
        assertTrue(friends.isFinishing());
    }
}
