/*
 * Tests how hospital, shop and doctor accounts apply for and edit their profiles. The hospital
 * applies in several steps with a licence and a review screen. The shop joins with its place,
 * services and hours. A doctor applies on two different screens, and a verified doctor's edits and
 * reviews show on the expert page. setUp seeds the option lists with Find.addItemTag and starts
 * MainActivity so the app loads them into Config before any test runs. Helpers pick a place,
 * choose from a popup menu and edit one doctor field, each handing the child screen's result back
 * to its opener. Tests switch accounts by registering new phones.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import static com.taltatia.ddoctor.Net.root;
import static com.taltatia.ddoctor.Net.register;
import static com.taltatia.ddoctor.Net.choosePicture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taltatia.ddoctor.find.HospitalDetailActivity2;
import com.taltatia.ddoctor.find.DoctorInfoActivity;
import com.taltatia.ddoctor.find.EditInfoActivity;
import com.taltatia.ddoctor.find.HospitalInfoActivity;
import com.taltatia.ddoctor.find.HospitalListActivity;
import com.taltatia.ddoctor.member.CommentActivity;
import com.taltatia.ddoctor.member.CommentListActivity;
import com.taltatia.ddoctor.member.EditDoctorActivity;
import com.taltatia.ddoctor.member.ExportActivity;
import com.taltatia.ddoctor.member.GloryActivity;
import com.taltatia.ddoctor.member.InfoGroupView;
import com.taltatia.ddoctor.member.EditHospitalActivity;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.member.LicenseActivity;
import com.taltatia.ddoctor.member.LocationPickerActivity;
import com.taltatia.ddoctor.model.Hospital;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import ddoctor.backend.Find;
import ddoctor.backend.Store;

import static com.taltatia.ddoctor.FindTest.clickText;
import static com.taltatia.ddoctor.FindTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hospital and doctor accounts edit their profiles. */
@RunWith(RobolectricTestRunner.class)
public class FindAccountsTest {

    @Before
    public void setUp() throws Exception {
        Net.freshBackend();
        // the operators' option lists: services 1-6, scales, clinical fields, skills, educations, titles
        for (String service : new String[]{"诊疗", "疫苗", "绝育", "美容", "寄养", "用品"}) {
            // Group 1 holds six services. The shop test relies on its screen leaving out "诊疗".
            Find.addItemTag(1, "服务项目", service);
        }
        Find.addItemTag(2, "医院规模", "小型");
        Find.addItemTag(2, "医院规模", "大型");
        Find.addItemTag(3, "临床学科", "内科");
        Find.addItemTag(3, "临床学科", "外科");
        Find.addItemTag(4, "擅长领域", "犬科");
        Find.addItemTag(4, "擅长领域", "猫科");
        Find.addItemTag(5, "学历", "本科");
        Find.addItemTag(5, "学历", "硕士");
        Find.addItemTag(6, "职称", "执业兽医师");
        Find.addItemTag(6, "职称", "主治兽医师");
        // the app fetches them when it starts
        Robolectric.buildActivity(MainActivity.class).setup();
        // setup() only starts the fetch. Without this wait, screens built in a test could find
        // Config.getItemTags still empty and show no tags.
        Net.await(() -> !Config.getItemTags(DogDoctor.instance()).isEmpty());
    }

