package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.logIn;
import static com.taltatia.ddoctor.Net.child;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.net.OssUploadRequestCallBack;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.home.ShowPicFragment;
import com.taltatia.ddoctor.activity.TopicDetailsListActivity;
import com.taltatia.ddoctor.base.album.AlbumActivity;
import com.taltatia.ddoctor.base.imageselect.ImageSelectActivity;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.widget.PicModelSelectGridView;
import com.taltatia.ddoctor.topic.ui.AllTopicActivity;
import com.taltatia.ddoctor.topic.ui.SubmitShowPicActivity;
import com.taltatia.ddoctor.topic.ui.TagListActivity;
import com.taltatia.ddoctor.topic.ui.TopicDetailActivity;
import com.taltatia.ddoctor.topic.ui.TopicReplyListActivity;
import com.taltatia.ddoctor.user.MyCutePicActivity;
import com.taltatia.ddoctor.view.LineGridView;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ddoctor.backend.Find;
import ddoctor.backend.Store;
import ddoctor.backend.Topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pet pictures and topics: the picture list, topics, posting a picture to a topic, likes, comments, my pictures. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    @Before
    public void setUp() {
        // Each test starts with an empty store, so lists, counts and ids begin from nothing.
        Net.freshBackend();
    }

    /** The picture list of the home tab, once it holds count cards (the banners' card first). */
    private static View pictureList(MainActivity main, int count) {
        View list = fragment(main, ShowPicFragment.class).getView().findViewById(R.id.listview);
        // The count alone does not mean the cards are bound; the idle after it lets the views fill
        // in.
        Net.await(() -> count(list) == count);
        idle(100);
        return list;
    }

    /** A small picture file, as the picture chooser hands it over. */
    private static File pictureFile() throws Exception {
        File file = File.createTempFile("dog", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 40 × 30 pixels keeps the file small and the upload fast.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            // A random opaque colour: the OR sets alpha to 0xff, and the RGB part falls in
            // 0..0xfffffe, so two files almost always differ in their bytes.
            bitmap.eraseColor((int) (Math.random() * 0xffffff) | 0xff000000);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Uploads a picture as the app's picture grids do; its key (setup only). */
    private static String upload() throws Exception {
        // A one-element array because the anonymous callback can only capture effectively final
        // locals.
        final String[] key = new String[1];
        new NetUtil().UploadFileToOSS(pictureFile(), new OssUploadRequestCallBack() {
            @Override
            public void onOssUploadFileSuccess(String uploaded) {
                key[0] = uploaded;
            }
        });
        // Only the success callback is overridden, so after a failed upload key[0] stays null and
        // the wait never sees it set.
        Net.await(() -> key[0] != null);
        return key[0];
    }

    /** Sends a request as the app's screens do, as the logged-in user (setup only); the reply. */
    private static String send(String path, String... params) {
        final String[] reply = new String[1];
        Map<String, String> form = new HashMap<>();
        // The token is read at send time, so the request goes out as whoever the last register or
        // logIn left logged in.
        form.put("DUID", Config.getUserToken(DogDoctor.instance()));
        // Params are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated name, DUID included, overwrites the earlier value.
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        NetworkRequest.post("http://app.vetapp.example" + path, form, response -> reply[0] = response, null);
        Net.await(() -> reply[0] != null);
        return reply[0];
    }

    private static void postPicture(long tid, String content) throws Exception {
        // A tid of 0 or less posts with an empty tid, so the picture belongs to no topic and its
        // title carries no #topic# prefix.
        send("/showpic/v1/add", "tid", tid > 0 ? String.valueOf(tid) : "", "content", content, "pics", upload() + "@ali");
    }

    private static void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Only top-level fragments and their direct children are searched, and the first match
        // wins.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) {
                    return type.cast(child);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static int count(View layout) {
        return child(layout, RecyclerView.class).getAdapter().getItemCount();
    }

    /** The card at position, scrolled into view. */
    private static View item(View layout, int position) {
        // Scrolling first is what makes an off-screen card get a holder; the idle lets the layout
        // pass run.
        child(layout, RecyclerView.class).scrollToPosition(position);
        idle(50);
        // The holder is null if the card is not yet laid out, so callers that chain findViewById
        // on item fail with NullPointerException.
        RecyclerView.ViewHolder holder = child(layout, RecyclerView.class).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** A refresh layout of an activity once it holds count cards. */
    private static View list(Activity activity, int id, int count) {
        View list = activity.findViewById(id);
        Net.await(() -> count(list) == count);
        idle(100);
        return list;
    }

    /** Taps a view as a finger does (the app ignores a tap within half a second of the last one). */
    private static void tap(View view) {
        try {
            // Every tap pays this wait, so a test with n taps runs at least n × 0.51 s; 510 leaves
            // 10 ms over the half second.
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        idle(100);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // start or null. A null here fails with NullPointerException rather than an assertion
        // message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        return Start.visibleTexts(view);
    }

    @Test
    public void theHomeTabShowsTheBannersHotTopicsAndPicturesNewestFirst() throws Exception {
        register("13800138000");
        long tid = Topics.publishTopic("晒晒我家的狗", "每天一张萌照", "", "http://img.example/t1.jpg", true);
        Find.publishBanner("local", "遛狗", "walk", "http://img.example/b1.jpg");
        postPicture(tid, "第一次洗澡");
        postPicture(0, "在草地上打滚");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View list = fragment(main, ShowPicFragment.class).getView().findViewById(R.id.listview);
        // 4 cards: the banners' card, the hot topics card, then the two pictures, the later one
        // first.
        Net.await(() -> count(list) == 4);
        idle(100);
        // the banners the find tab's recent activities publish
        Net.await(() -> item(list, 0).findViewById(R.id.convenient_banner) != null);
        ViewGroup banner = (ViewGroup) item(list, 0).findViewById(R.id.convenient_banner);
        assertEquals(1, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        assertTrue(texts(item(list, 1)).containsAll(Arrays.asList("晒晒我家的狗", "查看全部话题")));
        assertEquals("在草地上打滚", text(item(list, 2), R.id.title));
        assertEquals("#晒晒我家的狗# 第一次洗澡", text(item(list, 3), R.id.title));
        // The name is built from the phone's last four digits: 13800138000 gives 狗友8000, and
        // 13800138001 gives 狗友8001.
        assertEquals("狗友8000", text(item(list, 3), R.id.username));
    }

    @Test
    public void aPictureWithTenImagesShowsNineInTheList() throws Exception {
        register("13800138000");
        String key = upload() + "@ali";
        // Ten copies of the same key make ten images. The wall shows nine, and tapping child 8,
        // the ninth, opens the album with those nine.
        send("/showpic/v1/add", "tid", "", "content", "十张照片", "pics", String.join(",", Collections.nCopies(10, key)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 2 cards here: with no topic published there is no topics card, so the picture sits at
        // position 1. With a topic (as at 551) it moves to 2.
        View card = item(pictureList(main, 2), 1);
        assertEquals("十张照片", text(card, R.id.title));
        ViewGroup wall = (ViewGroup) card.findViewById(R.id.photo_wall);
        tap(wall.getChildAt(8));
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(9, album.getParcelableArrayListExtra("BUNDLE_PICS").size());
    }

    @Test
    public void allTopicsAndOneTopicWithItsPicturesMostLikedOrNewestFirst() throws Exception {
        register("13800138000");
        long hot = Topics.publishTopic("晒晒我家的狗", "每天一张萌照", "晒出你家狗狗", "http://img.example/t1.jpg", true);
        Topics.publishTopic("狗狗睡姿大赏", "睡成什么样", "", "http://img.example/t2.jpg", false);
        Topics.publishTopic("第一次见面", "还记得吗", "", "http://img.example/t3.jpg", false);
        postPicture(hot, "第一次洗澡");
        postPicture(hot, "在草地上打滚");
        // the first picture gets a like
        long first = Store.all("showpic").get(0).getLong("sid");
        send("/showpic/v1/agree", "sid", String.valueOf(first), "type", "0");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = fragment(main, ShowPicFragment.class).getView().findViewById(R.id.listview);
        Net.await(() -> count(home) == 4);
        tap(item(home, 1).findViewById(R.id.look_all_topic));
        AllTopicActivity all = next(main, AllTopicActivity.class);
        // the hot topic heads the list, the others follow two by two, newest first
        View topics = list(all, R.id.listview, 2);
        assertEquals("#晒晒我家的狗#", text(item(topics, 0), R.id.alltopic_header_title));
        assertEquals("1参与", text(item(topics, 0), R.id.alltopic_header_join_text));
        assertEquals("#第一次见面#", text(item(topics, 1).findViewById(R.id.alltopic_item_1), R.id.alltopic_item_title));
        assertEquals("#狗狗睡姿大赏#", text(item(topics, 1).findViewById(R.id.alltopic_item_2), R.id.alltopic_item_title));

        tap(item(topics, 0).findViewById(R.id.alltopic_header));
        TopicDetailActivity topic = next(all, TopicDetailActivity.class);
        // 3 cards: the topic header, then its two pictures, the liked one first by default.
        View pictures = list(topic, R.id.list, 3);
        assertTrue(texts(item(pictures, 0)).containsAll(Arrays.asList("晒晒我家的狗", "每天一张萌照", "晒出你家狗狗", "1参与")));
        assertEquals("#晒晒我家的狗# 第一次洗澡", text(item(pictures, 1), R.id.title));
        assertEquals("1", text(item(pictures, 1), R.id.agree_num));

        tap(item(pictures, 0).findViewById(R.id.header_switch_label_new));
        // The list already holds 3 cards before the switch, so waiting on the count alone would
        // pass at once; the order check is what waits for the reload.
        Net.await(() -> count(pictures) == 3 && text(item(pictures, 1), R.id.title).endsWith("在草地上打滚"));
        assertEquals("#晒晒我家的狗# 第一次洗澡", text(item(pictures, 2), R.id.title));
    }

    /** Answers the picture chooser that a picture grid started with one new picture. */
    private static void choosePicture(Activity activity) throws Exception {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageSelectActivity.class.getName(), chooser.intent.getComponent().getClassName());
        PicModel picture = new PicModel();
        picture.srcPath = pictureFile().getAbsolutePath();
        Intent chosen = new Intent().putExtra("BUNDLE_IMAGESELECT_TAG", chooser.intent.getStringExtra("BUNDLE_IMAGESELECT_TAG"))
                .putParcelableArrayListExtra("BUNDLE_IMAGEARRAY", new ArrayList<>(Arrays.asList(picture)));
        // The tag is copied from the chooser's request into the answer, with one picture in the
        // array.
        shadowOf(activity).receiveResult(chooser.intent, 1, chosen);
    }

    @Test
    public void aPictureWithTextIsPostedToTheChosenTopicAndSeenInTheTopicAndTheList() throws Exception {
        register("13800138000");
        long tid = Topics.publishTopic("晒晒我家的狗", "每天一张萌照", "", "http://img.example/t1.jpg", true);
        Topics.publishTopic("狗狗睡姿大赏", "睡成什么样", "", "http://img.example/t2.jpg", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = fragment(main, ShowPicFragment.class).getView().findViewById(R.id.listview);
        Net.await(() -> count(home) == 2);
        tap(((ViewGroup) item(home, 1).findViewById(R.id.showpic_topic_layout)).getChildAt(0));
        TopicDetailActivity topic = next(main, TopicDetailActivity.class);
        View pictures = list(topic, R.id.list, 1);

        // 参与话题: the new picture's text starts with the topic
        tap(item(pictures, 0).findViewById(R.id.header_btn));
        SubmitShowPicActivity submit = next(topic, SubmitShowPicActivity.class);
        choosePicture(submit);
        PicModelSelectGridView grid = (PicModelSelectGridView) submit.findViewById(R.id.pic);
        Net.await(() -> grid.getData().size() == 1);
        EditText text = (EditText) submit.findViewById(R.id.edittext);
        Net.await(() -> text.getText().toString().startsWith("#晒晒我家的狗#"));
        text.append("午睡中");

        // another topic chosen from all topics
        tap(submit.findViewById(R.id.more));
        TagListActivity tags = next(submit, TagListActivity.class);
        ViewGroup flow = (ViewGroup) tags.findViewById(R.id.tags);
        Net.await(() -> flow.getChildCount() == 2);
        tap(flow.getChildAt(1).findViewById(R.id.textview));
        assertEquals("#狗狗睡姿大赏#", ((TextView) tags.findViewById(R.id.selected_tag_text)).getText().toString());
        // A no-break space separates the topic from the text; choosing another topic replaces the
        // prefix and keeps the typed words.
        assertEquals("#狗狗睡姿大赏#\u00a0午睡中", text.getText().toString());

        // The key is read before submitting because the stored URL is the image host followed by
        // this key.
        String key = grid.getData().get(0).id;
        tap(submit.findViewById(R.id.title_bar_right));
        Net.await(submit::isFinishing);
        assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("http://img.petclinic.example/" + key, Store.all("showpic").get(0).getJSONArray("pics").getString(0));

        // seen at the top of the list and in its topic
        Net.await(() -> count(home) == 3);
        assertEquals("#狗狗睡姿大赏# 午睡中", text(item(home, 2), R.id.title));
        assertEquals(View.VISIBLE, item(home, 2).findViewById(R.id.photo_wall).getVisibility());
        tap(item(home, 1).findViewById(R.id.look_all_topic));
        AllTopicActivity all = next(main, AllTopicActivity.class);
        View topics = list(all, R.id.listview, 2);
        tap(item(topics, 1).findViewById(R.id.alltopic_item_1));
        TopicDetailActivity other = next(all, TopicDetailActivity.class);
        assertEquals("#狗狗睡姿大赏# 午睡中", text(item(list(other, R.id.list, 2), 1), R.id.title));
    }

    @Test
    public void aTopicPictureWhoseTextWasReplacedKeepsAllOfIt() throws Exception {
        register("13800138000");
        long tid = Topics.publishTopic("晒晒我家的狗", "每天一张萌照", "", "http://img.example/t1.jpg", true);
        SubmitShowPicActivity submit = joinWithAPicture(tid);
        EditText text = (EditText) submit.findViewById(R.id.edittext);
        Net.await(() -> text.getText().toString().startsWith("#晒晒我家的狗#"));
        // the whole text replaced, the topic still chosen
        text.setText("我家狗狗第一次洗澡很乖");

        tap(submit.findViewById(R.id.title_bar_right));
        Net.await(submit::isFinishing);
        assertEquals(String.valueOf(tid), Store.all("showpic").get(0).getString("tid"));
        assertEquals("我家狗狗第一次洗澡很乖", Store.all("showpic").get(0).getString("content"));
    }

    @Test
    public void aPictureIsLikedCommentedAndACommentAnsweredEachSeenAfterwards() throws Exception {
        register("13800138000");
        postPicture(0, "第一次洗澡");
        register("13800138001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = pictureList(main, 2);
        tap(item(home, 1).findViewById(R.id.agree_icon));
        Net.await(() -> "1".equals(text(item(home, 1), R.id.agree_num)));
        idle(400);
        assertEquals(View.VISIBLE, item(home, 1).findViewById(R.id.agree_av_1).getVisibility());
        // following the writer (关注Ta) is kept on a fresh home tab
        tap(item(home, 1).findViewById(R.id.follow_text));
        Net.await(() -> "已关注".equals(text(item(home, 1), R.id.follow_text)));
        // A new MainActivity reloads from the backend, so the followed state is read from the
        // store, not from the old view.
        View fresh = pictureList(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        assertEquals("已关注", text(item(fresh, 1), R.id.follow_text));

        // the picture with its comments, the keyboard ready
        tap(item(home, 1).findViewById(R.id.pinglun));
        TopicReplyListActivity detail = next(main, TopicReplyListActivity.class);
        View comments = list(detail, R.id.list, 1);
        assertTrue(texts(item(comments, 0)).containsAll(Arrays.asList("狗友8000", "第一次洗澡", "1", "评论 （共0条）")));
        type(detail, R.id.edittext, "好可爱");
        tap(detail.findViewById(R.id.submit));
        // 2 cards: the picture header and the one comment.
        Net.await(() -> count(comments) == 2);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        idle(100);
        assertEquals("狗友8001", text(item(comments, 1), R.id.reply_name));
        assertEquals("好可爱", text(item(comments, 1), R.id.reply_content));

        // the writer was told of the like and the comment; each message is theirs
        long writer = Store.find("user", "phone", "13800138000").getLong("uid");
        // Messages are stored in event order, like first, then comment.
        assertEquals(Arrays.asList("agree", "comment"), Arrays.asList(Store.all("message").get(0).getString("kind"),
                Store.all("message").get(1).getString("kind")));
        assertEquals(writer, Store.all("message").get(1).getLong("touid"));

        // the writer answers the comment
        logIn("13800138000");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View list = pictureList(main, 2);
        assertEquals("1", text(item(list, 1), R.id.pinglun));
        tap(item(list, 1).findViewById(R.id.title));
        detail = next(main, TopicReplyListActivity.class);
        View answered = list(detail, R.id.list, 2);
        tap(item(answered, 1).findViewById(R.id.replybody));
        assertEquals("@狗友8001", ((EditText) detail.findViewById(R.id.edittext)).getHint().toString());
        type(detail, R.id.edittext, "谢谢");
        tap(detail.findViewById(R.id.submit));
        Net.await(() -> count(answered) == 3);
        idle(100);
        // The answer takes position 1, ahead of the first comment, its text prefixed with the name
        // it answers.
        assertEquals("@狗友8001 谢谢", text(item(answered, 1), R.id.reply_content));
        assertTrue(texts(item(answered, 0)).contains("评论 （共2条）"));
        assertEquals("2", text(item(pictureList(Robolectric.buildActivity(MainActivity.class).setup().get(), 2), 1), R.id.pinglun));
    }

    @Test
    public void aLikeIsTakenBackOnTheSecondTap() throws Exception {
        register("13800138000");
        postPicture(0, "第一次洗澡");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = pictureList(main, 2);
        tap(item(home, 1).findViewById(R.id.agree_icon));
        Net.await(() -> "1".equals(text(item(home, 1), R.id.agree_num)));
        idle(400);
        tap(item(home, 1).findViewById(R.id.agree_icon));
        Net.await(() -> "0".equals(text(item(home, 1), R.id.agree_num)));
        assertTrue(Store.all("showpic_agree").isEmpty());
    }

    @Test
    public void anEmptyCommentIsRefused() throws Exception {
        register("13800138000");
        postPicture(0, "第一次洗澡");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(item(pictureList(main, 2), 1).findViewById(R.id.pinglun));
        TopicReplyListActivity detail = next(main, TopicReplyListActivity.class);
        list(detail, R.id.list, 1);
        tap(detail.findViewById(R.id.submit));
        Net.await(() -> "请输入评论内容".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Store.all("showpic_comment").isEmpty());
    }

    @Test
    public void aLikeWhileLoggedOutSendsToTheLoginScreen() throws Exception {
        register("13800138000");
        postPicture(0, "第一次洗澡");
        // An empty token is how the app is left logged out.
        Config.saveUserToken(DogDoctor.instance(), ""); // logged out, as the settings screen does
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(item(pictureList(main, 2), 1).findViewById(R.id.agree_icon));
        Net.await(() -> {
            // The intent is taken from the application, not the main activity; each poll consumes
            // one started intent, so any others started meanwhile are dropped.
            Intent next = shadowOf(DogDoctor.instance()).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myPicturesAreListedAndOneIsDeleted() throws Exception {
        register("13800138000");
        postPicture(0, "第一次洗澡");
        postPicture(0, "在草地上打滚");
        // as my page opens them (its entry 我的萌图)
        MyCutePicActivity mine = Robolectric.buildActivity(MyCutePicActivity.class, new Intent()
                .putExtra("seeuid", Config.getUserId(DogDoctor.instance())).putExtra("from", 203)).setup().get();
        View pictures = list(mine, R.id.listview, 2);
        assertTrue(texts(mine.findViewById(R.id.title_bar)).contains("我的萌图"));
        assertEquals("在草地上打滚", text(item(pictures, 0), R.id.title));
        tap(item(pictures, 0).findViewById(R.id.del_text));
        Net.await(() -> count(pictures) == 1);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.all("showpic").size());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("第一次洗澡", text(item(pictureList(main, 2), 1), R.id.title));
    }

    @Test
    public void deletingAPictureThatIsGoneIsRefused() throws Exception {
        register("13800138000");
        postPicture(0, "第一次洗澡");
        Intent mine = new Intent().putExtra("seeuid", Config.getUserId(DogDoctor.instance()));
        MyCutePicActivity first = Robolectric.buildActivity(MyCutePicActivity.class, mine).setup().get();
        MyCutePicActivity second = Robolectric.buildActivity(MyCutePicActivity.class, mine).setup().get();
        // The second screen loads before the deletion, so its card stays on screen after the
        // picture is gone.
        View stale = list(second, R.id.listview, 1);
        tap(item(list(first, R.id.listview, 1), 0).findViewById(R.id.del_text));
        Net.await(() -> Store.all("showpic").isEmpty());
        idle(100);
        tap(item(stale, 0).findViewById(R.id.del_text));
        Net.await(() -> "萌图不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFindTabTopicShowsItsArticlesWhichAreKeptAndOpened() throws Exception {
        register("13800138000");
        long nutrition = Find.publishTopic("狗狗营养", "http://img.example/n.jpg");
        Find.publishTopic("夏季驱虫", "http://img.example/w.jpg");
        Topics.publishArticle(nutrition, "狗粮怎么选", "看配料表", "http://wiki.example/food");
        Topics.publishArticle(nutrition, "幼犬喂几顿", "少食多餐", "http://wiki.example/puppy");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Net.click(main.getWindow().getDecorView(), R.id.tab_find);
        LineGridView grid = (LineGridView) main.findViewById(R.id.find_headergrid_view);
        // More cells than columns means a second row exists; position numColumns is its first
        // cell.
        Net.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > grid.getNumColumns());
        grid.performItemClick(null, grid.getNumColumns(), 0);
        TopicDetailsListActivity topic = next(main, TopicDetailsListActivity.class);
        ListView articles = (ListView) topic.findViewById(R.id.list_view);
        // 4 rows: the two articles, then the 问医生 and 问狗友 entries.
        Net.await(() -> articles.getAdapter().getCount() == 4);
        idle(100);
        assertEquals("狗狗营养", ((TextView) topic.findViewById(R.id.title_name)).getText().toString());
        assertTrue(texts(articles).containsAll(Arrays.asList("狗粮怎么选", "幼犬喂几顿", "问医生", "问狗友")));

        // kept among my favourites, then seen so on a new look
        tap(articles.getChildAt(2).findViewById(R.id.icon_topicdetail_collotion));
        Net.await(() -> Store.all("wiki_favor").size() == 1);
        assertEquals("幼犬喂几顿", Store.all("wiki_favor").get(0).getString("title"));
        // The same intent, so the new screen loads the same topic and shows the kept mark from the
        // store.
        TopicDetailsListActivity again = Robolectric.buildActivity(TopicDetailsListActivity.class, topic.getIntent()).setup().get();
        ListView kept = (ListView) again.findViewById(R.id.list_view);
        Net.await(() -> kept.getAdapter().getCount() == 4);
        idle(100);
        ImageView mark = (ImageView) kept.getChildAt(2).findViewById(R.id.icon_topicdetail_collotion);
        assertEquals(R.drawable.icon_faxian_shoucang2, shadowOf(mark.getDrawable()).getCreatedFromResId());

        // an article opens as a page; another topic from the footer
        kept.performItemClick(kept.getChildAt(1), 1, 0);
        Intent page = shadowOf(again).getNextStartedActivity();
        assertEquals(CouponWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(500, page.getIntExtra("from", 0));
        tap(((ViewGroup) again.findViewById(R.id.topic_layout)).getChildAt(0));
        // The footer's first entry is expected to be the other find topic, with id "2".
        assertEquals("2", shadowOf(again).getNextStartedActivity().getStringExtra("topic_id"));
    }

    @Test
    public void aPictureWhoseImagesWereAllRemovedIsNotPosted() throws Exception {
        register("13800138000");
        long tid = Topics.publishTopic("晒晒我家的狗", "每天一张萌照", "", "http://img.example/t1.jpg", true);
        SubmitShowPicActivity submit = joinWithAPicture(tid);
        PicModelSelectGridView grid = (PicModelSelectGridView) submit.findViewById(R.id.pic);
        // the picture opened in the album and deleted there
        tap(grid.getChildAt(0));
        ShadowActivity.IntentForResult album = shadowOf(submit).getNextStartedActivityForResult();
        assertEquals(AlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        // new Intent(album.intent) carries over the request's extras; every grid item is listed as
        // deleted.
        shadowOf(submit).receiveResult(album.intent, 6, new Intent(album.intent)
                .putParcelableArrayListExtra("BUNDLE_ALBUM_DELETE", new ArrayList<>(grid.getData())));
        assertTrue(grid.getData().isEmpty());
        ((EditText) submit.findViewById(R.id.edittext)).append("没有图");

        tap(submit.findViewById(R.id.title_bar_right));
        // No wait: the refusal comes before any request, and the screen stays open.
        assertEquals("请添加图片", ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isFinishing());
        assertTrue(Store.all("showpic").isEmpty());
    }

    /** Joins a topic from its screen's 参与话题 and chooses one picture from the album. */
    private static SubmitShowPicActivity joinWithAPicture(long tid) throws Exception {
        TopicDetailActivity topic = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("BUNDLE_TID", String.valueOf(tid))).setup().get();
        tap(item(list(topic, R.id.list, 1), 0).findViewById(R.id.header_btn));
        SubmitShowPicActivity submit = next(topic, SubmitShowPicActivity.class);
        choosePicture(submit);
        PicModelSelectGridView grid = (PicModelSelectGridView) submit.findViewById(R.id.pic);
        Net.await(() -> grid.getData().size() == 1);
        return submit;
    }

    /** Shares through WeChat from the share layer an activity shows. */
    private static void shareToWeChat(Activity activity) {
        tap(activity.findViewById(R.id.share_wx));
    }

    @Test
    public void sharingAPictureOrATopicIsCounted() throws Exception {
        register("13800138000");
        long tid = Topics.publishTopic("晒晒我家的狗", "每天一张萌照", "", "http://img.example/t1.jpg", true);
        postPicture(tid, "第一次洗澡");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(item(pictureList(main, 3), 2).findViewById(R.id.share));
        shareToWeChat(main);
        // Position 2 because the topic card precedes the picture.
        Net.await(() -> Store.all("showpic").get(0).optInt("share_num") == 1);

        TopicDetailActivity topic = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("BUNDLE_TID", String.valueOf(tid))).setup().get();
        // 2 cards: the topic header and its one picture.
        list(topic, R.id.list, 2);
        tap(topic.findViewById(R.id.title_bar).findViewById(R.id.share));
        shareToWeChat(topic);
        Net.await(() -> Store.all("showpic_topic").get(0).optInt("share_num") == 1);
        // the day's share task earned its coins once
        assertEquals(2, Store.find("user", "phone", "13800138000").optInt("score"));
    }
}
