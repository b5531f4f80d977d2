package com.taltatia.ddoctor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.activity.EditPostActivity;
import com.taltatia.ddoctor.activity.SearchActivity;
import com.taltatia.ddoctor.activity.SearchAllActivity;
import com.taltatia.ddoctor.activity.SearchPostActivity;
import com.taltatia.ddoctor.ask.AskActivity;
import com.taltatia.ddoctor.post.PostDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home search: posts by a word, the search history and the hot words, the full post list. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The logged-in user writes a post with the request the post screen makes; returns its pid. */
    static long writePost(String title, String content) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("content", content);
        return new JSONObject(FindTest.post("http://app.vetclinic.example/post/v1/addpost", params))
                .getJSONObject("data").getLong("pid");
    }

    /** The home tab's search icon opens the search screen. */
    private static SearchActivity openSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Net.click(root(main), R.id.icon_search);
        return start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Types a word on the search screen and searches it: the results screen opens. */
    private static SearchAllActivity search(SearchActivity search, String word) {
        type(search, R.id.et_search, word);
        Net.click(root(search), R.id.btn_search);
        Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
        // back from the results, the search screen shows its history again
        shadowOf(search).receiveResult(intent, Activity.RESULT_CANCELED, null);
        return start(SearchAllActivity.class, intent);
    }

    private static List<String> texts(ViewGroup rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }

    @Test
    public void aWordSearchedFromTheHomeTabListsTheMatchingPostsAndOpensOne() throws Exception {
        FindTest.login("13800138100");
        long pid = writePost("狗狗拉肚子怎么办", "吃坏了东西");
        writePost("猫咪打喷嚏了", "着凉了");

        SearchAllActivity results = search(openSearch(), "拉肚子");
        ViewGroup posts = (ViewGroup) results.findViewById(R.id.search_post_linear);
        Net.await(() -> posts.findViewById(R.id.seaerch_item_post) != null);
        assertEquals(Arrays.asList("狗狗拉肚子怎么办"), texts(posts, R.id.tz_question));
        assertEquals(View.GONE, results.findViewById(R.id.post_all).getVisibility());

        posts.getChildAt(0).performClick();
        Intent detail = shadowOf(results).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(pid, detail.getLongExtra("post_id", 0));
        // fewer than three posts: the rows to write a post and to ask a vet
        Net.click(posts, R.id.search_add_post);
        assertEquals(EditPostActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        Net.click(root(results), R.id.search_add_question);
        assertEquals(AskActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchedWordsMakeTheHistoryAndTheHotWordsWhichSearchAgain() throws Exception {
        FindTest.login("13800138101");
        writePost("狗狗拉肚子怎么办", "吃坏了东西");
        SearchActivity search = openSearch();
        search(search, "拉肚子");
        SearchAllActivity results = search(search, "打喷嚏");
        // searched again on the results screen
        type(results, R.id.et_search, "拉肚子");
        Net.click(root(results), R.id.btn_search);
        ViewGroup posts = (ViewGroup) results.findViewById(R.id.search_post_linear);
        Net.await(() -> posts.findViewById(R.id.seaerch_item_post) != null);
        assertEquals(Arrays.asList("打喷嚏", "拉肚子"), texts((ViewGroup) search.findViewById(R.id.search_history)));

        SearchActivity again = openSearch();
        ViewGroup hot = (ViewGroup) again.findViewById(R.id.flow_layout);
        Net.await(() -> hot.getChildCount() == 2);
        assertEquals(Arrays.asList("拉肚子", "打喷嚏"), texts(hot));
        assertEquals(Arrays.asList("打喷嚏", "拉肚子"), texts((ViewGroup) again.findViewById(R.id.search_history)));
        hot.getChildAt(0).findViewById(R.id.hot_text).performClick();
        Intent tagged = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals("拉肚子", tagged.getStringExtra("search_tag"));
        assertTrue(tagged.getLongExtra("search_hot_tagID", -1) > 0);

        Net.click(root(again), R.id.history_clear);
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.search_history)).getChildCount());
        assertEquals(0, ((ViewGroup) openSearch().findViewById(R.id.search_history)).getChildCount());
    }

    @Test
    public void anEmptyWordSearchesNothing() {
        SearchActivity search = openSearch();
        Net.click(root(search), R.id.btn_search);
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.search_history)).getChildCount());
    }

    @Test
    public void manyMatchingPostsOpenTheFullListPageByPage() throws Exception {
        FindTest.login("13800138102");
        for (int i = 1; i <= 12; i++) {
            writePost("狗粮推荐第" + i + "篇", "好吃的狗粮");
        }
        SearchAllActivity results = search(openSearch(), "狗粮");
        ViewGroup posts = (ViewGroup) results.findViewById(R.id.search_post_linear);
        Net.await(() -> posts.findViewById(R.id.seaerch_item_post) != null);
        assertEquals(Arrays.asList("狗粮推荐第12篇", "狗粮推荐第11篇", "狗粮推荐第10篇"), texts(posts, R.id.tz_question));
        assertEquals(View.VISIBLE, results.findViewById(R.id.post_all).getVisibility());

        Net.click(root(results), R.id.post_all);
        SearchPostActivity all = start(SearchPostActivity.class, shadowOf(results).getNextStartedActivity());
        ListView list = (ListView) all.findViewById(R.id.list_view);
        // the header, a page of ten posts and the row to write a post
        Net.await(() -> list.getCount() == 12);
        all.onScroll(list, 0, 12, 12);
        all.onScrollStateChanged(list, ListView.OnScrollListener.SCROLL_STATE_IDLE);
        Net.await(() -> list.getCount() == 14);
        shadowOf(list).performItemClick(12);
        Intent detail = shadowOf(all).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("狗粮推荐第1篇", ((com.taltatia.ddoctor.model.Post) list.getItemAtPosition(12)).title);
    }
}