    /** The place picker (opened for a result) confirms the phone's position, handed back to the opener. */
    private static void pickPlace(Activity opener, double lat, double lng) {
        // Precondition: the opener's click has already started the picker for a result. The
        // location is fed first, and the picker is then built from that intent.
        FindTest.feedLocation(lat, lng);
        Intent pickIntent = shadowOf(opener).getNextStartedActivityForResult().intent;
        assertEquals(LocationPickerActivity.class.getName(), pickIntent.getComponent().getClassName());
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pickIntent).setup().get();
        clickText(root(picker), "确定");
        // The picker's own result code and intent go back to the opener, which takes the confirmed
        // place from them.
        shadowOf(opener).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aHospitalAccountAppliesWithItsLicenceThenEditsAndTheListAndDetailShowIt() throws Exception {
        register("13800138030");
        EditHospitalActivity edit = Robolectric.buildActivity(EditHospitalActivity.class).setup().get();
        String next = edit.getString(R.string.next_step);
        // Each next-step click with a field missing is refused with that field's toast, in the
        // order name, address, coordinate. Each field is filled before the next click, so the next
        // check is reached.
        clickText(root(edit), next);
        assertEquals(edit.getString(R.string.doctor_workplace_tip), toast());
        type(edit, R.id.edit_name, "仁心宠物医院");
        clickText(root(edit), next);
        assertEquals(edit.getString(R.string.hospital_address_hint), toast());
        type(edit, R.id.edit_address, "北京朝阳路1号");
        clickText(root(edit), next);
        assertEquals(edit.getString(R.string.hospital_coordinate_hint), toast());
        Net.click(root(edit), R.id.text_coordinate);
        // The coordinate picked here equals the location fed to the list later, so the list finds
        // this hospital nearby.
        pickPlace(edit, 39.90, 116.40);
        type(edit, R.id.edit_time, "09:00~21:00");
        // Tags are clicked by their text: two services, one scale and one clinical field from the
        // lists seeded in setUp.
        clickText(root(edit), "诊疗");
        clickText(root(edit), "美容");
        clickText(root(edit), "大型");
        clickText(root(edit), "外科");
        clickText(root(edit), next);

        // The licence screen starts only after the next step's request has answered, hence the
        // polling helper rather than an immediate get.
        Intent licenseIntent = awaitStartedForResult(edit);
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, licenseIntent).setup().get();
        clickText(root(license), next);
        assertEquals(license.getString(R.string.commerce_license), toast());
        Net.click(root(license), R.id.btn_commerce_license);
        // The test takes the label hiding as the sign that the chosen picture is in place, and
        // only then is the next step allowed.
        choosePicture(license);
        Net.await(() -> license.findViewById(R.id.label_commerce_license).getVisibility() != android.view.View.VISIBLE);
        clickText(root(license), next);
        Intent detailIntent = awaitStartedForResult(license);
        HospitalDetailActivity detail = Robolectric.buildActivity(HospitalDetailActivity.class, detailIntent).setup().get();
        // The review screen repeats what was entered. Scale and field appear in labelled lines
        // that must match exactly.
        Net.await(() -> shows(detail, "北京朝阳路1号") && shows(detail, "医院规模：大型") && shows(detail, "主营业务外科"));
        clickText(root(detail), detail.getString(R.string.submit));
        Net.await(detail::isFinishing);
        // Results are handed back from the innermost screen outwards: detail to licence, which
        // then finishes, and licence to edit, which then shows its verifying state.
        shadowOf(license).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        assertTrue(license.isFinishing());
        shadowOf(edit).receiveResult(licenseIntent, shadowOf(license).getResultCode(), null);
        Net.await(() -> shows(edit, edit.getString(R.string.verifying)));

        // editing the profile again: the list and the detail show the new name and its services
        clickText(root(edit), edit.getString(R.string.edit));
        // The edit form comes back filled with the stored name.
        assertEquals("仁心宠物医院", ((EditText) edit.findViewById(R.id.edit_name)).getText().toString());
        type(edit, R.id.edit_name, "仁心宠物医院总院");
        clickText(root(edit), next);
        // The licence screen started here is left alone. The list below already shows the new
        // name, so the rename is stored by this step.
        awaitStartedForResult(edit);

