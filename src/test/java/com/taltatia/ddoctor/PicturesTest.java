/*
 * Exercises the app's picture flows under Robolectric: choosing pictures for a post from the
 * phone's album or camera, viewing them full screen with paging, pinch and double-tap zoom,
 * removing and saving them, and uploading them to the backend's file store. addToAlbum puts photos
 * into Robolectric's media store, so the app's album query finds them as on a phone. Screens are
 * chained by hand: start builds the activity an intent names from a parcelled copy of that intent,
 * and answer returns a finished screen's result to the one that opened it for a result. Touches
 * are built as MotionEvents and dispatched straight to views, and waitAfterClick spaces out taps
 * the app would otherwise drop as too fast.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.awaitImage;
import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.root;
import static com.taltatia.ddoctor.Net.register;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.taltatia.ddoctor.activity.EditPostActivity;
import com.taltatia.ddoctor.activity.SearchActivity;
import com.taltatia.ddoctor.activity.SearchAllActivity;
import com.taltatia.ddoctor.base.album.AlbumActivity;
import com.taltatia.ddoctor.base.album.AlbumImage;
import com.taltatia.ddoctor.base.album.AlbumPager;
import com.taltatia.ddoctor.base.imageselect.ImageSelectActivity;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.widget.PicModelSelectGridView;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.home.PostFragment;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.member.PhotoGridActivity;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.question.PhotoActivity;
import com.taltatia.ddoctor.question.TouchImageView;
import com.taltatia.ddoctor.utils.FileUploadCallback;
import com.taltatia.ddoctor.utils.NetworkRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ddoctor.backend.FileStore;
import ddoctor.backend.Pictures;
import ddoctor.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures: choosing from the album, taking a photo, viewing and zooming, uploading. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    @Before
    public void setUp() {
        // Fresh backend per test, so each test registers its own phone.
        Net.freshBackend();
        // Mounted by default so the album can be read; the storage test removes it for one
        // chooser.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void idle(int millis) {
        // Moves the looper's clock forward by millis and runs whatever falls due in that span.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The app ignores a click that comes within half a second of the last one (Utils.isFastClick). */
    private static void waitAfterClick() {
        // Sleeps 600 ms of real time and then advances the main looper's clock by 600 ms, so both
        // clocks move past the half-second window.
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(600);
    }

    /** Starts the screen an intent names with a copy of the intent, as Android hands it over (extras parcelled). */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Writing to a parcel and reading back is how extras cross between activities, so an extra
        // that does not survive parcelling fails here.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start from the beginning of what was written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy no longer needs the parcel.
        parcel.recycle();
        return Robolectric.buildActivity(type, copy).setup().get();
    }

    /** Hands a finished screen's result to the screen that opened it for a result, as Android does. */
    private static void answer(Activity opener, ShadowActivity.IntentForResult opened, Activity finished) {
        // opened.intent is the request the opener recorded; the finished screen supplies the
        // result code and data it set.
        shadowOf(opener).receiveResult(opened.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A photo as a phone's camera leaves it: noisy enough for the album to list it (it skips files under 10 KB). */
    private static void writePhoto(OutputStream out, String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeded by the name's hash, so a given file name gets the same pixels on every run.
        Random random = new Random(name.hashCode());
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Alpha is forced to opaque; only the RGB bits vary from pixel to pixel.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Closes the stream it was given, so callers pass a new stream and do not close it
        // themselves.
        out.close();
    }

    /** Adds a photo to the phone's media store (Robolectric's media provider keeps it in the phone's storage). */
    private static String addToAlbum(String folder, String name, int width, int height) throws Exception {
        ContentResolver resolver = DogDoctor.instance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The folder name the album shows is the last segment of this path, Camera and Dogs in the
        // first test.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // insert creates only the row; the file is written at the path the provider assigned.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        // DATA holds that file path; try-with-resources closes the cursor.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        // Creates the folder first so writing the file does not fail on a missing directory.
        new File(path).getParentFile().mkdirs();
        writePhoto(new FileOutputStream(path), name, width, height);
        // Tests compare this path with a chosen picture's srcPath.
        return path;
    }

    /** The post screen, opened as the app does: the home's search, then "发帖" on the results. */
    private static EditPostActivity openEditPost(MainActivity main) {
        // The search icon queues SearchActivity on the main screen.
        Net.click(root(main), R.id.icon_search);
        SearchActivity search = start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        type(search, R.id.et_search, "狗狗");
        Net.click(root(search), R.id.btn_search);
        // The results screen is started for a result, so its intent comes from the for-result
        // queue.
        SearchAllActivity results = start(SearchAllActivity.class, shadowOf(search).getNextStartedActivityForResult().intent);
        // The post button appears only once the results have loaded, so this waits for it.
        Net.await(() -> results.findViewById(R.id.search_add_post) != null);
        Net.click(root(results), R.id.search_add_post);
        return start(EditPostActivity.class, shadowOf(results).getNextStartedActivity());
    }

    /** The picture chooser that the add button of a post screen's pictures opens. */
    private static ImageSelectActivity openChooser(EditPostActivity edit, ShadowActivity.IntentForResult[] opened) {
        PicModelSelectGridView pictures = (PicModelSelectGridView) edit.findViewById(R.id.submit_question_camera);
        // The grid's last child is the add button while fewer than the allowed pictures are
        // chosen.
        pictures.getChildAt(pictures.getChildCount() - 1).performClick();
        // Kept in opened[0] so the test can later hand the chooser's result back to this request
        // with answer.
        opened[0] = shadowOf(edit).getNextStartedActivityForResult();
        ImageSelectActivity select = start(ImageSelectActivity.class, opened[0].intent);
        GridView grid = (GridView) select.findViewById(R.id.id_gridView);
        Net.await(() -> grid.getAdapter() != null);
        // Gives the grid time to lay out its cells after the adapter is set.
        idle(100);
        return select;
    }

    /** The grid cell at position (0 is the camera). */
    private static View cell(ImageSelectActivity select, int position) {
        GridView grid = (GridView) select.findViewById(R.id.id_gridView);
        // getChildAt counts only laid-out cells, starting at the first visible one, so the
        // position is offset by it; with first visible 0, position 2 is child 2. Cell n shows
        // adapter item n − 1, since cell 0 is the camera.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void picturesAreChosenFromTheAlbumByFolderUpToTheAllowedCountAndUploaded() throws Exception {
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            addToAlbum("DCIM/Camera", name, 80, 60);
        }
        String dog = addToAlbum("Pictures/Dogs", "d.png", 60, 80);
        register("13800138100");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditPostActivity edit = openEditPost(main);
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        ImageSelectActivity select = openChooser(edit, opened);
        GridView grid = (GridView) select.findViewById(R.id.id_gridView);
        // Four album pictures plus the camera cell give 5.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("0/3张", text(select, R.id.count_text));

        for (int i = 1; i <= 4; i++) {
            // Cells 1 to 4 are all four pictures; with a limit of 3 the fourth tap is refused with
            // a toast and the count stays at 3.
            cell(select, i).findViewById(R.id.id_item_select).performClick();
        }
        assertEquals("最多只能添加3张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("3/3张", text(select, R.id.count_text));
        // A second tap on a chosen cell unchooses it, leaving cells 2 and 3.
        cell(select, 1).findViewById(R.id.id_item_select).performClick();
        assertEquals("2/3张", text(select, R.id.count_text));
        List<String> chosen = new ArrayList<>();
        for (int i = 1; i < 3; i++) {
            // Items 1 and 2 are cells 2 and 3, the two still chosen; the Dogs picture is chosen
            // last, so it comes third.
            chosen.add(((PicModel) grid.getAdapter().getItem(i)).srcPath);
        }
        chosen.add(dog);

        // the folders: all pictures, then each folder with its count; choosing one shows its pictures only
        Net.click(root(select), R.id.id_choose_dir);
        // The folder list opens in a PopupWindow, read from the application's shadow.
        PopupWindow folders = shadowOf(DogDoctor.instance()).getLatestPopupWindow();
        ListView list = (ListView) folders.getContentView().findViewById(R.id.id_list_dir);
        idle(100);
        // Each row shows a name and then a count; all pictures is 3 + 1 = 4.
        assertEquals(Arrays.asList("所有图片", "4张", "Camera", "3张", "Dogs", "1张"), Start.visibleTexts(list));
        // Position 2 is the Dogs row, after all pictures and Camera.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle(100);
        assertEquals("Dogs", text(select, R.id.id_choose_dir));
        // The camera cell plus Dogs' single picture.
        assertEquals(2, grid.getAdapter().getCount());
        // Choices made in the other folder are kept, so this pick reaches the limit of 3.
        cell(select, 1).findViewById(R.id.id_item_select).performClick();
        assertEquals("3/3张", text(select, R.id.count_text));
        Net.click(root(select), R.id.ok);
        assertTrue(select.isFinishing());

        // the post screen uploads the chosen pictures to OSS and shows them; the add button is gone at three
        answer(edit, opened[0], select);
        PicModelSelectGridView pictures = (PicModelSelectGridView) edit.findViewById(R.id.submit_question_camera);
        // Data fills as the uploads complete; three entries means all were taken.
        Net.await(() -> pictures.getData().size() == 3);
        idle(100);
        // Three pictures and no add button.
        assertEquals(3, pictures.getChildCount());
        for (int i = 0; i < 3; i++) {
            PicModel picture = pictures.getData().get(i);
            // uploaded as the app scaled it down (PDGlide.scaleImage), under its md5 in the app's bucket
            assertEquals(new File(chosen.get(i)).getName(), new File(picture.srcPath).getName());
            // Each picture's id is its key in the file store's picture bucket.
            assertNotNull(FileStore.get("goudaifupic", picture.id));
        }
    }

    /** The phone's media scanner, which Robolectric's media provider lacks. Android scans the file address that an app
     *  of target SDK 22 hands the camera (MediaStore.scanFile); here it answers with the file's own address. */
    @Implements(MediaStore.class)
    public static class MediaScanner extends ShadowMediaStore {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            // Answers with the file's own uri instead of a media store entry.
            return Uri.fromFile(file);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = MediaScanner.class)
    public void aPhotoTakenWithTheCameraIsUsed() throws Exception {
        register("13800138101");
        EditPostActivity edit = openEditPost(Robolectric.buildActivity(MainActivity.class).setup().get());
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        ImageSelectActivity select = openChooser(edit, opened);
        // An empty album leaves only the camera cell.
        assertEquals(1, ((GridView) select.findViewById(R.id.id_gridView)).getAdapter().getCount());

        // the camera cell asks the phone's camera for a photo into the chooser's file; cancelled, nothing is taken
        cell(select, 0).findViewById(R.id.image_select_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output uri of this first request is kept for the name check at the end.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A cancelled capture leaves the chooser open with nothing taken.
        shadowOf(select).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertFalse(select.isFinishing());

        cell(select, 0).findViewById(R.id.image_select_camera).performClick();
        capture = shadowOf(select).getNextStartedActivityForResult();
        // Writes the photo where EXTRA_OUTPUT points, as the camera app would.
        writePhoto(new FileOutputStream(capture.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()),
                "camera.png", 90, 70);
        // RESULT_OK with no data: the chooser takes the photo from the file it named and finishes
        // at once.
        shadowOf(select).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(select.isFinishing());
        answer(edit, opened[0], select);
        PicModelSelectGridView pictures = (PicModelSelectGridView) edit.findViewById(R.id.submit_question_camera);
        Net.await(() -> pictures.getData().size() == 1);
        // The used picture has the same file name as the first request's output, so both captures
        // named the same file.
        assertEquals(new File(output.getPath()).getName(), new File(pictures.getData().get(0).srcPath).getName());
        assertNotNull(FileStore.get("goudaifupic", pictures.getData().get(0).id));
        // One picture plus the add button.
        assertEquals(2, pictures.getChildCount());
    }

    /** The picture the album shows on its current page, once loaded. */
    private static AlbumImage shownPicture(AlbumActivity album) {
        AlbumPager pager = (AlbumPager) album.findViewById(R.id.viewpager);
        // Both the page view and its bitmap must be present, since pages load after the pager is
        // shown.
        Net.await(() -> pager.getSelectedView() instanceof AlbumImage
                && ((AlbumImage) pager.getSelectedView()).getImageBitmap() != null);
        // Lets the picture's fitting settle before its scale is read.
        idle(100);
        return (AlbumImage) pager.getSelectedView();
    }

    private static MotionEvent touch(long down, long time, int action, float... xy) {
        // Coordinates come as x, y pairs, one pair per finger; a trailing odd value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow finger order, 0 for the first.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // One event holding every finger's position, with precision 1 and meta state, buttons,
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers spread apart from span to twice span around the view's centre. */
    private static void pinchOut(View view, float span) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        // First finger down half a span left of centre.
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, x - span / 2, y));
        // The second finger's index, 1, goes into the action's pointer index bits.
        view.dispatchTouchEvent(touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - span / 2, y, x + span / 2, y));
        for (int i = 0; i <= 4; i++) {
            // half grows from span / 2 to span over five moves; span 100 gives finger distances
            // 100, 125, 150, 175 and 200.
            float half = span / 2 * (1 + i / 4f);
            view.dispatchTouchEvent(touch(down, down + 20 + 10 * i, MotionEvent.ACTION_MOVE, x - half, y, x + half, y));
        }
        // The second finger lifts at the final spread, then the first.
        view.dispatchTouchEvent(touch(down, down + 80, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - span, y, x + span, y));
        view.dispatchTouchEvent(touch(down, down + 90, MotionEvent.ACTION_UP, x - span, y));
        // Runs the scaling the gesture started.
        idle(100);
    }

    @Test
    public void chosenPicturesAreViewedFullScreenPagedZoomedAndRemoved() throws Exception {
        for (String name : new String[]{"a.png", "b.png", "c.png", "d.png"}) {
            addToAlbum("DCIM/Camera", name, 80, 60);
        }
        register("13800138102");
        EditPostActivity edit = openEditPost(Robolectric.buildActivity(MainActivity.class).setup().get());
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        ImageSelectActivity select = openChooser(edit, opened);

        // a tap on a picture of the chooser opens it full screen, where pictures are chosen page by page
        cell(select, 1).findViewById(R.id.image_select_image).performClick();
        AlbumActivity album = start(AlbumActivity.class, shadowOf(select).getNextStartedActivity());
        AlbumPager pager = (AlbumPager) album.findViewById(R.id.viewpager);
        // Full screen shows the four pictures only, without the camera cell.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("0/3张", text(album, R.id.count_text));
        for (int page = 0; page < 4; page++) {
            // Jumps to the page without smooth scrolling, then waits for the page and the tap
            // interval.
            pager.setCurrentItem(page, false);
            idle(100);
            waitAfterClick();
            // The title bar menu chooses the shown page; the fourth choice is refused as in the
            // grid.
            Net.click(root(album), R.id.title_bar_menu);
        }
        assertEquals("最多只能添加3张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("3/3张", text(album, R.id.count_text));
        pager.setCurrentItem(0, false);
        idle(100);
        waitAfterClick();
        // Tapping the menu on a chosen page unchooses it.
        Net.click(root(album), R.id.title_bar_menu);
        assertEquals("2/3张", text(album, R.id.count_text));
        // OK here also closes the chooser, which takes the full-screen view's choice.
        Net.click(root(album), R.id.ok);
        // the chooser takes the album's choice and hands it over
        assertTrue(select.isFinishing());
        answer(edit, opened[0], select);
        PicModelSelectGridView pictures = (PicModelSelectGridView) edit.findViewById(R.id.submit_question_camera);
        Net.await(() -> pictures.getData().size() == 2);
        idle(100);

        // a chosen picture opens full screen, zooms with two fingers, and is removed from the post
        String second = pictures.getData().get(1).id;
        // Spaced from the earlier taps so the tap on the picture is not dropped.
        waitAfterClick();
        // The first chosen picture opens full screen, started for a result.
        pictures.getChildAt(0).performClick();
        ShadowActivity.IntentForResult viewing = shadowOf(edit).getNextStartedActivityForResult();
        AlbumActivity chosen = start(AlbumActivity.class, viewing.intent);
        AlbumImage picture = shownPicture(chosen);
        float fitted = picture.getScale();
        // The first shown scale is the fitting scale the image reports.
        assertEquals(picture.getScaleRate(), fitted, 0.001f);
        pinchOut(chosen.findViewById(R.id.viewpager), 100);
        // A pinch from 100 to 200 doubles the scale, within 10%.
        assertEquals(fitted * 2, picture.getScale(), fitted * 0.1f);
        // For chosen pictures the right button deletes rather than saves.
        assertEquals("删除", text(chosen, R.id.title_bar_right));
        waitAfterClick();
        Net.click(root(chosen), R.id.title_bar_right);
        waitAfterClick();
        // Back closes the view; its result carries the deletion to the post screen.
        Net.click(root(chosen), R.id.title_bar_left_icon);
        answer(edit, viewing, chosen);
        assertEquals(1, pictures.getData().size());
        // The second picture moved to the front.
        assertEquals(second, pictures.getData().get(0).id);
        // One picture plus the add button.
        assertEquals(2, pictures.getChildCount());
    }

    private static View item(PullRefreshLayout list, int position) {
        // A position not yet bound to a view gives null rather than throwing.
        RecyclerView.ViewHolder holder = list.getRecyclerView().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static int count(PullRefreshLayout list) {
        return list.getRecyclerView().getAdapter().getItemCount();
    }

    /** The newest posts of the home tab's post page, opened by its tab. */
    private static PullRefreshLayout newestPosts(MainActivity main, int count) {
        ((ViewGroup) main.findViewById(R.id.main_nav)).getChildAt(1).performClick();
        // Lets the tab switch create its fragment.
        idle(100);
        PostFragment posts = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PostFragment) {
                posts = (PostFragment) fragment;
            }
        }
        PullRefreshLayout feed = (PullRefreshLayout) posts.getView().findViewById(R.id.listview);
        // One row shows before the newest list is picked.
        Net.await(() -> count(feed) == 1);
        item(feed, 0).findViewById(R.id.post_newest_text).performClick();
        // Then waits for exactly count rows.
        Net.await(() -> count(feed) == count);
        idle(100);
        return feed;
    }

    private static boolean loaded(ImageView view) {
        // Only a Glide drawable counts as loaded here.
        return view.getDrawable() instanceof GlideDrawable;
    }

    /** Two quick taps of a finger, as GestureDetector takes a double tap. */
    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        // Each tap is down and then up 50 ms later; the second starts 150 ms after the first,
        // close enough to be taken as a double tap.
        view.dispatchTouchEvent(touch(time, time, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(time, time + 50, MotionEvent.ACTION_UP, x, y));
        view.dispatchTouchEvent(touch(time + 150, time + 150, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(time + 150, time + 200, MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void aPostShowsItsUploadedPicturesFromTheImageHostFullScreenZoomedAndSaved() throws Exception {
        addToAlbum("DCIM/Camera", "a.png", 80, 60);
        addToAlbum("DCIM/Camera", "b.png", 80, 60);
        register("13800138103");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditPostActivity edit = openEditPost(main);
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        ImageSelectActivity select = openChooser(edit, opened);
        // Cells 1 and 2 are the two album pictures.
        cell(select, 1).findViewById(R.id.id_item_select).performClick();
        cell(select, 2).findViewById(R.id.id_item_select).performClick();
        Net.click(root(select), R.id.ok);
        answer(edit, opened[0], select);
        PicModelSelectGridView pictures = (PicModelSelectGridView) edit.findViewById(R.id.submit_question_camera);
        Net.await(() -> pictures.getData().size() == 2);
        type(edit, R.id.edit_text_title, "我家狗狗的两张照片");
        type(edit, R.id.edit_text, "看看毛色正常吗");
        // Title and text are filled; the submit tap is spaced from earlier taps.
        waitAfterClick();
        Net.click(root(edit), R.id.title_bar_right);
        // The post screen closes once the post is sent.
        Net.await(edit::isFinishing);

        // the post's page shows both pictures, loaded from the image host where the OSS uploads are served
        PullRefreshLayout feed = newestPosts(main, 2);
        waitAfterClick();
        // Row 1 of the two newest rows is the post just made.
        item(feed, 1).findViewById(R.id.post_question_layout).performClick();
        PostDetailActivity detail = start(PostDetailActivity.class, shadowOf(main).getNextStartedActivity());
        PullRefreshLayout post = (PullRefreshLayout) detail.findViewById(R.id.list);
        // Waits for the single row and for it to be bound.
        Net.await(() -> count(post) == 1 && item(post, 0) != null);
        ViewGroup wall = (ViewGroup) item(post, 0).findViewById(R.id.post_photo_wall);
        // Both wall pictures must have been loaded by Glide.
        Net.await(() -> loaded((ImageView) wall.getChildAt(0)) && loaded((ImageView) wall.getChildAt(1)));

        // a tap opens them full screen at that picture; a double tap zooms in; "保存" puts it in the phone's album
        wall.getChildAt(1).performClick();
        AlbumActivity album = start(AlbumActivity.class, shadowOf(detail).getNextStartedActivity());
        AlbumPager pager = (AlbumPager) album.findViewById(R.id.viewpager);
        // The view opens at the tapped picture, index 1.
        assertEquals(1, pager.getCurrentItem());
        AlbumImage picture = shownPicture(album);
        // 80 × 60, the size the photo had in the album.
        assertEquals(80, picture.getImageWidth());
        assertEquals(60, picture.getImageHeight());
        float fitted = picture.getScale();
        doubleTap(pager);
        // Polls for up to a second of real time, advancing the looper 20 ms a round, until the
        // scale reaches 1.5 times the fitting scale.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end && Math.abs(picture.getScale() - fitted * 1.5f) > fitted * 0.01f) {
            idle(20);
            Thread.sleep(20);
        }
        assertEquals(fitted * 1.5f, picture.getScale(), fitted * 0.01f);

        // For a post's pictures the right button saves.
        assertEquals("保存", text(album, R.id.title_bar_right));
        waitAfterClick();
        Net.click(root(album), R.id.title_bar_right);
        // The toast shows once the download is stored.
        Net.await(() -> "已下载".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DogDoctor");
        // Exactly one file lands in the app's folder under DCIM.
        assertEquals(1, saved.list().length);
    }

    /** Waits while the main looper's clock runs: Volley's image loader hands pictures over after a short delay. */
    private static boolean shows(View root, String text) {
        // True when any visible text under root equals text.
        return Start.visibleTexts(root).contains(text);
    }

    @Test
    public void aHospitalAccountUploadsAPhotoOfItsHospitalWhichItsPagesShow() throws Exception {
        String room = addToAlbum("DCIM/Camera", "room.png", 90, 60);
        addToAlbum("DCIM/Camera", "door.png", 90, 60);
        // addHospital registers a hospital account and answers its hospital's id.
        long hid = FindTest.addHospital("13800138104", "仁心宠物医院", "北京朝阳路1号", 39.90, 116.40);
        // the hospital's page as the licence screen opens it, to add its photos
        HospitalDetailActivity detail = Robolectric.buildActivity(HospitalDetailActivity.class, new Intent()
                .putExtra("hid", (int) hid).putExtra("mode", HospitalDetailActivity.MODE_EDIT_PICTURE)).setup().get();
        // The empty-photos tip from the app's resources shows until the hospital has photos.
        String none = detail.getString(R.string.search_no_hospital_pics_tips);
        Net.await(() -> shows(detail.findViewById(R.id.thumbnail_layout), none));
        Net.click(root(detail), R.id.btn_image_upload);
        // The upload button opens the photo grid for a result.
        ShadowActivity.IntentForResult photos = shadowOf(detail).getNextStartedActivityForResult();
        PhotoGridActivity grid = start(PhotoGridActivity.class, photos.intent);
        Net.await(() -> shows(root(grid), none));

        // one photo at a time: choosing another replaces the choice
        Net.click(root(grid), R.id.title_bar_menu);
        ShadowActivity.IntentForResult chooser = shadowOf(grid).getNextStartedActivityForResult();
        ImageSelectActivity select = start(ImageSelectActivity.class, chooser.intent);
        GridView album = (GridView) select.findViewById(R.id.id_gridView);
        // Two photos plus the camera cell.
        Net.await(() -> album.getAdapter() != null && album.getAdapter().getCount() == 3);
        idle(100);
        // The album's order is not fixed; item 0 is cell 1, so the room photo is cell 1 if it is
        // item 0, otherwise cell 2.
        int roomCell = room.equals(((PicModel) album.getAdapter().getItem(0)).srcPath) ? 1 : 2;
        // 3 − roomCell is the other cell, so the door photo is chosen first; with a limit of one,
        // choosing the room photo replaces it.
        cell(select, 3 - roomCell).findViewById(R.id.id_item_select).performClick();
        idle(100);
        cell(select, roomCell).findViewById(R.id.id_item_select).performClick();
        idle(100);
        assertEquals("1/1张", text(select, R.id.count_text));
        Net.click(root(select), R.id.ok);
        // The grid uploads the chosen photo when it gets this result.
        answer(grid, chooser, select);

        // uploaded with the hospital's id; back on the hospital's page, its thumbnails show it
        Net.await(() -> grid.getString(R.string.photo_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // The stored row's path is the photo's key in the img file store.
        String path = Store.all("hospital_picture").get(0).getString("path");
        // The bytes match the album file exactly, so the hospital photo is uploaded unscaled.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(room).toPath()), FileStore.get("img", path)));
        // The grid's result makes the hospital page reload its thumbnails.
        answer(detail, photos, grid);
        LinearLayout thumbnails = (LinearLayout) detail.findViewById(R.id.thumbnail_layout);
        awaitImage(() -> thumbnails.getChildAt(0) instanceof ImageView
                && ((ImageView) thumbnails.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        thumbnails.getChildAt(0).performClick();
        Intent full = shadowOf(detail).getNextStartedActivity();
        // The full-screen intent lists the photo's address on the image host.
        assertEquals(Arrays.asList(Pictures.IMAGE_HOST + path), full.getStringArrayListExtra("images"));

        // the photo grid shows it too, and a tap shows it full screen, loaded from the image host
        Net.click(root(detail), R.id.btn_image_upload);
        // Opened again, the grid loads the stored photo.
        PhotoGridActivity again = start(PhotoGridActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        GridView photoGrid = (GridView) again.findViewById(R.id.grid_view);
        awaitImage(() -> photoGrid.getChildCount() == 1 && ((ImageView) photoGrid.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        // A tap opens ImageActivity with that photo's address.
        photoGrid.performItemClick(photoGrid.getChildAt(0), 0, 0);
        ImageActivity image = start(ImageActivity.class, shadowOf(again).getNextStartedActivity());
        assertEquals(Pictures.IMAGE_HOST + path, image.getIntent().getStringExtra("imgsrc"));
        // The image pager is the first child of the content view.
        ViewGroup pager = (ViewGroup) ((ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0);
        Net.await(() -> pager.getChildCount() == 1 && loaded((ImageView) pager.getChildAt(0)));
    }

    /** Uploads a picture with the app's default upload (as ImageUploadActivity posts it), as the logged-in user; its pid. */
    private static String upload(String name, int width, int height) throws Exception {
        File file = new File(DogDoctor.instance().getCacheDir(), name);
        // Written to the app's cache directory.
        writePhoto(new FileOutputStream(file), name, width, height);
        Map<String, String> params = new HashMap<>();
        // DUID carries the logged-in user's token, so the upload belongs to that user.
        params.put("DUID", Config.getUserToken(DogDoctor.instance()));
        String[] reply = new String[1];
        NetworkRequest.postImage("https://app.example/question/v1/upload", file, "upfile", params, new FileUploadCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                reply[0] = response;
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable e) {
                // A failure also ends the wait; a null response becomes the text "null", and
                // parsing it below throws.
                reply[0] = String.valueOf(response);
            }
        });
        Net.await(() -> reply[0] != null);
        // pid is read from the reply's data object.
        return new JSONObject(reply[0]).getJSONObject("data").getString("pid");
    }

    @Test
    public void aQuestionsPicturesArePagedZoomedAndTurnedFullScreen() throws Exception {
        register("13800138105");
        // One landscape and one portrait picture, in that order.
        ArrayList<String> pics = new ArrayList<>(Arrays.asList(upload("x.png", 90, 60), upload("y.png", 60, 90)));
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class,
                PhotoActivity.createIntent(DogDoctor.instance(), pics)).setup().get();
        ViewPager pager = (ViewPager) photos.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Opened this way, the delete button is hidden.
        assertEquals(View.GONE, photos.findViewById(R.id.common_photo_bt_delete).getVisibility());
        TouchImageView first = (TouchImageView) pager.getChildAt(0);
        awaitImage(() -> first.getBitmap() != null);
        // The first page shows the 90 × 60 picture at its full width.
        assertEquals(90, first.getBitmap().getWidth());

        // two fingers spread apart zoom the picture in, up to twice its size here
        float scale = first.getCurrentScale();
        // The pinch goes to the image view itself.
        pinchOut(first, 100);
        assertEquals(scale * 2, first.getCurrentScale(), scale * 0.1f);

        // turned right, the picture stands upright
        Net.click(root(photos), R.id.common_photo_bt_rotate_right);
        // Turning right swaps the sides: 90 × 60 becomes 60 × 90.
        awaitImage(() -> first.getBitmap().getWidth() == 60);
        assertEquals(90, first.getBitmap().getHeight());

        pager.setCurrentItem(1, false);
        // The pager's second child is the second page.
        TouchImageView second = (TouchImageView) pager.getChildAt(1);
        awaitImage(() -> second.getBitmap() != null);
        assertEquals(60, second.getBitmap().getWidth());
        // Back closes the viewer.
        Net.click(root(photos), R.id.common_photo_bt_back);
        assertTrue(photos.isFinishing());
    }

    @Test
    public void theAlbumNeedsThePhonesStorageAndListsPicturesOver10KBOnly() throws Exception {
        String photo = addToAlbum("DCIM/Camera", "photo.png", 80, 60);
        addToAlbum("DCIM/Camera", "icon.png", 20, 20);
        register("13800138106");
        EditPostActivity edit = openEditPost(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Storage is removed only after the post screen opened, so the chooser is what finds it
        // missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PicModelSelectGridView pictures = (PicModelSelectGridView) edit.findViewById(R.id.submit_question_camera);
        pictures.getChildAt(0).performClick();
        start(ImageSelectActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent);
        // The chooser reports that there is no external storage.
        assertEquals("暂无外部存储", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted again, a second chooser lists the album.
        ImageSelectActivity select = openChooser(edit, new ShadowActivity.IntentForResult[1]);
        GridView grid = (GridView) select.findViewById(R.id.id_gridView);
        // The camera cell plus the 80 × 60 photo; the 20 × 20 icon is left out.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(photo, ((PicModel) grid.getAdapter().getItem(0)).srcPath);
    }

    @Test
    public void aHospitalPhotoIsRefusedToALoggedOutUserAndToAnotherAccount() throws Exception {
        addToAlbum("DCIM/Camera", "room.png", 90, 60);
        long hid = FindTest.addHospital("13800138107", "安心宠物医院", "北京海淀路2号", 39.95, 116.30);
        Intent photos = new Intent().putExtra(PhotoGridActivity.KEY_HOSPITAL_ID, (int) hid)
                .putExtra(PhotoGridActivity.KEY_EDIT_MODE, true);
        // With an empty token the user counts as logged out.
        Config.saveUserToken(DogDoctor.instance(), "");
        PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class, photos).setup().get();
        Net.click(root(grid), R.id.title_bar_menu);
        // The grid asks to log in and starts no chooser.
        assertEquals(grid.getString(R.string.login_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(grid).getNextStartedActivityForResult());

        // A new account, not the hospital's, logs in; the same grid is used again.
        register("13800138108");
        Net.click(root(grid), R.id.title_bar_menu);
        ShadowActivity.IntentForResult chooser = shadowOf(grid).getNextStartedActivityForResult();
        ImageSelectActivity select = start(ImageSelectActivity.class, chooser.intent);
        GridView album = (GridView) select.findViewById(R.id.id_gridView);
        Net.await(() -> album.getAdapter() != null);
        idle(100);
        // Cell 1 is the one album photo.
        cell(select, 1).findViewById(R.id.id_item_select).performClick();
        Net.click(root(select), R.id.ok);
        answer(grid, chooser, select);
        // the server refuses a photo of a hospital that isn't the account's: nothing is added (the upload's
        // progress shows after 250 ms and goes once the answer is in)
        idle(300);
        // Waits for the upload's progress to end.
        Net.await(grid::isLoadingComplete);
        // The server stored no hospital picture and no success toast was shown.
        assertTrue(Store.all("hospital_picture").isEmpty());
        assertFalse(grid.getString(R.string.photo_upload_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
