package com.taltatia.ddoctor;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.taltatia.ddoctor.activity.EditPostActivity;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.home.PostFragment;
import com.taltatia.ddoctor.login.RegisterActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import ddoctor.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers a user through the app's register screen, which logs the user in. */
    private void login(String phone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edit_phone, phone);
        Net.click(register.getWindow().getDecorView(), R.id.btn_validate);
        Net.await(() -> Backend.smsCode(phone) != null);
        type(register, R.id.edit_code, Backend.smsCode(phone));
        type(register, R.id.edit_password, "secret1");
        Net.click(register.getWindow().getDecorView(), R.id.btn_submit);
        Net.await(register::isFinishing);
    }

    /** Writes a post on the app's post screen. */
    private void writePost(String title, String content) {
        EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class).setup().get();
        type(edit, R.id.edit_text_title, title);
        type(edit, R.id.edit_text, content);
        waitAfterClick();
        Net.click(edit.getWindow().getDecorView(), R.id.title_bar_right);
        Net.await(edit::isFinishing);
    }

    /** Posts through the request the post screen sends (setup only). */
    private static void sendPost(String title, String content) {
        final String[] reply = new String[1];
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("DUID", Config.getUserToken(DogDoctor.instance()));
        params.put("title", title);
        params.put("content", content);
        NetworkRequest.post("http://app.vetclinic.example/post/v1/addpost", params, response -> reply[0] = response, null);
        Net.await(() -> reply[0] != null);
    }

    /** The app ignores a click that comes within half a second of the last one (Utils.isFastClick). */
    private static void waitAfterClick() {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(600);
    }

    private static void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The home tab's post page ("宠经验"), opened by its tab. */
    private PostFragment openPosts(MainActivity main) {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_nav);
        tabs.getChildAt(1).performClick();
        idle(100);
        return fragment(main, PostFragment.class);
    }

    private static List<String> texts(View view) {
        return Start.visibleTexts(view);
    }

    /** Pulls a list down past its header and lets go, as a finger does. */
    private static void pullDown(PullRefreshLayout layout) {
        idle(1500);
        long time = android.os.SystemClock.uptimeMillis();
        float[] ys = {20, 60, 400, 800};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, 100, ys[i], 0));
            layout.computeScroll();
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 800, 0));
    }

    /** Scrolls a list to its end, where it asks for more. */
    private static void scrollToEnd(PullRefreshLayout layout) {
        RecyclerView recyclerView = layout.getRecyclerView();
        recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        idle(2000);
    }

    private static int count(PullRefreshLayout layout) {
        return layout.getRecyclerView().getAdapter().getItemCount();
    }

    @Test
    public void theFeedShowsBannersAndPostsOfTheChosenTypeRefreshedAndExtended() throws Exception {
        login("13800138000");
        for (int i = 1; i <= 11; i++) {
            sendPost("狗狗的第" + i + "个问题", "内容" + i);
        }
        Backend.publishBanner("local", "http://img.example/b1.jpg", "遛狗", "walk");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(java.util.Arrays.asList("晒萌图", "宠经验"), texts(main.findViewById(R.id.main_nav)));
        PostFragment posts = openPosts(main);
        PullRefreshLayout list = (PullRefreshLayout) posts.getView().findViewById(R.id.listview);
        // featured posts first: none is featured yet, the list holds the banners' header
        Net.await(() -> count(list) == 1);
        idle(100);
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("精华", "热门", "最新", "我的帖子")));

        list.getRecyclerView().getChildAt(0).findViewById(R.id.post_newest_text).performClick();
        Net.await(() -> count(list) == 11);
        idle(100);
        assertTrue(texts(list).contains("狗狗的第11个问题"));
        assertEquals("狗狗的第11个问题", text(list, 1, R.id.post_title_text));

        scrollToEnd(list);
        Net.await(() -> count(list) == 12);
        System.out.println(texts(list));

        writePost("新写的一个帖子标题", "新内容");
        list.getRecyclerView().scrollToPosition(0);
        idle(100);
        pullDown(list);
        Net.await(() -> count(list) == 11 && "新写的一个帖子标题".equals(text(list, 1, R.id.post_title_text)));
    }

    private static String text(PullRefreshLayout layout, int position, int id) {
        RecyclerView.ViewHolder holder = layout.getRecyclerView().findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((android.widget.TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
