/*
 * Robolectric tests of the vet question flow, driven through the app's screens against the fresh
 * backend that each test starts with. Helpers build state the fast way: the user registers, asks
 * or replies by posting the same form requests the screens send. The screens under test are then
 * driven by clicks, with Net.await polling until the asynchronous replies show up. Each opened
 * screen is built from the intent its caller recorded, so a test walks from screen to screen
 * through real intents. Backend checks go through Store and Find directly, and messages are read
 * from the latest toast.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.root;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.logIn;
import static com.taltatia.ddoctor.Net.child;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taltatia.ddoctor.activity.HotDoctorActivity;
import com.taltatia.ddoctor.activity.MyColletionJizhActivity;
import com.taltatia.ddoctor.activity.MyJizhenActivity;
import com.taltatia.ddoctor.activity.SearchActivity;
import com.taltatia.ddoctor.activity.SearchAllActivity;
import com.taltatia.ddoctor.ask.AskActionBar;
import com.taltatia.ddoctor.ask.AskActivity;
import com.taltatia.ddoctor.circle.PostDetailsActivity;
import com.taltatia.ddoctor.fragment.MyJizhenReplyFragment;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.question.QuestionActivity;
import com.taltatia.ddoctor.question.QuestionAnswerActivity;
import com.taltatia.ddoctor.question.QuestionDetailActivity;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.question.QuestionEvaluateActivity;
import com.taltatia.ddoctor.question.QuestionHistoryActivity;
import com.taltatia.ddoctor.question.QuestionNewActivity;
import com.taltatia.ddoctor.question.QuestionReplyDetailActivity;
import com.taltatia.ddoctor.question.Reply;
import com.taltatia.ddoctor.question.ReplyChatActivity;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ddoctor.backend.Find;
import ddoctor.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Asking a vet: questions, answers, the follow-up chat, evaluations, question lists and the hot doctors. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /** The phone's gallery as the media store serves it: one picture file. */
    public static class Gallery extends ContentProvider {
        /**
         * Path to a real picture file that query hands back. It must be set before the provider is
         * registered and before any screen queries the media store.
         */
        static String picture;

        /**
         * Reports success so that Robolectric's setupContentProvider accepts the provider.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection, selection and order, so any media query sees exactly one
         * row whose DATA column holds the picture path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the DATA column exists, so a caller that asks the cursor for any other column
            // finds none.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture});
            return cursor;
        }

        /**
         * Every uri is answered as a JPEG, matching the file that pictureFile writes.
         */
        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The gallery is read-only here: nothing is inserted, deleted or updated, and insert gives
         * back no uri.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs before every test, so tests share no users, questions or replies.
     */
    @Before
    public void setUp() {
        Net.freshBackend();
        // The app writes camera output and pictures to external storage. Robolectric reports that
        // storage as unmounted unless this state is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Compares whole visible texts, not substrings. A label such as "1个回答" must therefore equal
     * one view's complete text.
     */
    private static boolean shows(Activity activity, String text) {
        return Start.visibleTexts(root(activity)).contains(text);
    }

    /**
     * Checks that the recorded intent really targets the expected screen before building it.
     * setup() then runs the screen through create, start and resume, so its first requests are
     * already under way when it returns.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the last start opened (plain or for a result). */
    private static Intent started(Activity from) {
        // The shadow keeps a queue of started intents. Draining it returns the newest one, and a
        // second call with no new start in between returns null.
        Intent last = null;
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null;
                next = shadowOf(from).getNextStartedActivity()) {
            last = next;
        }
        return last;
    }

    /**
     * Only works once per start: started consumes the queue, so the caller must not read the same
     * intent again.
     */
    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        return start(type, started(from));
    }

    /** The app ignores a click that comes within half a second of the last one (Utils.isFastClick). */
    private static void waitAfterClick() throws InterruptedException {
        // 600 ms leaves a 100 ms margin over the half-second window, so the next click is not
        // dropped as a double click.
        Thread.sleep(600);
    }

    private static String toast() {
        // Only the newest toast is read. Tests that may see a later toast use
        // ShadowToast.showedToast instead.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sends a request as the app's screens do, as the logged-in user (setup only); returns the reply. */
    private static JSONObject send(String url, String... params) throws Exception {
        // A one-element array lets the lambdas set the reply. Net.await then polls it until it is
        // no longer null.
        final String[] reply = new String[1];
        Map<String, String> form = new HashMap<>();
        // The token of whoever is logged in at the moment of the call is sent. Each helper
        // therefore acts as the user of the last register or logIn call.
        form.put("DUID", Config.getUserToken(DogDoctor.instance()));
        // Params come in name/value pairs: ("qid", "5", "content", "x") makes two form fields. An
        // odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        // A failed request turns into an empty JSON object. Callers that read "data" or "errNo"
        // then fail with a JSONException instead of hanging.
        NetworkRequest.post(url, form, response -> reply[0] = response, error -> reply[0] = "{}");
        Net.await(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    /** A doctor: registers, applies with the doctor's profile, is verified by the operators and logs in again. */
    private static long doctor(String phone, String name) throws Exception {
        // register leaves the new user logged in, so the following expert application is sent with
        // the doctor's token.
        long uid = register(phone);
        send("https://app.clinic.example/expert/v2/expertadd", "rname", name, "position", "主治兽医师",
                "location", "仁心宠物医院");
        // The operator's verification is written straight into the backend, with no screen
        // involved.
        Find.verifyExpert(uid, 1, "");
        // Logging in again reloads the stored user info. Without it the app would still hold the
        // role from registration, and the assertion below would fail.
        logIn(phone);
        assertEquals(1, Config.getUserInfo(DogDoctor.instance()).role);
        return uid;
    }

    /** The logged-in user asks a question as the ask screen does (setup); returns its id. */
    private static long ask(String content) throws Exception {
        // Family "0" attaches no dog to the question. The backend returns the new id under
        // data.qid.
        return send("https://app.petclinic.example/question/v1/add", "content", content, "family", "0")
                .getJSONObject("data").getLong("qid");
    }

    /** The logged-in user writes in the chat of a question with the answerer auid, as the chat screen does (setup). */
    private static void reply(long qid, long auid, String content) throws Exception {
        // errNo 0 means the backend stored the message. A refusal fails the test here, during
        // setup, and not later at a screen.
        assertEquals(0, send("http://app.petvet.example/reply/v1/add", "qid", String.valueOf(qid),
                "auid", String.valueOf(auid), "content", content, "type", "0").getInt("errNo"));
    }

    /** A picture of more than 10 KB, as the gallery lists only those. */
    private static String pictureFile() throws Exception {
        // Each call makes a new temp file, so tests never share a picture.
        File file = File.createTempFile("dog", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Random noise defeats JPEG compression, so 200 × 200 = 40,000 opaque pixels at quality 95
        // stay well over the size limit. The fixed seed 7 makes the file the same on every run.
        Random random = new Random(7);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // The OR with 0xff000000 makes each pixel fully opaque. nextInt(0xffffff) supplies
                // the colour bits.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    /** The home tab's search for a word: the results list the questions holding it and offer to ask one. */
    private static SearchAllActivity search(String word) {
        // Every search starts from a new home screen, so results always reflect the backend at the
        // time of the call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Net.click(root(main), R.id.icon_search);
        SearchActivity search = opened(main, SearchActivity.class);
        type(search, R.id.et_search, word);
        Net.click(root(search), R.id.btn_search);
        SearchAllActivity results = opened(search, SearchAllActivity.class);
        // The result list is loaded asynchronously. It is ready once either the offer to ask (no
        // hits) or a question item (a hit) appears, so the wait covers both outcomes.
        Net.await(() -> results.findViewById(R.id.search_add_question) != null
                || results.findViewById(R.id.seaerch_item_question) != null);
        return results;
    }

    /** Opens the first question the search finds. */
    private static QuestionDetailsActivity findQuestion(String word) {
        SearchAllActivity results = search(word);
        // Clicks the first view with this id, so with several hits the topmost question is opened.
        Net.click(root(results), R.id.seaerch_item_question);
        QuestionDetailsActivity details = opened(results, QuestionDetailsActivity.class);
        // The page has loaded once the question's text is filled in. Tests that then look for
        // answers still wait for them separately.
        Net.await(() -> ((TextView) details.findViewById(R.id.content_text)).getText().length() > 0);
        return details;
    }

    /** Opens the chat of the question with these words from its answer on the question's page. */
    private static ReplyChatActivity openChat(String words, String reply) {
        QuestionDetailsActivity details = findQuestion(words);
        // Answers load after the question, so the page is first awaited showing the reply.
        Net.await(() -> shows(details, reply));
        // Position 1 is the first answer: elsewhere the item at position 1 is read as a Reply.
        shadowOf((ListView) details.findViewById(R.id.question_detail_list)).performItemClick(1);
        ReplyChatActivity chat = opened(details, ReplyChatActivity.class);
        Net.await(() -> shows(chat, reply));
        return chat;
    }

    /** Sends a message in the chat; once the server took it, the box empties and the chat shows it. */
    private static void send(ReplyChatActivity chat, String text) {
        // Holds the view itself, so the wait can see the screen clear the box after the server
        // accepted the message.
        EditText box = (EditText) chat.findViewById(R.id.edit_send);
        box.setText(text);
        Net.click(root(chat), R.id.btn_reply);
        // Both conditions are required. An empty box alone could mean the text was dropped, and
        // the text alone could still be the box's own content.
        Net.await(() -> box.getText().length() == 0 && shows(chat, text));
    }

    @Test
    public void askAQuestionWithAPictureFromTheSearchResults() throws Exception {
        // The picture must exist and the provider must be registered before the ask screen queries
        // the gallery.
        Gallery.picture = pictureFile();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // register logs this user in, so the ask screen does not send the user to log in.
        register("13800138000");
        SearchAllActivity results = search("呕吐");
        Net.click(root(results), R.id.search_add_question);
        AskActivity ask = opened(results, AskActivity.class);

        // the grid under the text: the camera, then the gallery's pictures; a picture is uploaded when chosen
        GridView photos = child(ask.findViewById(R.id.main_layout), GridView.class);
        // A count of 2 is the camera cell plus the provider's single picture. Position 1 is
        // therefore the picture.
        Net.await(() -> photos.getAdapter().getCount() == 2);
        shadowOf(photos).performItemClick(1);
        LinearLayout chosen = (LinearLayout) ask.findViewById(R.id.photo_layout);
        // The chosen picture's tag ends in "@ali" only after its upload finished. Submitting
        // earlier would post the question without its picture id.
        Net.await(() -> chosen.getChildAt(0).getTag().toString().endsWith("@ali"));
        String pid = chosen.getChildAt(0).getTag().toString();

        type(ask, R.id.edit_text, "狗狗今天呕吐了三次");
        // The title bar's right button submits. On success the screen closes and opens the new
        // question.
        Net.click(root(ask), R.id.title_bar_right);
        Net.await(ask::isFinishing);
        assertTrue(ShadowToast.showedToast(ask.getString(R.string.question_commit_success)));
        QuestionDetailsActivity details = opened(ask, QuestionDetailsActivity.class);
        Net.await(() -> shows(details, "狗狗今天呕吐了三次"));
        // The asker shows up under the backend's default name. With family "0" no dog is attached
        // and no answers exist yet.
        assertTrue(shows(details, "狗友8000") && shows(details, "未添加狗狗") && shows(details, "0个回答"));
        LinearLayout pictures = (LinearLayout) details.findViewById(R.id.dog_pic_container);
        // The detail page tags each picture view with the uploaded id, so this ties the shown
        // picture to the one uploaded.
        assertEquals(pid, pictures.getChildAt(0).getTag());
        ImageView picture = (ImageView) pictures.getChildAt(0);
        // Waits on the image loader: the view holds a BitmapDrawable only once the picture was
        // fetched and decoded.
        Net.awaitImage(() -> picture.getDrawable() instanceof BitmapDrawable);

        // the search now finds it
        assertTrue(shows(search("呕吐"), "狗狗今天呕吐了三次"));
    }

    /**
     * The shadow from PicturesTest replaces the media scanner that the camera path triggers after
     * a photo is taken.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = PicturesTest.MediaScanner.class)
    public void aPhotoTakenForAQuestionAboutAPostIsUploadedThoughTheScreenWasRecreatedMeanwhile() throws Exception {
        register("13800138000");
        // A circle and a post in it are created through the backend first, because the question
        // screen is opened from a post's page.
        long cid = send("http://app.petclinic.example/circle/v1/add", "name", "北京金毛圈", "introduction", "金毛主人交流",
                "tags", "金毛", "location", "010").getJSONObject("data").getLong("cid");
        long pid = send("http://app.petclinic.example/circle/v1/postadd", "cid", String.valueOf(cid),
                "title", "金毛掉毛怎么办", "content", "<p>金毛掉毛怎么办</p>").getJSONObject("data").getLong("pid");
        PostDetailsActivity post = Robolectric.buildActivity(PostDetailsActivity.class,
                new Intent().putExtra("post_id", pid)).setup().get();
        // The post's page is ready once its label is filled. Clicking earlier could open the
        // question screen without the post's data.
        Net.await(() -> ((TextView) post.findViewById(R.id.label_name)).length() > 0);
        Net.click(root(post), R.id.btn_call_doctor);
        // The post opens the question screen for a result. That intent is replayed into a
        // controller so the screen can be recreated later.
        ActivityController<QuestionActivity> controller = Robolectric.buildActivity(QuestionActivity.class,
                shadowOf(post).getNextStartedActivityForResult().intent).setup();
        Net.click(root(controller.get()), R.id.camera);
        // The photo source dialog: the first item is the one that starts the camera, as the action
        // checked next shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Stands in for the camera app by writing the JPEG to the output uri the screen handed to
        // the camera.
        Files.copy(Paths.get(pictureFile()), Paths.get(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()),
                StandardCopyOption.REPLACE_EXISTING);

        // the system recreates the question screen while the camera is open; the photo still comes back to it
        QuestionActivity question = controller.recreate().get();
        // The result is delivered by hand to the recreated instance, with the original camera
        // intent.
        shadowOf(question).receiveResult(camera, Activity.RESULT_OK, null);
        // The left picture slot turns visible only after the photo was read and handled.
        Net.await(() -> question.findViewById(R.id.pic_left).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aShortQuestionIsRefusedAndALoggedOutAskerIsSentToLogIn() throws Exception {
        // No one is logged in after the fresh backend, so submitting must send the user to the
        // login screen before any length check.
        AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        type(ask, R.id.edit_text, "狗狗不吃东西怎么办");
        Net.click(root(ask), R.id.title_bar_right);
        assertEquals(LoginActivity.class.getName(), started(ask).getComponent().getClassName());

        register("13800138000");
        AskActivity again = Robolectric.buildActivity(AskActivity.class).setup().get();
        type(again, R.id.edit_text, "不吃饭");
        // The click on the first ask screen counts against the fast-click window. Without the wait
        // this click could be ignored.
        waitAfterClick();
        Net.click(root(again), R.id.title_bar_right);
        // The short text is refused on the device: a toast appears, the screen stays open and no
        // question reaches the backend.
        assertEquals(again.getString(R.string.tip_dog_question_empty), toast());
        assertFalse(again.isFinishing());
        assertTrue(Store.all("question").isEmpty());

        // the dog to ask about: a user the app knows no dogs of is told so
        View dog = child(again.findViewById(R.id.main_layout), AskActionBar.class).findViewWithTag(234);
        // A user who has no dogs sees the add-dog label, and clicking it only shows a toast.
        assertEquals(again.getString(R.string.dog_add), ((TextView) dog).getText().toString());
        dog.performClick();
        assertEquals("没有宠物信息", toast());
    }

    @Test
    public void aDoctorFindsTheQuestionAndAnswersItAndTheAskerSeesTheAnswer() throws Exception {
        register("13800138000");
        // The question is asked by the first user, who is then replaced by the doctor's login
        // inside doctor().
        ask("狗狗呕吐还拉肚子");
        long doctor = doctor("13900139000", "李医生");

        QuestionDetailsActivity details = findQuestion("呕吐");
        // A doctor's page offers the answer button, which opens the chat with the question at its
        // top.
        Net.click(root(details), R.id.btn_answer);
        ReplyChatActivity chat = opened(details, ReplyChatActivity.class);
        Net.await(() -> shows(chat, "狗狗呕吐还拉肚子"));
        send(chat, "先禁食半天，再喂少量温水");
        // A doctor's first message counts as an answer, so the answer toast shows and not the
        // follow-up one.
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.reply_success)));

        // Switching back to the asker, whose new message count now includes the answer.
        logIn("13800138000");
        // the answer is a new message: the message tab's dot lights
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Net.await(() -> main.findViewById(R.id.tab_msg_red_dot).getVisibility() == View.VISIBLE);
        QuestionDetailsActivity mine = findQuestion("呕吐");
        Net.await(() -> shows(mine, "先禁食半天，再喂少量温水"));
        assertTrue(shows(mine, "1个回答"));
        assertTrue(shows(mine, "李医生") && shows(mine, "主治兽医师") && shows(mine, "先禁食半天，再喂少量温水"));
        // The asker's page hides the answer box, because answering is for doctors.
        assertEquals(View.GONE, mine.findViewById(R.id.answer_layout).getVisibility());
        // Ties the shown answer to the doctor who wrote it through the answerer's uid, not only
        // through the name.
        assertEquals(doctor, ((Reply) ((ListView) mine.findViewById(R.id.question_detail_list)).getItemAtPosition(1)).auid);
    }

    @Test
    public void theAskerFollowsUpInTheChatAndEvaluatesTheAnswer() throws Exception {
        register("13800138000");
        long qid = ask("狗狗咳嗽怎么办");
        long doctor = doctor("13900139000", "李医生");
        // The answer is posted through the backend as the doctor, who is logged in after doctor().
        reply(qid, doctor, "可能是犬窝咳，先隔离观察");

        logIn("13800138000");
        ReplyChatActivity chat = openChat("咳嗽", "可能是犬窝咳，先隔离观察");
        send(chat, "需要打针吗");
        // A message from the asker in an answered chat counts as a follow-up, so the follow-up
        // toast shows.
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.reply_ask_success)));

        // the doctor reads the follow-up and asks for an evaluation
        logIn("13900139000");
        QuestionDetailsActivity doctorsView = findQuestion("咳嗽");
        // Once the doctor has answered, the button changes from answering to continuing.
        assertEquals(doctorsView.getString(R.string.answer_continue),
                ((TextView) doctorsView.findViewById(R.id.btn_answer)).getText().toString());
        Net.click(root(doctorsView), R.id.btn_answer);
        ReplyChatActivity doctorsChat = opened(doctorsView, ReplyChatActivity.class);
        Net.await(() -> shows(doctorsChat, "需要打针吗"));
        Net.click(root(doctorsChat), R.id.title_bar_menu);
        // The menu opens as a popup attached to the application, so it is read from the
        // application's shadow and not the activity's.
        PopupWindow menu = shadowOf(DogDoctor.instance()).getLatestPopupWindow();
        assertTrue(Start.visibleTexts(menu.getContentView()).contains(chat.getString(R.string.invite_comment)));
        menu.getContentView().findViewById(R.id.view_evaluate).performClick();
        // Inviting an evaluation is confirmed asynchronously by the server's reply, so the toast
        // is awaited.
        Net.await(() -> ShadowToast.showedToast(chat.getString(R.string.evaluate_invite_success)));

        // the asker rates the answer in the evaluation dialog: a comment and stars are asked for
        logIn("13800138000");
        // A new chat is built from the asker's earlier intent, so it loads the same question and
        // answerer with the asker's login.
        ReplyChatActivity again = Robolectric.buildActivity(ReplyChatActivity.class, chat.getIntent()).setup().get();
        Net.await(() -> shows(again, "需要打针吗"));
        Net.click(root(again), R.id.title_bar_menu);
        shadowOf(DogDoctor.instance()).getLatestPopupWindow().getContentView().findViewById(R.id.view_evaluate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        // The dialog checks its fields in order. The first click with nothing filled in asks for
        // the comment.
        child(form, Button.class).performClick();
        assertEquals(again.getString(R.string.input_evaluate_content), toast());
        child(form, EditText.class).setText("很专业，谢谢");
        // A comment without stars is still refused, now asking for the rating.
        child(form, Button.class).performClick();
        assertEquals(again.getString(R.string.input_evaluate_rate), toast());
        child(form, RatingBar.class).setRating(5);
        child(form, Button.class).performClick();
        // Five stars come back from the server as five ★ characters in the chat's evaluation line.
        Net.await(() -> shows(again, "评价：★★★★★"));
        assertTrue(ShadowToast.showedToast(again.getString(R.string.evaluate_success)));

        // an answer is evaluated once
        ReplyChatActivity later = Robolectric.buildActivity(ReplyChatActivity.class, chat.getIntent()).setup().get();
        Net.await(() -> shows(later, "评价：★★★★★\n很专业，谢谢"));
        Net.click(root(later), R.id.title_bar_menu);
        shadowOf(DogDoctor.instance()).getLatestPopupWindow().getContentView().findViewById(R.id.view_evaluate).performClick();
        View secondForm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        child(secondForm, EditText.class).setText("再评一次");
        child(secondForm, RatingBar.class).setRating(1);
        child(secondForm, Button.class).performClick();
        // The second evaluation passes the dialog's checks, so the refusal comes from the backend
        // and is shown as its message.
        Net.await(() -> ShadowToast.showedToast("已经评价过了"));
    }

    @Test
    public void onlyTheAskerAndTheAnswererWriteInTheirChat() throws Exception {
        register("13800138000");
        long qid = ask("狗狗掉毛严重");
        long doctor = doctor("13900139000", "李医生");
        reply(qid, doctor, "注意补充营养");

        // A third user, neither the asker nor the answerer, views the chat.
        register("13700137000");
        ReplyChatActivity chat = openChat("掉毛", "注意补充营养");
        // The third user gets no input box, and the request sent below shows that the backend
        // refuses them as well.
        assertEquals(View.GONE, chat.findViewById(R.id.answer_layout).getVisibility());
        JSONObject refused = send("http://app.petvet.example/reply/v1/add", "qid", String.valueOf(qid),
                "auid", String.valueOf(doctor), "content", "插一句", "type", "0");
        assertEquals("只能在自己的问答里回复", refused.getString("errstr"));

        // the asker can't write to someone who has not answered, nor send an empty message
        logIn("13800138000");
        ReplyChatActivity empty = Robolectric.buildActivity(ReplyChatActivity.class, chat.getIntent()).setup().get();
        Net.await(() -> shows(empty, "注意补充营养"));
        // Sending with an empty box is stopped on the device with a toast, before any request.
        Net.click(root(empty), R.id.btn_reply);
        assertEquals(empty.getString(R.string.input_answer_content), toast());
        // The uid 999 belongs to no answerer of this question, so the backend refuses the asker.
        assertEquals("医生还没有回答", send("http://app.petvet.example/reply/v1/add", "qid", String.valueOf(qid),
                "auid", "999", "content", "在吗", "type", "0").getString("errstr"));
    }

    @Test
    public void anAnswerIsVotedOnceAndAQuestionCollectedAndDropped() throws Exception {
        register("13800138000");
        long qid = ask("狗狗眼睛红肿");
        long doctor = doctor("13900139000", "李医生");
        reply(qid, doctor, "用生理盐水清洗");

        // A third user votes, so the vote is not on the voter's own question or answer.
        register("13700137000");
        QuestionDetailsActivity details = findQuestion("红肿");
        Net.await(() -> shows(details, "用生理盐水清洗"));
        ListView answers = (ListView) details.findViewById(R.id.question_detail_list);
        // getView builds the answer's row directly, because Robolectric lays out no list rows for
        // clicks to reach.
        TextView agree = (TextView) answers.getAdapter().getView(1, null, answers).findViewById(R.id.agree_up);
        agree.performClick();
        // The first vote updates the count at once. The second click is refused with a toast and
        // the count stays at one.
        assertEquals(details.getString(R.string.question_agree_up, "1"), agree.getText().toString());
        agree.performClick();
        assertEquals("您已参与过!", toast());
        QuestionDetailsActivity again = findQuestion("红肿");
        Net.await(() -> shows(again, "用生理盐水清洗"));
        ListView answersAgain = (ListView) again.findViewById(R.id.question_detail_list);
        // A page loaded again reads the vote back from the backend: one vote in total, and this
        // user marked as having voted.
        assertEquals(1, ((Reply) answersAgain.getItemAtPosition(1)).agree);
        assertEquals(1, ((Reply) answersAgain.getItemAtPosition(1)).hasagree);

        // the title bar's star collects the question, and again drops it
        Net.click(root(again), R.id.title_bar_menu);
        Net.await(() -> ShadowToast.showedToast(again.getString(R.string.favorite_success)));
        // The collected list is opened while the question is collected. The from value 203 is
        // passed as the app passes it.
        MyColletionJizhActivity collected = Robolectric.buildActivity(MyColletionJizhActivity.class,
                new Intent().putExtra("from", 203)).setup().get();
        Net.await(() -> shows(collected, "狗狗眼睛红肿"));
        Net.click(root(again), R.id.title_bar_menu);
        Net.await(() -> ShadowToast.showedToast(again.getString(R.string.favorite_delete_success)));
        // Dropping the question removes the backend row, not only the mark on the screen.
        assertTrue(Store.all("question_collection").isEmpty());
    }

    @Test
    public void aUsersConsultationsAndTheQuestionsTheyCollected() throws Exception {
        long asker = register("13800138000");
        long qid = ask("狗狗发烧39度");
        // The asker collects the question so that the asker's collection list has an entry.
        send("http://app.petdoctor.example/question/v1/collectionadd", "qid", String.valueOf(qid));
        long doctor = doctor("13900139000", "李医生");
        reply(qid, doctor, "物理降温并及时就医");

        // the asker's avatar on the question opens the asker's page, whose entries open the consultations
        register("13700137000");
        QuestionDetailsActivity details = findQuestion("发烧");
        // The avatar does not open the user page inside the test. The intent is checked for the
        // screen and for the asker's uid as seeuid.
        details.findViewById(R.id.user_icon).performClick();
        Intent page = started(details);
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(asker, page.getLongExtra("seeuid", 0));
        // The consultation lists are built with the same seeuid. Viewing another user titles them
        // with "Ta", not "我".
        MyJizhenActivity consultations = Robolectric.buildActivity(MyJizhenActivity.class,
                new Intent().putExtra("seeuid", asker)).setup().get();
        assertTrue(shows(consultations, "Ta的急诊"));
        Net.await(() -> shows(consultations, "狗狗发烧39度"));
        MyColletionJizhActivity collected = Robolectric.buildActivity(MyColletionJizhActivity.class,
                new Intent().putExtra("seeuid", asker)).setup().get();
        assertTrue(shows(collected, "Ta收藏的急诊"));
        Net.await(() -> shows(collected, "狗狗发烧39度"));

        // the doctor's answered question, under the answers tab of the doctor's own consultations
        logIn("13900139000");
        MyJizhenActivity mine = Robolectric.buildActivity(MyJizhenActivity.class,
                new Intent().putExtra("from", 203)).setup().get();
        assertTrue(shows(mine, "我的急诊"));
        ((ViewPager) mine.findViewById(R.id.myfavorite_viewpager)).setCurrentItem(1);
        Net.await(() -> shows(mine, "狗狗发烧39度"));
        ListView answered = child(fragmentView(mine, MyJizhenReplyFragment.class), ListView.class);
        shadowOf(answered).performItemClick(0);
        // Clicking the answered question passes its id under question_id.
        assertEquals(qid, started(mine).getLongExtra("question_id", 0));
    }

    /**
     * Returns the view of the first fragment of this type that the manager holds, and fails the
     * test if none is attached.
     */
    private static View fragmentView(MyJizhenActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void myQuestionsTheirAnswersTheChatAndTheEvaluationInTheHistory() throws Exception {
        register("13800138000");
        long qid = ask("狗狗打喷嚏");
        // The second question stays unanswered, so the history shows both the waiting and the
        // answered state.
        ask("狗狗不爱喝水");
        long doctor = doctor("13900139000", "李医生");
        reply(qid, doctor, "注意保暖");

        // my questions, as the older my page opens them
        logIn("13800138000");
        QuestionHistoryActivity history = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.question_history_me_list);
        // The list reports three entries for the two questions. The wait ends once both loaded.
        Net.await(() -> list.getAdapter().getCount() == 3);
        // "刚刚" is the relative time of a question asked just now, followed by either the waiting
        // text or the answer count.
        assertTrue(shows(history, "狗狗不爱喝水") && shows(history, "刚刚  " + history.getString(R.string.question_wait)));
        assertTrue(shows(history, "狗狗打喷嚏") && shows(history, "刚刚  1个回答"));
        // Position 1 opens the answered question, as the detail checked next shows.
        shadowOf(list).performItemClick(1);
        QuestionDetailActivity detail = opened(history, QuestionDetailActivity.class);
        Net.await(() -> shows(detail, "注意保暖"));
        assertTrue(shows(detail, "狗狗打喷嚏") && shows(detail, "李医生  主治兽医师"));

        shadowOf((ListView) detail.findViewById(R.id.question_detail_list)).performItemClick(1);
        QuestionReplyDetailActivity chat = opened(detail, QuestionReplyDetailActivity.class);
        Net.await(() -> shows(chat, "注意保暖"));
        type(chat, R.id.et_content, "晚上还咳嗽");
        Net.click(root(chat), R.id.answer_submit);
        Net.await(() -> ShadowToast.showedToast(chat.getString(R.string.reply_ask_success)));

        // the asker's menu evaluates the answer on the evaluation screen
        chat.onRightViewClicked(chat.findViewById(R.id.title_bar));
        shadowOf(DogDoctor.instance()).getLatestPopupWindow().getContentView().findViewById(R.id.evaluate).performClick();
        Intent evaluation = started(chat);
        // The evaluation screen's submit button is the button inside its title bar.
        QuestionEvaluateActivity evaluate = start(QuestionEvaluateActivity.class, evaluation);
        Button submit = child(evaluate.findViewById(R.id.title_bar), Button.class);
        submit.performClick();
        assertEquals(evaluate.getString(R.string.input_evaluate_content), toast());
        type(evaluate, R.id.evaluate_content, "回答及时");
        ((RatingBar) evaluate.findViewById(R.id.evaluate_bar)).setRating(4);
        submit.performClick();
        Net.await(evaluate::isFinishing);
        // Results are not routed between screens built separately, so the evaluation's result is
        // handed back to the chat by hand.
        shadowOf(chat).receiveResult(evaluation, Activity.RESULT_OK, shadowOf(evaluate).getResultIntent());
        Net.await(() -> shows(chat, "回答及时"));
        // Reopening the chat shows that both the follow-up and the evaluation were stored by the
        // backend, not only shown.
        QuestionReplyDetailActivity reopened = Robolectric.buildActivity(QuestionReplyDetailActivity.class,
                chat.getIntent()).setup().get();
        Net.await(() -> shows(reopened, "晚上还咳嗽") && shows(reopened, "回答及时"));
    }

    @Test
    public void aDoctorsNewQuestionsAnswersAndTheAskersHistory() throws Exception {
        register("13800138000");
        ask("狗狗耳朵发臭");
        long qid = ask("狗狗牙龈出血");
        long doctor = doctor("13900139000", "李医生");

        // the new questions nobody answered yet, from which the doctor answers one
        QuestionNewActivity fresh = Robolectric.buildActivity(QuestionNewActivity.class).setup().get();
        ListView list = (ListView) fresh.findViewById(R.id.list_view);
        // Both questions are still unanswered, so the new-question list holds two.
        Net.await(() -> list.getAdapter().getCount() == 2);
        // Position 1 opens the first question asked, as the detail checked next shows.
        shadowOf(list).performItemClick(1);
        QuestionDetailsActivity details = opened(fresh, QuestionDetailsActivity.class);
        Net.await(() -> shows(details, "狗狗耳朵发臭"));

        QuestionDetailActivity older = start(QuestionDetailActivity.class,
                QuestionDetailActivity.createIntent(fresh, (int) qid));
        Net.await(() -> shows(older, "狗狗牙龈出血"));
        Net.click(root(older), R.id.btn_answer);
        QuestionReplyDetailActivity answer = opened(older, QuestionReplyDetailActivity.class);
        Net.await(() -> shows(answer, "狗狗牙龈出血"));
        // Submitting with an empty box is refused with a toast before any request.
        Net.click(root(answer), R.id.answer_submit);
        assertEquals(answer.getString(R.string.input_answer_content), toast());
        type(answer, R.id.et_content, "可能是牙结石，建议洗牙");
        Net.click(root(answer), R.id.answer_submit);
        Net.await(() -> ShadowToast.showedToast(answer.getString(R.string.reply_success)));
        // The answer has been accepted once the chat shows it and the box has been cleared.
        Net.await(() -> shows(answer, "可能是牙结石，建议洗牙")
                && ((EditText) answer.findViewById(R.id.et_content)).getText().length() == 0);

        // the doctor's menu opens the asker's questions
        answer.onRightViewClicked(answer.findViewById(R.id.title_bar));
        shadowOf(DogDoctor.instance()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.user_question_history).performClick();
        QuestionHistoryActivity history = opened(answer, QuestionHistoryActivity.class);
        // The history is titled with the asker's default name when opened about another user.
        assertTrue(shows(history, "狗友8000的提问"));
        Net.await(() -> shows(history, "狗狗耳朵发臭") && shows(history, "狗狗牙龈出血"));

        // The answered question has left the new list, while the doctor's answered list holds only
        // that one.
        QuestionNewActivity left = Robolectric.buildActivity(QuestionNewActivity.class).setup().get();
        Net.await(() -> ((ListView) left.findViewById(R.id.list_view)).getAdapter().getCount() == 1);
        assertTrue(shows(left, "狗狗耳朵发臭"));
        QuestionAnswerActivity mine = Robolectric.buildActivity(QuestionAnswerActivity.class).setup().get();
        Net.await(() -> shows(mine, "狗狗牙龈出血"));
        assertFalse(shows(mine, "狗狗耳朵发臭"));
    }

    @Test
    public void theWeeksHotDoctorsByTheQuestionsTheyAnswered() throws Exception {
        register("13800138000");
        long first = ask("狗狗便秘");
        long second = ask("狗狗脱水");
        // Each doctor() logs the new doctor in, so each reply below is posted as the doctor
        // created just before it.
        long li = doctor("13900139000", "李医生");
        reply(first, li, "多喝水");
        long wang = doctor("13900139001", "王医生");
        reply(first, wang, "加点南瓜");
        reply(second, wang, "补液");

        // as the home tab's question cards open it
        HotDoctorActivity hot = Robolectric.buildActivity(HotDoctorActivity.class).setup().get();
        ListView list = (ListView) hot.findViewById(R.id.list_view);
        // Only doctors who answered this week are listed, ordered by their weekly answer count:
        // two answers rank before one.
        Net.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("王医生", ((ExpertInfo) list.getItemAtPosition(0)).rname);
        assertEquals(2, ((ExpertInfo) list.getItemAtPosition(0)).wreplyNum);
        assertEquals(1, ((ExpertInfo) list.getItemAtPosition(1)).wreplyNum);
        // Item 1 is the doctor with one answer. The row's click opens that doctor's page, checked
        // through the seeuid passed.
        shadowOf(list).performItemClick(1);
        Intent page = started(hot);
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(li, page.getLongExtra("seeuid", 0));
    }
}
