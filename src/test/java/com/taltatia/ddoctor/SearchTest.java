/*
 * Exercises the home search and the health wiki screens with Robolectric against a fresh backend.
 * Tests seed content either through the HTTP requests the app itself makes (writePost and ask go
 * through FindTest.post) or by publishing wiki entries directly on the backend's Search, then
 * drive screens by typing, clicking and faking list scrolls and touches. Each screen is followed
 * into the next by taking the intent the current activity started and, through start, building the
 * target activity after checking its class. Text helpers flatten rows or whole view trees into
 * ordered string lists, and some helpers are shared with other tests.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.root;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.child;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.activity.EditPostActivity;
import com.taltatia.ddoctor.activity.SearchActivity;
import com.taltatia.ddoctor.activity.SearchAllActivity;
import com.taltatia.ddoctor.activity.SearchPostActivity;
import com.taltatia.ddoctor.activity.SearchQstActivity;
import com.taltatia.ddoctor.ask.AskActivity;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.Post;
import com.taltatia.ddoctor.model.Wiki;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.search.SearchNormalOpActivity;
import com.taltatia.ddoctor.search.SearchNormalOpResultDetailsActivity;
import com.taltatia.ddoctor.search.SearchNormalSickActivity;
import com.taltatia.ddoctor.search.SearchNormalSickResultDetailsActivity;
import com.taltatia.ddoctor.search.SearchSearchActivity;
import com.taltatia.ddoctor.search.searcheditbar.SortModel;
import com.taltatia.ddoctor.view.slidingmenu.SlidingMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ddoctor.backend.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home search: posts by a word, the search history and the hot words, the full post list. The health wiki:
 * a word search over sicknesses, operations and hospitals, the pinyin-sorted sickness list, the care pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        // An empty backend per test keeps posts, hot words and search history from other tests out
        // of the counts.
        Net.freshBackend();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected activity before building it, so a wrong
        // navigation fails here rather than in a later cast or lookup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The logged-in user writes a post with the request the post screen makes; returns its pid. */
    static long writePost(String title, String content) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("content", content);
        // The pid is read from the data object of the JSON reply; if either is missing, org.json
        // throws and the test fails.
        return new JSONObject(FindTest.post("http://app.vetclinic.example/post/v1/addpost", params))
                .getJSONObject("data").getLong("pid");
    }

    /** The logged-in user asks a question with the request the ask screen makes; returns its qid. */
    static long ask(String content) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        // The family field is always sent as "0"; the qid is read from the reply the same way
        // writePost reads the pid.
        params.put("family", "0");
        return new JSONObject(FindTest.post("https://app.petclinic.example/question/v1/add", params))
                .getJSONObject("data").getLong("qid");
    }

    /** The home tab's search icon opens the search screen. */
    private static SearchActivity openSearch() {
        // A new MainActivity is built on every call, so a second call shows a search screen loaded
        // from scratch, which the history tests rely on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Net.click(root(main), R.id.icon_search);
        return start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Types a word on the search screen and searches it: the results screen opens. */
    private static SearchAllActivity search(SearchActivity search, String word) {
        type(search, R.id.et_search, word);
        Net.click(root(search), R.id.btn_search);
        // The results screen is started for a result, so it is taken from
        // getNextStartedActivityForResult rather than the plain started list.
        Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
        // back from the results, the search screen shows its history again
        shadowOf(search).receiveResult(intent, Activity.RESULT_CANCELED, null);
        return start(SearchAllActivity.class, intent);
    }

    /**
     * Looks one level down: each direct child is searched for the id, and children without it are
     * skipped.
     */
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

    /**
     * Collects texts depth-first in layout order; any TextView subclass, such as Button or
     * EditText, counts as one text and is not descended into.
     */
    static List<String> texts(ViewGroup group) {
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
    public void manyMatchingQuestionsOpenTheFullQuestionList() throws Exception {
        register("13800138103");
        // Four questions contain the searched word and one does not; this first one asked is the
        // oldest.
        long first = ask("狗狗呕吐了一天");
        for (int i = 2; i <= 4; i++) {
            ask("狗狗呕吐第" + i + "次");
        }
        ask("狗狗掉毛");
        SearchAllActivity results = search(openSearch(), "呕吐");
        ViewGroup questions = (ViewGroup) results.findViewById(R.id.search_question_layout);
        // The results page shows only three of the four matches, newest first, and shows the link
        // to all of them.
        Net.await(() -> questions.getChildCount() == 3);
        assertEquals("狗狗呕吐第4次", texts(questions, R.id.question_content).get(0));
        assertEquals(View.VISIBLE, results.findViewById(R.id.question_all).getVisibility());

        Net.click(root(results), R.id.question_all);
        SearchQstActivity all = start(SearchQstActivity.class, shadowOf(results).getNextStartedActivity());
        ListView list = (ListView) all.findViewById(R.id.list_view);
        // the header, the four questions and the row to ask one
        Net.await(() -> list.getCount() == 6);
        // With the header at 0 and questions newest first, position 4 is the first question asked
        // and position 5 is the trailing ask row.
        shadowOf(list).performItemClick(4);
        Intent details = shadowOf(all).getNextStartedActivity();
        assertEquals(QuestionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(first, details.getLongExtra("question_id", 0));
        shadowOf(list).performItemClick(5);
        assertEquals(AskActivity.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWordSearchedFromTheHomeTabListsTheMatchingPostsAndOpensOne() throws Exception {
        register("13800138100");
        // Only this post matches the word, so a single row is expected and the all-posts link
        // stays GONE.
        long pid = writePost("狗狗拉肚子怎么办", "吃坏了东西");
        writePost("猫咪打喷嚏了", "着凉了");

        SearchAllActivity results = search(openSearch(), "拉肚子");
        ViewGroup posts = (ViewGroup) results.findViewById(R.id.search_post_linear);
        Net.await(() -> posts.findViewById(R.id.seaerch_item_post) != null);
        assertEquals(Arrays.asList("狗狗拉肚子怎么办"), texts(posts, R.id.tz_question));
        assertEquals(View.GONE, results.findViewById(R.id.post_all).getVisibility());

        // The row itself is the click target, and its intent carries the post id returned by
        // writePost.
        posts.getChildAt(0).performClick();
        Intent detail = shadowOf(results).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(pid, detail.getLongExtra("post_id", 0));
        // fewer than three posts: the rows to write a post and to ask a vet
        Net.click(posts, R.id.search_add_post);
        assertEquals(EditPostActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        // The ask row is looked up from the screen's root rather than from the post list.
        Net.click(root(results), R.id.search_add_question);
        assertEquals(AskActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchedWordsMakeTheHistoryAndTheHotWordsWhichSearchAgain() throws Exception {
        register("13800138101");
        writePost("狗狗拉肚子怎么办", "吃坏了东西");
        SearchActivity search = openSearch();
        // Two searches from the same search screen: the first word matches the post, the second
        // matches nothing.
        search(search, "拉肚子");
        SearchAllActivity results = search(search, "打喷嚏");
        // searched again on the results screen
        type(results, R.id.et_search, "拉肚子");
        Net.click(root(results), R.id.btn_search);
        ViewGroup posts = (ViewGroup) results.findViewById(R.id.search_post_linear);
        Net.await(() -> posts.findViewById(R.id.seaerch_item_post) != null);
        // The history is newest first from the search screen's two searches; the later search on
        // the results screen is not expected to move its word up.
        assertEquals(Arrays.asList("打喷嚏", "拉肚子"), texts((ViewGroup) search.findViewById(R.id.search_history)));

        SearchActivity again = openSearch();
        ViewGroup hot = (ViewGroup) again.findViewById(R.id.flow_layout);
        // A new search screen loads two hot words: the word searched twice leads the one searched
        // once.
        Net.await(() -> hot.getChildCount() == 2);
        assertEquals(Arrays.asList("拉肚子", "打喷嚏"), texts(hot));
        assertEquals(Arrays.asList("打喷嚏", "拉肚子"), texts((ViewGroup) again.findViewById(R.id.search_history)));
        hot.getChildAt(0).findViewById(R.id.hot_text).performClick();
        // A hot word goes to the results screen as a tag plus a positive tag id rather than as
        // typed text.
        Intent tagged = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals("拉肚子", tagged.getStringExtra("search_tag"));
        assertTrue(tagged.getLongExtra("search_hot_tagID", -1) > 0);

        Net.click(root(again), R.id.history_clear);
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.search_history)).getChildCount());
        // Clearing empties this screen's history and also a newly opened one's, so the clear
        // reaches the stored history.
        assertEquals(0, ((ViewGroup) openSearch().findViewById(R.id.search_history)).getChildCount());
    }

    @Test
    public void anEmptyWordSearchesNothing() {
        SearchActivity search = openSearch();
        // Searching with the box left empty starts no screen and records no history entry.
        Net.click(root(search), R.id.btn_search);
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.search_history)).getChildCount());
    }

    @Test
    public void manyMatchingPostsOpenTheFullListPageByPage() throws Exception {
        register("13800138102");
        // Twelve matching posts are written; the full list pages them ten at a time.
        for (int i = 1; i <= 12; i++) {
            writePost("狗粮推荐第" + i + "篇", "好吃的狗粮");
        }
        SearchAllActivity results = search(openSearch(), "狗粮");
        ViewGroup posts = (ViewGroup) results.findViewById(R.id.search_post_linear);
        Net.await(() -> posts.findViewById(R.id.seaerch_item_post) != null);
        // Results show the newest three, and the all-posts link appears because more posts match.
        assertEquals(Arrays.asList("狗粮推荐第12篇", "狗粮推荐第11篇", "狗粮推荐第10篇"), texts(posts, R.id.tz_question));
        assertEquals(View.VISIBLE, results.findViewById(R.id.post_all).getVisibility());

        Net.click(root(results), R.id.post_all);
        SearchPostActivity all = start(SearchPostActivity.class, shadowOf(results).getNextStartedActivity());
        ListView list = (ListView) all.findViewById(R.id.list_view);
        // the header, a page of ten posts and the row to write a post
        Net.await(() -> list.getCount() == 12);
        // A scroll reporting all 12 rows visible, followed by the idle state, counts as reaching
        // the end and must fetch the next page: 12 rows become 14, the two oldest posts going in
        // before the trailing write row.
        all.onScroll(list, 0, 12, 12);
        all.onScrollStateChanged(list, ListView.OnScrollListener.SCROLL_STATE_IDLE);
        Net.await(() -> list.getCount() == 14);
        // Position 12 is the twelfth post after the header, newest first, which is the first one
        // written.
        shadowOf(list).performItemClick(12);
        Intent detail = shadowOf(all).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("狗粮推荐第1篇", ((Post) list.getItemAtPosition(12)).title);
    }

    /**
     * Builds every row through the adapter; a row that is a bare TextView gives its own text, and
     * any other row is flattened with texts.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.addAll(row instanceof TextView ? Arrays.asList(((TextView) row).getText().toString()) : texts((ViewGroup) row));
        }
        return rows;
    }

    private static String read(String url) throws Exception {
        // Fetches a URL the web view was told to load, reading all bytes and decoding them as
        // UTF-8; try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theWikiSearchFindsSicknessesOperationsAndHospitalsByAWordAndOpensTheirPages() throws Exception {
        // publishWiki takes the type, an int, the title, the tags, then pairs of section title and
        // text: this sickness has two sections, the operation below one.
        long sick = Search.publishWiki(Search.DISEASE, 0, "犬细小病毒病", new String[]{"肠胃"}, "症状", "呕吐、腹泻", "治疗", "补液");
        long op = Search.publishWiki(Search.OPERATION, 1, "犬绝育手术", new String[0], "术前", "禁食十二小时");
        long hid = FindTest.addHospital("13800138110", "犬友宠物医院", "北京朝阳路1号", 39.90, 116.40);

        // the home header's search bar (HomeMainLayout) opens the wiki search
        SearchSearchActivity wiki = Robolectric.buildActivity(SearchSearchActivity.class).setup().get();
        ListView found = (ListView) wiki.findViewById(R.id.search_search_list);
        type(wiki, R.id.searchtxtEdit, "犬");
        Net.click(root(wiki), R.id.searchFindButton);
        // All three entries contain the word and are expected grouped as sickness, operation, then
        // hospital.
        Net.await(() -> found.getCount() == 3);
        assertEquals(Arrays.asList("犬细小病毒病", "犬绝育手术", "犬友宠物医院"), rows(found));

        shadowOf(found).performItemClick(0);
        Intent sickIntent = shadowOf(wiki).getNextStartedActivity();
        // A sickness row starts a screen with the entry's id under sickwid, read back as an int.
        assertEquals(sick, sickIntent.getIntExtra("sickwid", 0));
        SearchNormalSickResultDetailsActivity sickPage = start(SearchNormalSickResultDetailsActivity.class, sickIntent);
        ListView sections = (ListView) sickPage.findViewById(R.id.searchnormalsickresultdetailslist);
        // Two sections become two list rows, each giving its title and its text.
        Net.await(() -> sections.getCount() == 2);
        assertEquals(Arrays.asList("症状", "呕吐、腹泻", "治疗", "补液"), rows(sections));
        assertEquals("犬细小病毒病", ((TextView) sickPage.findViewById(R.id.searchnormalsickresultdetailstitle)).getText().toString());

        shadowOf(found).performItemClick(1);
        SearchNormalOpResultDetailsActivity opPage = start(SearchNormalOpResultDetailsActivity.class,
                shadowOf(wiki).getNextStartedActivity());
        // An operation opens a web page inside the sliding menu's WebView; its URL must end with
        // the entry's wid and the page must contain the section text.
        String page = shadowOf(child(opPage.findViewById(R.id.sliding_menu), WebView.class)).getLastLoadedUrl();
        assertTrue(page.endsWith("/wiki/v1/page?wid=" + op));
        assertTrue(read(page).contains("禁食十二小时"));
        SlidingMenu menu = (SlidingMenu) opPage.findViewById(R.id.sliding_menu);
        // The menu button must open the sliding menu.
        Net.click(root(opPage), R.id.search_menu_button);
        assertTrue(menu.isMenuShowing());

        shadowOf(found).performItemClick(2);
        Intent hospital = shadowOf(wiki).getNextStartedActivity();
        assertEquals(HospitalDetailActivity.class.getName(), hospital.getComponent().getClassName());
        // A hospital row opens the hospital detail with its id.
        assertEquals(hid, hospital.getIntExtra("hid", 0));

        // a word without entries
        type(wiki, R.id.searchtxtEdit, "猫");
        Net.click(root(wiki), R.id.searchFindButton);
        // No entry matches this word: the list empties and the no-result tip is toasted.
        Net.await(() -> found.getCount() == 0);
        assertEquals(wiki.getString(R.string.search_no_result_tips), ShadowToast.getTextOfLatestToast());

        // the words searched before come back under the box
        type(wiki, R.id.searchtxtEdit, "犬");
        // Retyping shows a popup with the earlier searches plus a clear-history row; the word that
        // found nothing is not expected in it.
        ListView history = (ListView) shadowOf(DogDoctor.instance()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.editdatalist);
        assertEquals(Arrays.asList("犬", "清除历史记录"), rows(history));
        // Picking the remembered word runs the search again, refilling the list from 0 back to 3
        // rows.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        Net.await(() -> found.getCount() == 3);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item is cast to SortModel, so this helper only fits the pinyin-sorted list.
            names.add(((SortModel) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** Touches the side bar at a letter's place, as a finger does. */
    private static void touchLetter(View sideBar, int index) {
        // The bar is split into 27 equal bands and the touch lands mid-band: index 6 gives y =
        // height × 6.5 / 27, the middle of the seventh band.
        float y = sideBar.getHeight() * (index + 0.5f) / 27;
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point, so the bar sees a complete tap.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void sicknessesAreListedByPinyinWithTheSideBarFilteredAndFoundByBodyPart() throws Exception {
        Search.publishWiki(Search.DISEASE, 0, "感冒", new String[]{"呼吸道"}, "症状", "流鼻涕");
        Search.publishWiki(Search.DISEASE, 0, "肺炎", new String[]{"呼吸道"}, "症状", "咳嗽");
        long ear = Search.publishWiki(Search.DISEASE, 0, "耳螨", new String[]{"耳朵"}, "症状", "挠耳朵");
        Search.publishWiki(Search.DISEASE, 0, "低血糖", new String[]{"内分泌"}, "症状", "无力");
        // The operation is published among the sicknesses and must stay out of the sickness list.
        Search.publishWiki(Search.OPERATION, 0, "剖腹产", new String[0], "术后", "静养");

        SearchNormalSickActivity sick = Robolectric.buildActivity(SearchNormalSickActivity.class).setup().get();
        ListView list = (ListView) sick.findViewById(R.id.country_lvcountry);
        Net.await(() -> list.getCount() == 4);
        // Order follows the pinyin initials D, E, F, G of the four titles, and the first row
        // carries its letter header before the name.
        assertEquals(Arrays.asList("低血糖", "耳螨", "肺炎", "感冒"), names(list));
        assertEquals(Arrays.asList("D", "低血糖"), texts((ViewGroup) list.getAdapter().getView(0, null, list)));

        // The seventh band is expected to be G: the list selects row 3, the only G entry, and the
        // letter view shows G.
        touchLetter(sick.findViewById(R.id.sidrbar), 6);
        assertEquals(3, list.getSelectedItemPosition());
        assertEquals("G", ((TextView) sick.findViewById(R.id.dialog)).getText().toString());

        // A Latin letter filters by pinyin initial, while a Chinese character filters by the title
        // text.
        type(sick, R.id.searchtxtEdit, "f");
        assertEquals(Arrays.asList("肺炎"), names(list));
        type(sick, R.id.searchtxtEdit, "耳");
        assertEquals(Arrays.asList("耳螨"), names(list));
        // Row 0 of the filtered list opens that entry's detail with its id and its title.
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(sick).getNextStartedActivity();
        assertEquals(SearchNormalSickResultDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(ear, details.getIntExtra("sickwid", 0));
        assertEquals("耳螨", details.getStringExtra("sicktitile"));

        // a body part's sicknesses
        SearchNormalSickActivity breathing = Robolectric.buildActivity(SearchNormalSickActivity.class,
                new Intent().putExtra("tag", "呼吸道")).setup().get();
        ListView tagged = (ListView) breathing.findViewById(R.id.country_lvcountry);
        Net.await(() -> tagged.getCount() == 2);
        assertEquals(Arrays.asList("肺炎", "感冒"), names(tagged));
    }

    @Test
    public void careAndBehaviourPagesListTheirEntriesVetOnlyLastAndOpenThem() throws Exception {
        long bath = Search.publishWiki(Search.MAINTAIN, 0, "给狗狗洗澡", new String[0], "水温", "三十八度左右");
        // The care entry published with 1 as its second argument is the one expected last, marked
        // as needing a vet.
        Search.publishWiki(Search.MAINTAIN, 1, "挤肛门腺", new String[0], "方法", "由医生操作");
        Search.publishWiki(Search.MAINTAIN, 0, "修剪指甲", new String[0], "工具", "专用指甲剪");
        Search.publishWiki(Search.PHY, 0, "分离焦虑", new String[0], "表现", "主人离开时吠叫");

        // the home header's care button (HomeMainLayout) opens the care list
        SearchNormalOpActivity care = Robolectric.buildActivity(SearchNormalOpActivity.class,
                new Intent().putExtra("wiky", WikiType.MAINTAIN.ordinal())).setup().get();
        ListView list = (ListView) care.findViewById(R.id.searchnormaloplist);
        Net.await(() -> list.getCount() == 3);
        // Regular entries keep their publishing order and the vet-only one goes last with its
        // suffix.
        assertEquals(Arrays.asList("给狗狗洗澡", "修剪指甲", "挤肛门腺(需医师操作)"), rows(list));
        assertTrue(texts((ViewGroup) care.findViewById(R.id.title_bar)).contains(care.getString(R.string.search_maintain)));

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(care).getNextStartedActivity();
        // The first row opens the page with its title; the page shows that title in its bar and
        // loads the entry's wiki page by wid.
        assertEquals("给狗狗洗澡", open.getStringExtra("title"));
        SearchNormalOpResultDetailsActivity page = start(SearchNormalOpResultDetailsActivity.class, open);
        assertTrue(texts((ViewGroup) page.findViewById(R.id.title_bar)).contains("给狗狗洗澡"));
        String url = shadowOf(child(page.findViewById(R.id.sliding_menu), WebView.class)).getLastLoadedUrl();
        assertTrue(url.endsWith("/wiki/v1/page?wid=" + bath));
        assertTrue(read(url).contains("三十八度左右"));

        SearchNormalOpActivity behaviour = Robolectric.buildActivity(SearchNormalOpActivity.class,
                new Intent().putExtra("wiky", WikiType.PHY.ordinal())).setup().get();
        ListView phy = (ListView) behaviour.findViewById(R.id.searchnormaloplist);
        Net.await(() -> phy.getCount() == 1);
        // The behaviour type shows only its own entry, none of the care ones.
        assertEquals(Arrays.asList("分离焦虑"), rows(phy));
    }

    @Test
    public void aVetRecommendingASicknessPicksOneFromTheList() throws Exception {
        long flu = Search.publishWiki(Search.DISEASE, 0, "感冒", new String[]{"呼吸道"}, "症状", "流鼻涕");
        // the vet's reply screen (QuestionReplyDetailActivity) asks the sickness list for one
        SearchNormalSickActivity sick = Robolectric.buildActivity(SearchNormalSickActivity.class,
                new Intent().putExtra("BY_QUESTION", "BY_QUESTION")).setup().get();
        ListView list = (ListView) sick.findViewById(R.id.country_lvcountry);
        Net.await(() -> list.getCount() == 1);
        // With BY_QUESTION set, a row click finishes with RESULT_OK and returns the entry as a
        // serialized Wiki under NormalSickItem instead of opening its details.
        shadowOf(list).performItemClick(0);
        assertTrue(sick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sick).getResultCode());
        Wiki picked = (Wiki) shadowOf(sick).getResultIntent()
                .getSerializableExtra("NormalSickItem");
        assertEquals(flu, picked.wid);
        assertEquals("感冒", picked.title);
    }
}
