/*
 * Robolectric tests of the health screens. Examine activities with their check items, immunity
 * types and recent activities are written straight into the backend through Store and Health.
 * HealthActivity and the screens it starts are then built from the intents each one starts, driven
 * by clicks and typing, and checked against both the views and the stored examine_order rows.
 * openCoupon chains register, publishExamine and orderCoupon, then builds CouponActivity and waits
 * for its texts, so the coupon and report tests begin from a shown coupon.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.awaitImage;
import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.root;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.withText;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.calendar.CalendarPickerView;
import com.taltatia.ddoctor.circle.TagGroupView;
import com.taltatia.ddoctor.health.CouponActivity;
import com.taltatia.ddoctor.health.CouponView;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.health.ExamineReportActivity;
import com.taltatia.ddoctor.health.HealthActivity;
import com.taltatia.ddoctor.health.ImmunityDateActivity;
import com.taltatia.ddoctor.health.RecentAcActivity;
import com.taltatia.ddoctor.health.RecordsActivity;
import com.taltatia.ddoctor.health.RecordsAddActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.utils.DirectoryUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

import ddoctor.backend.FileStore;
import ddoctor.backend.Health;
import ddoctor.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Health: ordering a health-check coupon, the coupon and its report, immunity records and recent activities,
 * from HealthActivity (which the my page's and the home's coupons entries start).
 */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    /**
     * Each test that registers uses this one number, which works because setUp starts every test
     * from a fresh backend.
     */
    private static final String PHONE = "13800138000";

    /**
     * Id of the examine activity that publishExamine created. Each call overwrites it.
     */
    private long mActId;

    @Before
    public void setUp() throws Exception {
        // Tests take Store.all("examine_order").get(0) as their own order and expect it empty
        // after refusals. Both rely on the backend being fresh here.
        Net.freshBackend();
    }

    /**
     * Takes the next started intent off the shadow's queue and checks its target class. It then
     * builds that activity with the same intent through setup, so the new screen gets exactly the
     * extras the previous one sent. A screen that started nothing fails the test.
     */
    private static <T extends Activity> T started(Activity from, Class<T> clazz) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(clazz.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    /**
     * Encodes a blank width-by-height RGB image as PNG. Tests check the size later, for example
     * the 64-pixel width on the recent list.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The operator's examine activity at a hospital (as the find area's hospitaladd stores one), with two items. */
    private void publishExamine() throws Exception {
        // The hospital row is inserted directly, with an empty logo and rate 4. The examine
        // activity gets a 600 by 811 picture and two items priced 30 and 20, so an order of both
        // costs 50.
        long hid = Store.insert("hospital", "hid", new JSONObject().put("name", "安心宠物医院")
                .put("address", "朝阳路1号").put("logo", "").put("rate", 4)).getLong("hid");
        mActId = Health.publishExamine("春季免费体检", "每只狗狗一张", png(600, 811), hid);
        Health.addCheckItem(mActId, "血液", "血常规", 30, "http://app.petclinic.example/exam/blood.html");
        Health.addCheckItem(mActId, "驱虫", "体内驱虫", 20, "http://app.petclinic.example/exam/worm.html");
    }

    /** Orders a coupon for 旺财 (born 2020-05-01) with both items on the health screen; the screen then opens the coupon. */
    private Intent orderCoupon(HealthActivity health) {
        // Both the hospital choices and the items load asynchronously, so the wait needs one
        // hospital and two items before any click.
        RadioGroup hospitals = (RadioGroup) health.findViewById(R.id.hospital_group);
        LinearLayout items = (LinearLayout) health.findViewById(R.id.item_layout);
        Net.await(() -> hospitals.getChildCount() == 1 && items.getChildCount() == 2);
        hospitals.getChildAt(0).performClick();
        // Both items are clicked so the order holds 30 + 20 = 50.
        items.getChildAt(0).performClick();
        items.getChildAt(1).performClick();
        type(health, R.id.edit_dog_name, "旺财");
        ((DatePicker) health.findViewById(R.id.dog_birthday_picker)).updateDate(2020, Calendar.MAY, 1);
        Net.click(root(health), R.id.btn_order);
        // The order reply is asynchronous, so this polls with peek until a next activity has been
        // started, then takes that intent.
        Net.await(() -> shadowOf(health).peekNextStartedActivity() != null);
        Intent intent = shadowOf(health).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private CouponActivity openCoupon() throws Exception {
        register(PHONE);
        publishExamine();
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class, orderCoupon(health)).setup().get();
        // awaitImage is used because the coupon also loads images. It ends when the hospital name
        // and the dog's nickname line both show.
        awaitImage(() -> withText(root(coupon), "安心宠物医院") != null && withText(root(coupon), "昵称：旺财") != null);
        return coupon;
    }

    @Test
    public void orderACouponOnTheHealthScreenThenFindItInMyCoupons() throws Exception {
        register(PHONE);
        publishExamine();
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        // The health screen's title bar reads the coupons string.
        assertEquals(health.getString(R.string.coupons), health.getBaseTitleBar().getTitleView().getText().toString());

        Intent coupon = orderCoupon(health);
        // Only one order exists. Its examineid must match the examine_id extra the coupon screen
        // got, and its price 50 is 30 + 20.
        JSONObject order = Store.all("examine_order").get(0);
        assertEquals(order.getInt("examineid"), coupon.getIntExtra("examine_id", -1));
        assertEquals("旺财", order.getString("dogname"));
        assertEquals(50, order.getDouble("price"), 0.001);

        // The coupon also shows on the health screen as one row: the activity name, a full-width
        // space, then the dog's name.
        LinearLayout coupons = (LinearLayout) health.findViewById(R.id.coupon_list);
        Net.await(() -> coupons.getChildCount() == 1);
        assertEquals("春季免费体检　旺财", ((TextView) coupons.getChildAt(0)).getText().toString());
        coupons.getChildAt(0).performClick();
        // The defaults -1 and -2 differ, so the assertion cannot pass when both extras are
        // missing.
        assertEquals(coupon.getIntExtra("examine_id", -1),
                shadowOf(health).getNextStartedActivity().getIntExtra("examine_id", -2));
    }

    @Test
    public void anOrderWithoutHospitalItemsOrDogNameIsRefused() throws Exception {
        register(PHONE);
        // With no activity published, the screen shows no_examine_activity and hides the order
        // form.
        HealthActivity empty = Robolectric.buildActivity(HealthActivity.class).setup().get();
        TextView tip = (TextView) empty.findViewById(R.id.activity_tip);
        Net.await(() -> tip.getText().length() > 0);
        assertEquals(empty.getString(R.string.no_examine_activity), tip.getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.order_layout).getVisibility());

        publishExamine();
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        RadioGroup hospitals = (RadioGroup) health.findViewById(R.id.hospital_group);
        LinearLayout items = (LinearLayout) health.findViewById(R.id.item_layout);
        Net.await(() -> hospitals.getChildCount() == 1 && items.getChildCount() == 2);
        // Each click supplies one more missing part, so the toasts come in order: hospital, then
        // items, then dog name. A single item is enough to pass the items check.
        Net.click(root(health), R.id.btn_order);
        assertEquals(health.getString(R.string.examine_hospital_empty), ShadowToast.getTextOfLatestToast());
        hospitals.getChildAt(0).performClick();
        Net.click(root(health), R.id.btn_order);
        assertEquals(health.getString(R.string.examine_items_empty), ShadowToast.getTextOfLatestToast());
        items.getChildAt(1).performClick();
        Net.click(root(health), R.id.btn_order);
        assertEquals(health.getString(R.string.dog_name_empty), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts stored an order.
        assertTrue(Store.all("examine_order").isEmpty());
    }

    @Test
    public void theCouponShowsTheDogWithAQrCodeTheHospitalAndItemsAndIsSharedAsAnImage() throws Exception {
        CouponActivity coupon = openCoupon();
        JSONObject order = Store.all("examine_order").get(0);
        View screen = root(coupon);
        // Coupon lines are matched as whole texts, for example 识别码： followed by the order's stored
        // unique_code.
        assertNotNull(withText(screen, "识别码：" + order.getString("unique_code")));
        assertNotNull(withText(screen, "性别：公"));
        assertNotNull(withText(screen, "生日：2020-05-01"));
        assertNotNull(withText(screen, "朝阳路1号"));
        ViewGroup couponView = (ViewGroup) ((ViewGroup) coupon.findViewById(R.id.container_view)).getChildAt(0);
        assertTrue(couponView instanceof CouponView);
        // The QR code is located by position, child 5 of the CouponView's second child, so a
        // change to the coupon's layout moves it.
        ImageView qrCode = (ImageView) ((ViewGroup) couponView.getChildAt(1)).getChildAt(5);
        assertNotNull(((BitmapDrawable) qrCode.getDrawable()).getBitmap());

        // Clicking an item's name opens WebViewActivity titled with that item and loading that
        // item's url.
        withText(screen, "血常规").performClick();
        Intent web = shadowOf(coupon).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("血常规", ((BaseActivity) page).getBaseTitleBar().getTitleView().getText().toString());
        // The WebView is taken as the child that follows the title bar in the title bar's parent.
        WebView pageView = (WebView) ((ViewGroup) page.findViewById(R.id.title_bar).getParent()).getChildAt(1);
        assertEquals("http://app.petclinic.example/exam/blood.html", shadowOf(pageView).getLastLoadedUrl());

        // The share image is written to share.png in the temp cache dir. Deleting it first means
        // the length check can only pass if this share wrote it.
        File shared = new File(DirectoryUtils.getTempCacheDir() + "share.png");
        shared.delete();
        withText(coupon.findViewById(R.id.title_bar), coupon.getString(R.string.share_coupon)).performClick();
        // The share panel, found through share_wx in the root view, appearing marks that the image
        // was prepared.
        Net.await(() -> coupon.getRootView().findViewById(R.id.share_wx) != null);
        assertTrue(shared.length() > 0);
    }

    @Test
    public void sharingTheCouponBeforeItHasArrivedDoesNothingAndItIsSharedOnceShown() throws Exception {
        register(PHONE);
        publishExamine();
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        // the coupon screen is up, its request not yet answered
        CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class, orderCoupon(health))
                .create().start().resume().get();
        // Clicked before the coupon's reply has arrived, share must not open the panel. The same
        // button view is clicked again once the coupon shows.
        View share = withText(coupon.findViewById(R.id.title_bar), coupon.getString(R.string.share_coupon));
        share.performClick();
        assertNull(coupon.getRootView().findViewById(R.id.share_wx));

        awaitImage(() -> withText(root(coupon), "昵称：旺财") != null);
        share.performClick();
        Net.await(() -> coupon.getRootView().findViewById(R.id.share_wx) != null);
    }

    @Test
    public void afterScanningTheHospitalCodeTheReportIsUploadedWithRatingCommentAndPictures() throws Exception {
        CouponActivity coupon = openCoupon();
        Net.click(root(coupon), R.id.report_button);
        // The report button opens a dialog whose start_scan entry starts a scan for a result with
        // the scanner's SCAN action.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), coupon.getString(R.string.start_scan)).performClick();
        Intent scan = shadowOf(coupon).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A scan result that does not match gives checksum_error. The matching code then starts
        // ExamineReportActivity.
        shadowOf(coupon).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "wrong"));
        assertEquals(coupon.getString(R.string.checksum_error), ShadowToast.getTextOfLatestToast());
        shadowOf(coupon).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A7ZeUkjSNuGoT4KZVrOT"));
        ExamineReportActivity report = started(coupon, ExamineReportActivity.class);
        // The discount shown is the order's price printed as a double, 50.0.
        Net.await(() -> withText(root(report), "共优惠50.0元") != null);
        assertNotNull(withText(root(report), "安心宠物医院"));

        // A 40 by 30 PNG is written to the temp cache so the picked PicModel points at a real
        // file. Its byte count is compared later with what the backend stored.
        File picture = new File(DirectoryUtils.getTempCacheDir(), "report.png");
        byte[] bytes = png(40, 30);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(bytes);
        }
        Net.click(root(report), R.id.camera_button);
        Intent chooser = shadowOf(report).getNextStartedActivityForResult().intent;
        PicModel model = new PicModel();
        model.srcPath = picture.getPath();
        ArrayList<PicModel> picked = new ArrayList<>();
        picked.add(model);
        // The picked list is handed back under BUNDLE_IMAGEARRAY with RESULT_CODE_IMAGEARRAY, the
        // extra and result code the report screen reads.
        shadowOf(report).receiveResult(chooser, BaseActivity.RESULT_CODE_IMAGEARRAY,
                new Intent().putParcelableArrayListExtra(BaseActivity.BUNDLE_IMAGEARRAY, picked));
        LinearLayout content = (LinearLayout) report.findViewById(R.id.content_container);
        // The picture row is the content container's last child. Each picture added there has a
        // child whose tag holds its picture id.
        ViewGroup images = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        Net.await(() -> images.getChildCount() == 1);
        String pid = (String) images.getChildAt(0).getTag();

        withText(report.getBaseTitleBar(), report.getString(R.string.submit)).performClick();
        // Submitting without a rating shows comment_hint.
        assertEquals(report.getString(R.string.comment_hint), ShadowToast.getTextOfLatestToast());
        ((RatingBar) report.findViewById(R.id.rating_bar)).setRating(4);
        type(report, R.id.edit_comment, "医生很耐心");
        withText(report.getBaseTitleBar(), report.getString(R.string.submit)).performClick();
        // A successful submit finishes the report screen and shows report_upload_success.
        Net.await(report::isFinishing);
        assertEquals(report.getString(R.string.report_upload_success), ShadowToast.getTextOfLatestToast());

        JSONObject order = Store.all("examine_order").get(0);
        assertEquals(4, order.getInt("rate"));
        assertEquals("医生很耐心", order.getString("rate_content"));
        // The order now holds rate, rate_content and result_pic. The stored image has the same
        // byte length as the file written above.
        assertEquals(pid, order.getString("result_pic"));
        assertEquals(bytes.length, FileStore.get("img", pid).length);
        // A coupon screen built again from the same intent hides the report button once a report
        // exists.
        assertEquals(View.GONE, Robolectric.buildActivity(CouponActivity.class, coupon.getIntent()).setup().get()
                .findViewById(R.id.report_button).getVisibility());
    }

    @Test
    public void anImmunityRecordTakesItsTypeAndADateChosenOnTheCalendar() throws Exception {
        register(PHONE);
        // The two immunity types become the two tags on the add screen.
        Health.addImmunityType("狂犬疫苗");
        Health.addImmunityType("六联疫苗");
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        Net.click(root(health), R.id.records_entry);
        RecordsActivity records = started(health, RecordsActivity.class);
        // adult_text opens RecordsAddActivity titled adult.
        Net.click(root(records), R.id.adult_text);
        RecordsAddActivity add = started(records, RecordsAddActivity.class);
        assertEquals(add.getString(R.string.adult), add.getBaseTitleBar().getTitleView().getText().toString());
        TagGroupView tags = (TagGroupView) add.findViewById(R.id.tag_group_view);
        Net.await(() -> tags.getChildCount() == 2);

        CalendarPickerView calendar = (CalendarPickerView) add.findViewById(R.id.calendar_view);
        TextView next = withText(calendar, ">");
        // The > button is disabled. < moves back one month, and clicking 15 picks that day.
        assertFalse(next.isEnabled());
        withText(calendar, "<").performClick();
        withText(calendar, "15").performClick();
        // The expected text repeats the calendar's step, one month back from now and then day 15,
        // formatted as yyyy-MM-dd in the default locale.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, 15);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
        assertEquals(date, ((TextView) add.findViewById(R.id.time_text)).getText().toString());

        // next_step in the title bar moves on to ImmunityDateActivity, titled immunity_add.
        withText(add.getBaseTitleBar(), add.getString(R.string.next_step)).performClick();
        ImmunityDateActivity dates = started(add, ImmunityDateActivity.class);
        assertEquals(dates.getString(R.string.immunity_add), dates.getBaseTitleBar().getTitleView().getText().toString());
    }

    @Test
    public void recentActivitiesOpenTheirPageTheDogWalkOrTheLoginAsTheCodeSends() throws Exception {
        register(PHONE);
        // One web activity carries its page url, and two local ones carry walk and ifaw as their
        // targets. All pictures are 64 by 32.
        Health.addRecentActivity("领养日", "web", "http://app.petclinic.example/adopt.html", png(64, 32));
        Health.addRecentActivity("遛狗有礼", "local", "walk", png(64, 32));
        Health.addRecentActivity("爱心捐助", "local", "ifaw", png(64, 32));
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        Net.click(root(health), R.id.recent_entry);
        RecentAcActivity recent = started(health, RecentAcActivity.class);
        LinearLayout list = (LinearLayout) recent.findViewById(R.id.linear_layout);
        Net.await(() -> list.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            ImageView picture = (ImageView) list.getChildAt(i);
            // Each picture is awaited until its bitmap is 64 pixels wide, the width of the
            // published image.
            awaitImage(() -> picture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
        }

        list.getChildAt(0).performClick();
        CouponWebActivity web = started(recent, CouponWebActivity.class);
        assertNotNull(withText(web.findViewById(R.id.title_bar), "领养日"));
        WebView page = (WebView) web.findViewById(R.id.coupon_web);
        assertEquals("http://app.petclinic.example/adopt.html", shadowOf(page).getLastLoadedUrl());

        // The local walk entry starts MainActivity with DOG_TRACE as its TAB_INDEX extra.
        list.getChildAt(1).performClick();
        Intent walk = shadowOf(recent).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), walk.getComponent().getClassName());
        assertEquals(MainActivity.DOG_TRACE, walk.getIntExtra(MainActivity.TAB_INDEX, -1));

        // With the saved token emptied, the ifaw entry shows the login guide toast and starts
        // LoginActivity instead of its page.
        Config.saveUserToken(recent, "");
        list.getChildAt(2).performClick();
        assertEquals(recent.getString(R.string.login_guide_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
    }
}
