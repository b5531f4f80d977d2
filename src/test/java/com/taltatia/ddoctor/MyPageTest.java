/*
 * Robolectric tests that drive the "my" tab of MainActivity and the screens it opens: profile
 * editing, adding and editing a dog, fans and follows, collected articles and hospitals, and paged
 * lists of posts and replies. Each test first creates users and data by calling the backend the
 * way the app's own requests do, and only then opens the tab. The static helpers move from screen
 * to screen. `opened` builds the activity that was started last from its intent, and
 * `returnResult` passes a finished child's result back to its parent. Every network answer is
 * waited for with `Net.await`, because the requests complete asynchronously.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.logIn;
import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.child;
import static com.taltatia.ddoctor.Net.withText;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import android.support.v4.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.taltatia.ddoctor.activity.ColletionArticleActivity;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.activity.MyColletionHpActivity;
import com.taltatia.ddoctor.activity.MyCollectionPostActivity;
import com.taltatia.ddoctor.activity.MyFansFollowActivity;
import com.taltatia.ddoctor.activity.MyPostActivity;
import com.taltatia.ddoctor.fragment.MyPostFragment;
import com.taltatia.ddoctor.fragment.MyPostReplyFragment;
import com.taltatia.ddoctor.fragment.PostFollowFragment;
import com.taltatia.ddoctor.fragment.PostReplyFragment;
import com.taltatia.ddoctor.model.DataReply;
import com.taltatia.ddoctor.model.ProcessPostData;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.model.TopiclDetailListModel;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.fragment.MyFansFragment;
import com.taltatia.ddoctor.fragment.MyFollowFragment;
import com.taltatia.ddoctor.message.MessageNewActivity;
import com.taltatia.ddoctor.user.FollowUserAddRequest;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.question.KindChooseActivity;
import com.taltatia.ddoctor.user.DogSetActivity;
import com.taltatia.ddoctor.user.UserSetActivity;
import com.taltatia.ddoctor.user.model.DogListModel;
import com.taltatia.ddoctor.user.userset.SetDogInfoItemActivity;
import com.taltatia.ddoctor.user.userset.SetUserInfoItemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ddoctor.backend.AppInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPageTest {
    /**
     * Kept so that `backToMain` can pause and resume the same MainActivity. Both this field and
     * `main` are set only by `openMyTab`, so each test must call that before using them.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() {
        // Runs before every test. Several tests register the same phone numbers again and rely on
        // starting from this state.
        Net.freshBackend();
    }

    /**
     * Throws a ClassCastException if the view with this id is not a TextView, and a
     * NullPointerException if the activity has no such view.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Matches whole strings only: the text must equal one visible text exactly, so a substring
     * does not count.
     */
    static boolean shows(Activity activity, String text) {
        return Start.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The activity that `from` started last, created from its intent. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // The intent is only peeked first, so a wrong activity class fails the assertion while the
        // intent stays queued. If nothing was started, `intent` is null and the next line throws.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Takes the intent off the queue, so the next `opened` call on the same activity sees the
        // screen started after this one.
        shadowOf(from).getNextStartedActivity();
        // `setup()` runs the activity through create, start and resume, so its views exist and its
        // first requests have been sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of `child`, which `parent` started for a result, back to `parent`. */
    static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        // The child's own intent is the one the parent started it with. Robolectric uses it to
        // find the request code the parent used, so the parent's onActivityResult sees the right
        // request.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // Runs the work that onActivityResult posted to the main looper, so the parent's views
        // show the result before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the visible text view that shows `text`. */
    static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    static void clickText(View root, String text) {
        TextView view = withText(root, text);
        // Fails with the missing text in the message instead of a NullPointerException at the
        // click.
        if (view == null) {
            throw new AssertionError("no " + text);
        }
        view.performClick();
        // Runs the handlers the click posted, so the next screen or toast already exists when the
        // caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Types into a one-field editor (SetUserInfoItemActivity, SetDogInfoItemActivity) and taps its save. */
    static void save(Activity editor, String value) {
        // Takes the first EditText under the window, which works because these editors hold one
        // field. The title bar's right button is the save action.
        child(editor.getWindow().getDecorView(), EditText.class).setText(value);
        Net.click(editor.getWindow().getDecorView(), R.id.title_bar_right);
    }

    private static String followButton(ListView list, int position) {
        // Builds a fresh row with no view to recycle. The button text therefore reflects the
        // adapter's current data, not a row drawn earlier.
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.follow_btn)).getText().toString();
    }

    private void openMyTab() {
        // the my tab alone, so that no other tab's views share its ids
        mainController = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.TAB_INDEX, MainActivity.TAB_MY)).setup();
        main = mainController.get();
        // The user name stays empty until the profile answer arrives, so a non-empty name marks
        // the page as loaded.
        Net.await(() -> text(main, R.id.username).length() > 0);
    }

    // back from another screen: the my page asks for the page again
    private void backToMain() {
        mainController.pause().resume();
        // Runs the reload that onResume started.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void myTabShowsTheLoggedInUserWithCountsAndEntries() {
        register("13800138000");
        openMyTab();
        // The default nickname is expected to end with the last four digits of the phone number:
        // 13800138000 gives 狗友8000.
        assertEquals("狗友8000", text(main, R.id.username));
        assertEquals("0", text(main, R.id.follow_num));
        assertEquals("0", text(main, R.id.score_num));
        // A new user has no dog, so the page shows the entry for adding a first one.
        assertTrue(shows(main, "添加我的第一只狗狗"));
        assertTrue(shows(main, "我的帖子"));
        // The message entry opens MessageNewActivity, and its screen must show its title.
        main.findViewById(R.id.msg_container).performClick();
        assertTrue(shows(opened(main, MessageNewActivity.class), "消息"));
    }

    @Test
    public void editMyNameSignatureAndAvatarAndSeeThemOnMyPage() throws Exception {
        register("13800138000");
        openMyTab();
        main.findViewById(R.id.icon_myself_edit).performClick();
        UserSetActivity userSet = opened(main, UserSetActivity.class);
        assertEquals("狗友8000", text(userSet, R.id.nickname));

        Net.click(userSet.getWindow().getDecorView(), R.id.nickname_group);
        SetUserInfoItemActivity nameEditor = opened(userSet, SetUserInfoItemActivity.class);
        // An empty name is refused locally with a toast, and the editor stays open for the next
        // save.
        save(nameEditor, "");
        assertEquals("请输入一个好听的名字把", ShadowToast.getTextOfLatestToast());
        // one save sends the name and, once the server took it, closes the editor
        save(nameEditor, "旺财爸爸");
        // The name editor closes only after the server accepts the name, so this waits for the
        // answer.
        Net.await(nameEditor::isFinishing);
        returnResult(userSet, nameEditor);
        assertEquals("旺财爸爸", text(userSet, R.id.nickname));

        Net.click(userSet.getWindow().getDecorView(), R.id.sign_group);
        SetUserInfoItemActivity signEditor = opened(userSet, SetUserInfoItemActivity.class);
        save(signEditor, "爱狗人士");
        // Unlike the name, the signature editor is already finishing right after save, so no wait
        // is needed.
        assertTrue(signEditor.isFinishing());
        returnResult(userSet, signEditor);
        // a picture chosen as the avatar is uploaded and shown on the editor
        Net.click(userSet.getWindow().getDecorView(), R.id.avatar_group);
        // The picture is chosen while UserSetActivity is current; its upload and display are
        // awaited on the usericon view.
        Net.choosePicture(userSet);
        Net.awaitImage(() -> loaded(userSet.findViewById(R.id.usericon)));

        // After returning, the page must reload both the new name and the new avatar.
        backToMain();
        Net.await(() -> "旺财爸爸".equals(text(main, R.id.username)));
        Net.awaitImage(() -> loaded(main.findViewById(R.id.usericon)));
        main.findViewById(R.id.icon_myself_edit).performClick();
        assertEquals("爱狗人士", text(opened(main, UserSetActivity.class), R.id.sign));
        // the writer's avatar on the card of a reply
        long pid = send("http://app.vetclinic.example/post/v1/addpost", "title", "柯基掉毛怎么办呢", "content", "很多毛")
                .getLong("pid");
        // A reply of the current user's, so that the reply tab of MyPostActivity has a card with
        // the writer's avatar.
        send("http://app.vetclinic.example/post/v1/addreply", "pid", "" + pid, "content", "换一种狗粮试试");
        main.findViewById(R.id.my_post).performClick();
        // Waits for one reply row plus the footer row.
        ListView myReplies = pagerList(opened(main, MyPostActivity.class), MyPostReplyFragment.class, 1);
        Net.awaitImage(() -> loaded(child(myReplies, AvatarImageView.class)));
    }

    /** Whether a picture (not the grey placeholder) is shown. */
    private static boolean loaded(View view) {
        // A missing view counts as not loaded. Only a BitmapDrawable or a GlideDrawable counts as
        // a picture; any other drawable, such as the placeholder, does not.
        Drawable shown = view == null ? null : ((ImageView) view).getDrawable();
        return shown instanceof BitmapDrawable || shown instanceof GlideDrawable;
    }

    @Test
    public void addADogThenEditItsWeight() throws Exception {
        // The kind list then holds this one kind, so position 0 clicked below is 柯基.
        AppInfo.addDogKind("柯基");
        register("13800138000");
        openMyTab();
        // With no dog yet, the first child of the dog layout is the add entry, and it opens
        // DogSetActivity.
        firstDog().performClick();
        DogSetActivity dogSet = opened(main, DogSetActivity.class);

        // Submitting checks the name before the kind: with neither set, the name toast is shown.
        Net.click(dogSet.getWindow().getDecorView(), R.id.test_heath);
        assertEquals("请输入一个好听的名字吧", ShadowToast.getTextOfLatestToast());
        Net.click(dogSet.getWindow().getDecorView(), R.id.dog_name);
        SetDogInfoItemActivity nameEditor = opened(dogSet, SetDogInfoItemActivity.class);
        save(nameEditor, "");
        assertEquals("请输入一个好听的名字把", ShadowToast.getTextOfLatestToast());
        save(nameEditor, "豆豆");
        returnResult(dogSet, nameEditor);
        Net.click(dogSet.getWindow().getDecorView(), R.id.test_heath);
        // With a name set but no kind, the kind toast is shown.
        assertEquals("请选择您狗狗的品种", ShadowToast.getTextOfLatestToast());

        Net.click(dogSet.getWindow().getDecorView(), R.id.dog_type);
        KindChooseActivity kinds = opened(dogSet, KindChooseActivity.class);
        shadowOf(child(kinds.getWindow().getDecorView(), ListView.class)).performItemClick(0);
        returnResult(dogSet, kinds);
        assertEquals("柯基", text(dogSet, R.id.dog_type));
        // With both set, submitting sends the dog; the screen finishes once the server answers.
        Net.click(dogSet.getWindow().getDecorView(), R.id.test_heath);
        Net.await(dogSet::isFinishing);

        backToMain();
        // The new dog appears among the page's dogs only after the reload that `backToMain`
        // starts.
        Net.await(() -> shows(main, "豆豆"));
        firstDog().performClick();
        DogSetActivity dogEdit = opened(main, DogSetActivity.class);
        assertEquals("豆豆", text(dogEdit, R.id.dog_name));
        assertEquals("柯基", text(dogEdit, R.id.dog_type));
        Net.click(dogEdit.getWindow().getDecorView(), R.id.weight_group);
        SetDogInfoItemActivity weightEditor = opened(dogEdit, SetDogInfoItemActivity.class);
        save(weightEditor, "十斤");
        // Weight must be numeric: 十斤 is refused and the editor stays open.
        assertEquals("重量只能输入数字", ShadowToast.getTextOfLatestToast());
        save(weightEditor, "12.5");
        returnResult(dogEdit, weightEditor);
        // The weight is sent after the result comes back, and the server's success shows as this
        // toast.
        Net.await(() -> "信息更新成功".equals(ShadowToast.getTextOfLatestToast()));
        // a blank name passes the editor, but the server refuses it and the screen says so
        Net.click(dogEdit.getWindow().getDecorView(), R.id.dog_name);
        SetDogInfoItemActivity renameEditor = opened(dogEdit, SetDogInfoItemActivity.class);
        save(renameEditor, "  ");
        // The toast count is taken before the result is returned. The wait then ends on a new
        // toast, not on the success toast still shown from the weight change.
        int shown = ShadowToast.shownToastCount();
        returnResult(dogEdit, renameEditor);
        Net.await(() -> ShadowToast.shownToastCount() > shown);
        // The server's refusal reuses the same text as the dog screen's local name check.
        assertEquals("请输入一个好听的名字吧", ShadowToast.getTextOfLatestToast());

        backToMain();
        // Each dog view carries its DogListModel.Dog under R.id.dog_tag. Waiting on the tag's
        // weight confirms the reloaded list holds 12.5.
        Net.await(() -> "12.5".equals(((DogListModel.Dog) firstDog().getTag(R.id.dog_tag)).weight));
        firstDog().performClick();
        assertEquals("12.5", text(opened(main, DogSetActivity.class), R.id.dog_weight));
    }

    @Test
    public void aFanOnMyFanListIsFollowedBackFromTheirPageThenUnfollowed() {
        register("13800138001");
        // A's id is read while A is still the logged-in user, right after registering.
        long uidA = Config.getUserId(DogDoctor.instance());
        register("13800138002");
        // B follows A the way a follow button does
        final boolean[] followed = {false};
        FollowUserAddRequest follow = new FollowUserAddRequest();
        follow.addPostParam("fuid", "" + uidA);
        new NetUtil().AsyncString(follow, new StringRequestCallBack() {
            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);
                // Set only when errNo is 0 after the base handler has run.
                followed[0] = errNo == 0;
            }
        });
        Net.await(() -> followed[0]);
        // From here on, A is the current user for the screens under test.
        logIn("13800138001");

        openMyTab();
        // A shows one fan: B.
        assertEquals("1", text(main, R.id.fans_num));
        main.findViewById(R.id.fans_layout).performClick();
        MyFansFollowActivity fansPage = opened(main, MyFansFollowActivity.class);
        ListView fans = pagerList(fansPage, MyFansFragment.class, 1);
        // A has not followed B back, so the row offers to follow.
        assertEquals("关注", followButton(fans, 0));
        fans.performItemClick(null, 0, 0);
        UserInfoActivity fanPage = opened(fansPage, UserInfoActivity.class);
        Net.await(() -> "狗友8002".equals(text(fanPage, R.id.username)));
        // A visitor's page offers 关注Ta until the visitor follows.
        assertEquals("关注Ta", text(fanPage, R.id.right_button));

        Net.click(fanPage.getWindow().getDecorView(), R.id.right_button);
        // The button switches to 取消关注 once the server confirms the follow.
        Net.await(() -> "取消关注".equals(text(fanPage, R.id.right_button)));
        backToMain();
        Net.await(() -> "1".equals(text(main, R.id.follow_num)));
        // After one follow, A's follow count is 1 and the score is 2.
        assertEquals("2", text(main, R.id.score_num));
        main.findViewById(R.id.follow_layout).performClick();
        MyFansFollowActivity followPage = opened(main, MyFansFollowActivity.class);
        // Both A's follow list and A's fan list show B as a mutual follow.
        assertEquals("相互关注", followButton(pagerList(followPage, MyFollowFragment.class, 1), 0));
        assertEquals("相互关注", followButton(pagerList(followPage, MyFansFragment.class, 1), 0));

        // B's page is still alive under the pages opened since, so its button can be used again to
        // unfollow.
        Net.click(fanPage.getWindow().getDecorView(), R.id.right_button);
        Net.await(() -> "关注Ta".equals(text(fanPage, R.id.right_button)));
        backToMain();
        Net.await(() -> "0".equals(text(main, R.id.follow_num)));
        // Unfollowing lowers the follow count back to 0, but the score stays at 2.
        assertEquals("2", text(main, R.id.score_num));
    }

    @Test
    public void followingOneselfOrAnUnknownUserIsRefused() {
        register("13800138001");
        // Tries the user's own id, then an id no user holds. Each attempt waits for its own toast.
        for (String fuid : new String[]{"" + Config.getUserId(DogDoctor.instance()), "999"}) {
            StringRequestCallBack callBack = new StringRequestCallBack();
            FollowUserAddRequest follow = new FollowUserAddRequest();
            follow.addPostParam("fuid", fuid);
            // Counted before sending, so the wait ends on this request's toast.
            int shown = ShadowToast.shownToastCount();
            new NetUtil().AsyncString(follow, callBack);
            Net.await(() -> ShadowToast.shownToastCount() > shown);
        }
        // Only the last toast is checked, and it comes from the unknown id 999.
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        openMyTab();
        // Neither attempt added a follow.
        assertEquals("0", text(main, R.id.follow_num));
    }

    @Test
    public void myCollectedArticlesListWhatWasCollectedAndDropOneFromItsPage() {
        register("13800138000");
        // an article collected the way its page's star does
        final String[] answer = {null};
        Map<String, String> favor = new HashMap<>();
        favor.put("wid", "7");
        favor.put("topicid", "3");
        favor.put("title", "狗狗夏天怎么防暑");
        favor.put("url", "http://wiki.example/7");
        favor.put("wxurl", "http://wx.example/7");
        favor.put("type", "0");
        NetworkRequest.post("http://app.petclinic.example/wiki/v1/favor?", favor, response -> answer[0] = response, null);
        Net.await(() -> answer[0] != null);

        openMyTab();
        main.findViewById(R.id.collection_topic_layout).performClick();
        ColletionArticleActivity articles = opened(main, ColletionArticleActivity.class);
        ListView list = (ListView) articles.findViewById(R.id.list_view);
        // The list is expected to hold three rows, with the collected article at position 1.
        Net.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("狗狗夏天怎么防暑", ((TopiclDetailListModel.DetailsData) list.getAdapter().getItem(1)).title);
        assertEquals("我收藏的文章", ((TextView) articles.findViewById(R.id.title_bar_title)).getText().toString());

        list.performItemClick(null, 1, 0);
        CouponWebActivity page = opened(articles, CouponWebActivity.class);
        Net.click(page.getWindow().getDecorView(), R.id.icon_topicdetail_collotion);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Start.visibleTexts(dialog).contains("是否要取消对该文章的收藏？"));
        Net.click(dialog, R.id.icon_yes);
        // -1 is Activity.RESULT_OK. The web page sets it once the server has dropped the
        // collection.
        Net.await(() -> shadowOf(page).getResultCode() == -1);
        returnResult(articles, page);
        // The result clears hasfavor on the same item object, without reloading the list.
        assertEquals(0, ((TopiclDetailListModel.DetailsData) list.getAdapter().getItem(1)).hasfavor);

        ((SwipeRefreshLayout.OnRefreshListener) articles).onRefresh();
        // After the refresh, the dropped article is gone and the list has one row fewer.
        Net.await(() -> list.getAdapter().getCount() == 2);
        // A link to go and find articles is visible after the refresh.
        assertEquals(View.VISIBLE, articles.findViewById(R.id.go_findfragment).getVisibility());
    }

    @Test
    public void myCollectedHospitalsListWhatWasCollectedAndDropOne() throws Exception {
        register("13800138000");
        // a hospital account (registered by the helper) adds its hospital
        long hid = FindTest.addHospital("13800138002", "安安宠物医院", "北京市海淀区2号", 39.98, 116.31);
        // Makes 13800138000 the current user again, so the collection below belongs to this user.
        logIn("13800138000");
        // collected the way a hospital card's favourite button does
        Map<String, String> collect = new HashMap<>();
        collect.put("hid", String.valueOf(hid));
        FindTest.post("http://app.petclinic.example/hospital/v1/collectionadd", collect);

        openMyTab();
        main.findViewById(R.id.collection_hospital).performClick();
        MyColletionHpActivity hospitals = opened(main, MyColletionHpActivity.class);
        // The location is fed after the page opens, at the hospital's own coordinates.
        FindTest.feedLocation(39.98, 116.31);
        ListView list = (ListView) hospitals.findViewById(R.id.list_view);
        // The hospital's row plus one more row.
        Net.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("安安宠物医院", ((Hospital) list.getAdapter().getItem(0)).name);
        assertEquals("我收藏的医院", ((TextView) hospitals.findViewById(R.id.title_bar_title)).getText().toString());

        // The favourite button is clicked on a freshly built row; it asks for confirmation in a
        // dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_favorite).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Start.visibleTexts(dialog).contains("是否要取消对该医院的收藏？"));
        Net.click(dialog, R.id.icon_yes);
        // The success toast, read from the app's own string resource, shows once the server has
        // dropped the collection.
        Net.await(() -> hospitals.getString(R.string.favorite_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        ((SwipeRefreshLayout.OnRefreshListener) hospitals).onRefresh();
        // After a refresh, only the one remaining row is left.
        Net.await(() -> list.getAdapter().getCount() == 1);
    }

    /** Sends a request as the app's screens do, as the logged-in user (setup only); answers the reply's data. */
    private static JSONObject send(String url, String... params) throws Exception {
        final String[] reply = new String[1];
        Map<String, String> form = new HashMap<>();
        // Parameters come in name and value pairs. An odd count throws an
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        NetworkRequest.post(url, form, response -> reply[0] = response, null);
        Net.await(() -> reply[0] != null);
        // `optJSONObject` gives null when the reply has no "data" object, and a caller's `getLong`
        // then throws.
        return new JSONObject(reply[0]).optJSONObject("data");
    }

    private static Fragment pagerFragment(FragmentActivity page, Class<? extends Fragment> type) {
        // Only fragments the manager currently holds are searched. The first one of the asked type
        // is returned.
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The list of a pager fragment (follows or fans, my posts, collections) once it shows `count` rows. */
    private static ListView pagerList(FragmentActivity page, Class<? extends Fragment> type, int count) {
        // The fragment's view must already exist; otherwise `getView()` is null.
        ListView list = (ListView) pagerFragment(page, type).getView().findViewById(R.id.list_view);
        // Lists end with a footer row, so count rows of data means count + 1 adapter rows: 10
        // items wait for 11.
        Net.await(() -> list.getAdapter().getCount() == count + 1);
        return list;
    }

    /** The list comes to rest with its last row (the footer) shown. */
    private static void restAtBottom(FragmentActivity page, Class<? extends Fragment> type, ListView list) {
        AbsListView.OnScrollListener fragment = (AbsListView.OnScrollListener) pagerFragment(page, type);
        int rows = list.getAdapter().getCount();
        // Reports the first visible row as 0 and all rows as visible out of the same total, so the
        // last row (the footer) counts as shown. The idle state that follows is what makes the
        // fragment decide whether to load more.
        fragment.onScroll(list, 0, rows, rows);
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The texts of a list's replies or posts, top to bottom. */
    private static List<String> shown(ListView list) {
        List<String> shown = new ArrayList<>();
        // Stops one short of the count to leave out the footer.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            Object item = list.getAdapter().getItem(i);
            // Any item that is neither a DataReply nor a ProcessPostData throws a
            // ClassCastException here.
            shown.add(item instanceof DataReply ? ((DataReply) item).content : ((ProcessPostData) item).postdata.title);
        }
        return shown;
    }

    /**
     * Of 25 items, a page of ten; resting at the bottom without a connection asks for nothing, then back online
     * resting twice before the answer came shows the next page once, and one more rest shows the last five.
     */
    private static void showsEachPageOnce(FragmentActivity page, Class<? extends Fragment> type, List<String> items) {
        // Waits for the first page: 10 items plus the footer.
        ListView list = pagerList(page, type, 10);
        ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // No active network while resting, so this rest must send no request.
        network.setActiveNetworkInfo(null);
        restAtBottom(page, type, list);
        network.setActiveNetworkInfo(online);
        // Two rests right after each other, with no answer in between: the second must not fetch
        // the same page again.
        restAtBottom(page, type, list);
        restAtBottom(page, type, list);
        Net.await(() -> list.getAdapter().getCount() > 11);
        // Exactly 20 items after the wait proves the second page of 10 was added once: 10 + 10 =
        // 20, not 30.
        assertEquals(items.subList(0, 20), shown(list));
        restAtBottom(page, type, list);
        // The third page holds the last 5: 20 + 5 = 25 items plus the footer, 26 rows.
        Net.await(() -> list.getAdapter().getCount() > 21);
        assertEquals(items, shown(list));
    }

    @Test
    public void myRepliesAndKeptPostsShowEveryPageOnceAfterAnOfflineRestAndARepeatedRest() throws Exception {
        register("13800138000");
        List<String> titles = new ArrayList<>();
        List<String> replies = new ArrayList<>();
        // 25 posts, each with one reply by the same user and kept by that user, so three pages of
        // 10, 10 and 5.
        for (int i = 1; i <= 25; i++) {
            long pid = send("http://app.vetclinic.example/post/v1/addpost", "title", "狗狗日记第" + i + "篇", "content", "很多毛")
                    .getLong("pid");
            send("http://app.vetclinic.example/post/v1/addreply", "pid", "" + pid, "content", "回复第" + i + "条");
            send("https://app.vetapp.example/post/v1/followpost", "pid", "" + pid, "type", "1");
            // Added at the front, so the lists end up newest first, the order the screens are
            // expected to show.
            titles.add(0, "狗狗日记第" + i + "篇");
            replies.add(0, "回复第" + i + "条");
        }
        openMyTab();
        main.findViewById(R.id.my_post).performClick();
        // Checks the reply tab of my posts.
        showsEachPageOnce(opened(main, MyPostActivity.class), MyPostReplyFragment.class, replies);
        main.findViewById(R.id.collection_post).performClick();
        // Checks the kept-posts tab of my collections.
        showsEachPageOnce(opened(main, MyCollectionPostActivity.class), PostFollowFragment.class, titles);
    }

    @Test
    public void myPostsAndRepliesAndThePostsAndRepliesIKeep() throws Exception {
        // A second user writes the post and reply that the main user then answers and keeps.
        register("13800138002");
        long theirPost = send("http://app.vetclinic.example/post/v1/addpost", "title", "狗狗不爱吃饭怎么办", "content", "三天了")
                .getLong("pid");
        long theirReply = send("http://app.vetclinic.example/post/v1/addreply", "pid", "" + theirPost, "content", "已经换过狗粮了")
                .getLong("rid");
        register("13800138000");
        send("http://app.vetclinic.example/post/v1/addpost", "title", "柯基掉毛怎么办呢", "content", "很多毛");
        send("http://app.vetclinic.example/post/v1/addreply", "pid", "" + theirPost, "content", "换一种狗粮试试");
        send("https://app.vetapp.example/post/v1/followpost", "pid", "" + theirPost, "type", "1");
        // Marks the other user's reply as kept, so it appears in the kept-replies tab.
        send("https://app.vetapp.example/post/v1/upreplyinfo", "rid", "" + theirReply, "type", "favorite_num", "data", "1");

        openMyTab();
        main.findViewById(R.id.my_post).performClick();
        MyPostActivity mine = opened(main, MyPostActivity.class);
        ListView myPosts = pagerList(mine, MyPostFragment.class, 1);
        assertEquals("柯基掉毛怎么办呢", ((ProcessPostData) myPosts.getAdapter().getItem(0)).postdata.title);
        ListView myReplies = pagerList(mine, MyPostReplyFragment.class, 1);
        DataReply myReply = (DataReply) myReplies.getAdapter().getItem(0);
        assertEquals("换一种狗粮试试", myReply.content);
        // A reply card carries the title of the post it answers.
        assertEquals("狗狗不爱吃饭怎么办", myReply.post_title);

        main.findViewById(R.id.collection_post).performClick();
        MyCollectionPostActivity kept = opened(main, MyCollectionPostActivity.class);
        ListView keptPosts = pagerList(kept, PostFollowFragment.class, 1);
        // The kept post is the other user's, matched by its id.
        assertEquals(theirPost, ((ProcessPostData) keptPosts.getAdapter().getItem(0)).postdata.pid);
        ListView keptReplies = pagerList(kept, PostReplyFragment.class, 1);
        assertEquals("已经换过狗粮了", ((DataReply) keptReplies.getAdapter().getItem(0)).content);
        myPosts.performItemClick(null, 0, 0);
        // Only the started intent's class is checked; the post screen itself is not built.
        assertEquals(PostDetailActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    private View firstDog() {
        // The first child of the dog layout: the add entry before any dog exists, later the first
        // dog with its model in the tag.
        return ((ViewGroup) main.findViewById(R.id.my_dog_layout)).getChildAt(0);
    }

}