        HospitalListActivity list = Robolectric.buildActivity(HospitalListActivity.class).setup().get();
        FindTest.feedLocation(39.90, 116.40);
        // Tab 0 at the hospital's own coordinate is expected to list exactly this one hospital.
        Net.await(() -> FindTest.hospitalList(list, 0).getCount() == 1);
        ListView listView = FindTest.hospitalList(list, 0);
        Hospital hospital = (Hospital) listView.getAdapter().getItem(0);
        assertEquals("仁心宠物医院总院", hospital.name);
        // The row view is built freshly from the adapter, because an off-screen list may have no
        // laid-out children to click.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        HospitalDetailActivity2 page = Robolectric.buildActivity(HospitalDetailActivity2.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The public detail page shows the hours and both chosen services.
        Net.await(() -> shows(page, "09:00~21:00") && shows(page, "诊疗") && shows(page, "美容"));
    }

    private static Intent awaitStartedForResult(Activity activity) {
        // peek leaves the intent in place, so polling doesn't consume it. The get on the next line
        // then removes it.
        Net.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Picks an item of the drop-down menu that the last click opened. */
    private static void chooseFromMenu(int position) {
        // The popup is looked up on the application's shadow as the latest one shown. Its content
        // view must be a ListView.
        PopupWindow popup = shadowOf(DogDoctor.instance()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        // Idling lets the item's click handler and whatever it posts run before the caller checks
        // the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aShopJoinsWithItsPlaceServicesAndHoursAndItsPageShowsItUnderReview() throws Exception {
        register("13800138031");
        // The same shop intent is reused for every reopening below, so each screen loads the same
        // account's shop.
        Intent intent = new Intent().putExtra(HospitalInfoActivity.KEY_JOIN_TYPE, HospitalInfoActivity.JOIN_TYPE_SHOP);
        HospitalInfoActivity join = Robolectric.buildActivity(HospitalInfoActivity.class, intent).setup().get();
        assertTrue(shows(join, join.getString(R.string.shop_join)));
        // The empty form is refused with the name toast. With name and address filled, the next
        // refusal asks for the coordinate.
        Net.click(root(join), R.id.btn_submit);
        assertEquals(join.getString(R.string.doctor_workplace_tip), toast());
        type(join, R.id.edit_name, "汪星人宠物店");
        type(join, R.id.edit_address, "北京朝阳路5号");
        Net.click(root(join), R.id.btn_submit);
        assertEquals(join.getString(R.string.hospital_coordinate_hint), toast());
        Net.click(root(join), R.id.btn_coordinate);
        pickPlace(join, 39.91, 116.41);
        // a shop offers grooming, boarding and goods only
        assertFalse(shows(join, "诊疗"));
        clickText(root(join), "美容");
        Net.click(root(join), R.id.start_time);
        // Position 8 of the start-time menu becomes the 08:00 shown below in "08:00~21:00,周一至周日",
        // whose end time and days the test never set.
        chooseFromMenu(8);
        type(join, R.id.edit_desc, "洗澡美容");
        Net.click(root(join), R.id.btn_submit);
        Net.await(() -> shows(join, join.getString(R.string.verifying)));
        assertTrue(shows(join, "汪星人宠物店"));
        assertTrue(shows(join, "08:00~21:00,周一至周日"));
        assertTrue(shows(join, "美容"));

        // A new screen reloads the shop: its stored address and the verifying state both come
        // back.
        HospitalInfoActivity again = Robolectric.buildActivity(HospitalInfoActivity.class, intent).setup().get();
        Net.await(() -> shows(again, "北京朝阳路5号") && shows(again, again.getString(R.string.verifying)));

        // approved by the operators, the shop's page offers its edit button; an edit is stored, under review again
        Find.verifyHospital(Store.find("hospital", "name", "汪星人宠物店").getLong("hid"), 1, "");
        HospitalInfoActivity approved = Robolectric.buildActivity(HospitalInfoActivity.class, intent).setup().get();
        Net.await(() -> shows(approved, approved.getString(R.string.verify_ok)));
        // The edit button is shown once the shop is approved.
        assertTrue(approved.findViewById(R.id.btn_settings).isShown());
        Net.click(root(approved), R.id.btn_settings);
        type(approved, R.id.edit_address, "北京朝阳路6号");
        Net.click(root(approved), R.id.btn_submit);
        // An edit sends the approved shop back to verifying. The reopened screen below shows the
        // stored new address.
        Net.await(() -> shows(approved, approved.getString(R.string.verifying)));
        HospitalInfoActivity edited = Robolectric.buildActivity(HospitalInfoActivity.class, intent).setup().get();
        Net.await(() -> shows(edited, "北京朝阳路6号") && shows(edited, edited.getString(R.string.verifying)));
    }

    /** Edits one field of the doctor join screen on the edit screen it opens: a text, or a choice. */
    private static void editField(DoctorInfoActivity doctor, int rowId, String text, String choice) {
        // Precondition: the row's click starts EditInfoActivity for a result, so its intent is
        // taken at once.
        Net.click(root(doctor), rowId);
        Intent intent = shadowOf(doctor).getNextStartedActivityForResult().intent;
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, intent).setup().get();
        // When a choice is given, the option with that text is clicked. Otherwise the text is
        // typed.
        if (choice != null) {
            clickText(root(edit), choice);
        } else {
            type(edit, R.id.info_edit_text, text);
        }
        // for a verified doctor the save goes to the server, and a second tap closes the screen once it answered
        Net.await(() -> {
            Net.click(root(edit), R.id.title_bar_right);
            return edit.isFinishing();
        });
        // The edited value reaches the doctor screen only through this handed-back result intent.
        shadowOf(doctor).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void aDoctorAppliesOnTheJoinScreenAndSeesTheApplicationUnderReview() {
        register("13800138040");
        DoctorInfoActivity doctor = Robolectric.buildActivity(DoctorInfoActivity.class).setup().get();
        // The test waits for the screen's status answer to leave mStatus at -1 before trying to
        // submit.
        Net.await(() -> doctor.mStatus == -1);
        Net.click(root(doctor), R.id.title_bar_right);
        // Submitting with nothing filled is refused with the name toast.
        assertEquals(doctor.getString(R.string.hint_name_edit), toast());
        editField(doctor, R.id.name_view, "李医生", null);
        editField(doctor, R.id.hospital_view, "仁心宠物医院", null);
        editField(doctor, R.id.years_view, "8", null);
        editField(doctor, R.id.title_view, null, "主治兽医师");
        editField(doctor, R.id.info_view, "擅长犬猫内科", null);
        // saving the reopened title picker without a pick asks for one, and leaving keeps the chosen title
        Net.click(root(doctor), R.id.title_view);
        Intent titleIntent = shadowOf(doctor).getNextStartedActivityForResult().intent;
        EditInfoActivity title = Robolectric.buildActivity(EditInfoActivity.class, titleIntent).setup().get();
        Net.click(root(title), R.id.title_bar_right);
        assertEquals(doctor.getString(R.string.hint_job_title_edit), toast());
        // Leaving with back must not replace the title chosen earlier, as the assertion below
        // checks.
        title.onBackPressed();
        shadowOf(doctor).receiveResult(titleIntent, shadowOf(title).getResultCode(), shadowOf(title).getResultIntent());
        assertTrue(shows(doctor, "李医生") && shows(doctor, "主治兽医师"));

        Net.click(root(doctor), R.id.title_bar_right);
        // After submitting, the screen shows the application as verifying, with labelled lines
        // that must match exactly.
        Net.await(() -> shows(doctor, doctor.getString(R.string.verifying)) && shows(doctor, "医院：仁心宠物医院"));
        assertTrue(shows(doctor, "职称：主治兽医师"));
        assertTrue(shows(doctor, "从业年限：8"));
        assertTrue(shows(doctor, "简介：擅长犬猫内科"));
    }

    @Test
    public void aVerifiedDoctorEditsTheProfileWhichTheExpertPageShowsWithItsReviewsAndCertificate() throws Exception {
        register("13800138041");
        long uid = Config.getUserId(DogDoctor.instance());
        // The application is posted with the join screen's request. Find.verifyExpert with status
        // 1 then approves it for this uid.
        Map<String, String> application = new HashMap<>();
        application.put("uid", String.valueOf(uid));
        application.put("rname", "王医生");
        application.put("location", "安康动物医院");
        application.put("position", "执业兽医师");
        FindTest.post("https://app.clinic.example/expert/v2/expertadd", application);
        Find.verifyExpert(uid, 1, "");

        DoctorInfoActivity doctor = Robolectric.buildActivity(DoctorInfoActivity.class).setup().get();
        Net.await(() -> shows(doctor, doctor.getString(R.string.verify_ok)));
        // The edit button opens the verified profile for editing. Each edit is saved through
        // editField's repeated taps.
        clickText(root(doctor), doctor.getString(R.string.edit));
        editField(doctor, R.id.hospital_view, "仁心宠物医院", null);
        assertTrue(shows(doctor, "仁心宠物医院"));
        editField(doctor, R.id.title_view, null, "主治兽医师");
        assertTrue(shows(doctor, "主治兽医师"));

        // ExportActivity reads user_id as an int, so the long uid is narrowed.
        Intent pageIntent = new Intent().putExtra("user_id", (int) uid);
        ExportActivity page = Robolectric.buildActivity(ExportActivity.class, pageIntent).setup().get();
        Net.await(() -> shows(page, "王医生") && shows(page, "医院：仁心宠物医院") && shows(page, "职称：主治兽医师"));
        assertTrue(shows(page, "评价 0"));

        // a dog owner reviews the doctor
        register("13800138042");
        Intent review = new Intent().putExtra(CommentActivity.KEY_COMMENT_TYPE, CommentActivity.TYPE_EXPERT)
                .putExtra("expert_id", DoctorInfoActivity.mExpertId);
        FindTest.writeReview(Robolectric.buildActivity(CommentActivity.class, review).setup().get(), 5, "看病很仔细");
        ExportActivity reviewed = Robolectric.buildActivity(ExportActivity.class, pageIntent).setup().get();
        // With one 5-star review, the page counts one review and shows "100%".
        Net.await(() -> shows(reviewed, "评价 1") && shows(reviewed, "100%"));
        Net.click(root(reviewed), R.id.num_evaluate);
        CommentListActivity reviews = Robolectric.buildActivity(CommentListActivity.class,
                shadowOf(reviewed).getNextStartedActivity()).setup().get();
        Net.await(() -> shows(reviews, "看病很仔细"));

        // The medal opens GloryActivity with the doctor's name as an extra.
        Net.click(root(reviewed), R.id.icon_medal);
        Intent gloryIntent = shadowOf(reviewed).getNextStartedActivity();
        assertEquals("王医生", gloryIntent.getStringExtra("name"));
        GloryActivity glory = Robolectric.buildActivity(GloryActivity.class, gloryIntent).setup().get();
        assertTrue(shows(glory, glory.getString(R.string.certification)));
    }

    @Test
    public void aDoctorWhoLeavesTheJoinScreenBeforeTheApplicationArrivesCanComeBackToIt() {
        register("13800138043");
        Map<String, String> application = new HashMap<>();
        application.put("uid", String.valueOf(Config.getUserId(DogDoctor.instance())));
        application.put("rname", "孙医生");
        FindTest.post("https://app.clinic.example/expert/v2/expertadd", application);

        // the user leaves before the screen's answer arrives
        ActivityController<DoctorInfoActivity> left = Robolectric.buildActivity(DoctorInfoActivity.class)
                .create().start().resume();
        left.get().onBackPressed();
        left.pause().stop().destroy();

        // the screen's answer puts the review in place, which asks for the application in its turn; the main
        // looper hands over one task at a time (setup() and Net.await would hand over that answer as well)
        ActivityController<DoctorInfoActivity> screen = Robolectric.buildActivity(DoctorInfoActivity.class)
                .create().start().resume();
        // The 30-second cap ends the loop even if the fragment never appears. runOneTask lets the
        // test stop right after review_layout is added, before the application's own answer runs.
        long end = System.currentTimeMillis() + 30000;
        while (screen.get().getSupportFragmentManager().findFragmentByTag("review_layout") == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the user leaves before the application arrives
        screen.get().onBackPressed();
        screen.pause().stop().destroy();

        // switching to another app before the answers arrive, the user finds the application under review on return
        ActivityController<DoctorInfoActivity> away = Robolectric.buildActivity(DoctorInfoActivity.class)
                .create().start().resume();
        // Pausing, saving state and stopping mirror a switch to another app. The await below lets
        // the answers arrive while the screen is stopped, and it is then restarted.
        away.pause().saveInstanceState(new Bundle()).stop();
        Net.await(() -> away.get().getSupportFragmentManager().findFragmentByTag("review_layout") != null);
        DoctorInfoActivity again = away.restart().start().resume().get();
        Net.await(() -> shows(again, again.getString(R.string.verifying)) && shows(again, "孙医生"));
    }

    @Test
    public void aDoctorAppliesWithEducationAndSkillsAndTheExpertPageNamesThem() {
        register("13800138050");
        long uid = Config.getUserId(DogDoctor.instance());
        EditDoctorActivity edit = Robolectric.buildActivity(EditDoctorActivity.class).setup().get();
        String submit = edit.getString(R.string.submit);
        // Submitting empty is refused with the name toast.
        clickText(root(edit), submit);
        assertEquals(edit.getString(R.string.doctor_name_invalid), toast());
        InfoGroupView info = (InfoGroupView) edit.findViewById(R.id.input_layout);
        ((EditText) info.findViewWithTag("edit_text_0")).setText("赵医生");
        ((EditText) info.findViewWithTag("edit_text_1")).setText("安康动物医院");
        clickText(root(edit), "本科");
        // Clicking the shown education opens its menu. Position 1 picks the second seeded
        // education, 硕士, which the expert page shows below.
        chooseFromMenu(1);
        clickText(root(edit), "猫科");
        type(edit, R.id.edit_intro, "专注猫科");
        clickText(root(edit), submit);
        Net.await(() -> shows(edit, edit.getString(R.string.verifying)));

        ExportActivity page = Robolectric.buildActivity(ExportActivity.class,
                new Intent().putExtra("user_id", (int) uid)).setup().get();
        Net.await(() -> shows(page, "赵医生") && shows(page, "擅长领域：猫科") && shows(page, "学历：硕士"));
    }
}
