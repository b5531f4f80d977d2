package com.taltatia.ddoctor;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltatia.ddoctor.login.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ddoctor.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers a phone through the app's register screen, which logs the new user in. */
    static void register(String phone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edit_phone, phone);
        Net.click(register.getWindow().getDecorView(), R.id.btn_validate);
        Net.await(() -> Backend.smsCode(phone) != null);
        type(register, R.id.edit_code, Backend.smsCode(phone));
        type(register, R.id.edit_password, "secret1");
        Net.click(register.getWindow().getDecorView(), R.id.btn_submit);
        Net.await(register::isFinishing);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void myTabShowsTheLoggedInUser() {
        register("13800138000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_my).performClick();
        View root = main.getWindow().getDecorView();
        Net.await(() -> text(root, R.id.username).length() > 0);
        assertEquals("狗友8000", text(root, R.id.username));
        assertEquals("0", text(root, R.id.follow_num));
        assertTrue(Start.visibleTexts(root).contains("添加我的第一只狗狗"));
    }
}
