/*
 * Drives the account screens end to end under Robolectric: registration with an SMS code, login,
 * logout, password reset, and the login screen that a refused request opens. setUp calls
 * Net.freshBackend before each test. The private helpers open the login screen from the my tab,
 * register a phone by typing back the code that Backend.smsCode reports, and fill the login form.
 * Robolectric starts no activity and delivers no result by itself, so the tests build each started
 * screen from its intent. They hand results back with receiveResult and use Net.await wherever a
 * screen waits for a network answer.
 */
package com.taltatia.ddoctor;

import static com.taltatia.ddoctor.Net.type;
import android.content.Intent;

import com.taltatia.ddoctor.account.SettingsActivity;
import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.login.PasswordResetActivity;
import com.taltatia.ddoctor.login.RegisterActivity;
import com.taltatia.ddoctor.user.DogIfHasDogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ddoctor.backend.Backend;
import ddoctor.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The phone that most tests register. Only the refusal test also uses other numbers, to reach
     * the taken, unknown and wrong-code paths.
     */
    private static final String PHONE = "13800138000";

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    /** The my tab of a logged-out user opens the login screen. */
    private LoginActivity openLogin() {
        // The test expects a login screen here, which holds only while nobody is logged in, as
        // after setUp.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_my).performClick();
        // getNextStartedActivityForResult removes the intent it returns, so every screen in these
        // tests is built from the one intent its opener started.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Registers the phone and leaves its user logged in, as the first test checks. The screen
     * finishing with RESULT_CODE_REGISTER is the only sign of success this helper waits for.
     */
    private void register(String phone, String password) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edit_phone, phone);
        Net.click(register.getWindow().getDecorView(), R.id.btn_validate);
        // The code request is asynchronous, so reading smsCode right after the click could type a
        // null code.
        Net.await(() -> Backend.smsCode(phone) != null);
        type(register, R.id.edit_code, Backend.smsCode(phone));
        type(register, R.id.edit_password, password);
        Net.click(register.getWindow().getDecorView(), R.id.btn_submit);
        // The result code is only set once the submit's answer arrives and the screen finishes.
        Net.await(register::isFinishing);
        assertEquals(RegisterActivity.RESULT_CODE_REGISTER, shadowOf(register).getResultCode());
    }

    /**
     * Submits without waiting, so each caller chooses what to await: the screen finishing, or a
     * toast for refused input.
     */
    private void login(LoginActivity login, String phone, String password) {
        type(login, R.id.edit_phone, phone);
        type(login, R.id.edit_password, password);
        Net.click(login.getWindow().getDecorView(), R.id.btn_login);
    }

    @Test
    public void registerWithPhoneSmsCodeAndPasswordLogsTheNewUserIn() {
        LoginActivity login = openLogin();
        Net.click(login.getWindow().getDecorView(), R.id.btn_register);
        Intent registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), registerIntent.getComponent().getClassName());

        register(PHONE, "secret1");
        // Registering alone logs the user in: the saved token must equal the DUID of the stored
        // user row found by phone.
        assertTrue(Config.isLogin(DogDoctor.instance()));
        assertEquals(PHONE, Config.getUserInfo(DogDoctor.instance()).phone);
        assertEquals(Store.find("user", "phone", PHONE).optString("DUID"), Config.getUserToken());

        // Handing RESULT_CODE_REGISTER back makes the login screen finish and open
        // DogIfHasDogActivity.
        shadowOf(login).receiveResult(registerIntent, RegisterActivity.RESULT_CODE_REGISTER, null);
        assertTrue(login.isFinishing());
        assertEquals(DogIfHasDogActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginWithPhoneAndPasswordShowsTheUserLoggedInOnTheMyTab() {
        register(PHONE, "secret1");
        // With an empty token Config.isLogin is false, as the wrong-password test asserts, so the
        // login below really has to log in.
        Config.saveUserToken(DogDoctor.instance(), "");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_my).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login(login, PHONE, "secret1");
        Net.await(login::isFinishing);
        assertEquals(LoginActivity.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
        assertTrue(Config.isLogin(DogDoctor.instance()));

        // The main screen, given RESULT_CODE_LOGIN, stays on the my tab rather than the tab it
        // left.
        shadowOf(main).receiveResult(intent, LoginActivity.RESULT_CODE_LOGIN, null);
        assertEquals(MainActivity.TAB_MY, main.getTabIndex());
    }

    @Test
    public void loginRefusesAWrongPasswordAndEmptyFields() {
        register(PHONE, "secret1");
        Config.saveUserToken(DogDoctor.instance(), "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Empty fields are checked on the screen itself: the toast is already there right after
        // the click, so nothing is awaited. The phone is checked first, then the password.
        login(login, "", "secret1");
        assertEquals(login.getString(R.string.tip_phone_number), ShadowToast.getTextOfLatestToast());
        login(login, PHONE, "");
        assertEquals(login.getString(R.string.tip_password), ShadowToast.getTextOfLatestToast());

        login(login, PHONE, "wrong");
        // A wrong password reaches the server, so its refusal toast arrives later. The screen must
        // stay open and the user logged out.
        Net.await(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(Config.isLogin(DogDoctor.instance()));
    }

    @Test
    public void resetForgottenPasswordWithSmsCodeThenLoginWithTheNewOne() {
        register(PHONE, "secret1");
        // logging out forgets the phone
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Net.click(settings.getWindow().getDecorView(), R.id.btn_logout);
        Net.await(settings::isFinishing);
        // Logout clears the stored phone, which is why the reset form below types PHONE itself.
        assertEquals("", Config.getUserPhone(settings));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Net.click(login.getWindow().getDecorView(), R.id.btn_forget);
        Intent resetIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(PasswordResetActivity.class.getName(), resetIntent.getComponent().getClassName());

        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, resetIntent).setup().get();
        type(reset, R.id.edit_phone, PHONE);
        Net.click(reset.getWindow().getDecorView(), R.id.btn_validate);
        Net.await(() -> Backend.smsCode(PHONE) != null);
        type(reset, R.id.edit_code, Backend.smsCode(PHONE));
        type(reset, R.id.edit_password, "secret2");
        Net.click(reset.getWindow().getDecorView(), R.id.btn_submit);
        Net.await(reset::isFinishing);
        assertEquals(LoginActivity.RESULT_CODE_FROM_FORGET, shadowOf(reset).getResultCode());

        // The token is cleared again so that the isLogin asserted below can only come from the
        // login screen handling the reset result.
        Config.saveUserToken(DogDoctor.instance(), "");
        shadowOf(login).receiveResult(resetIntent, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        Net.await(login::isFinishing);
        assertTrue(Config.isLogin(DogDoctor.instance()));
        assertEquals(PHONE, Config.getUserPhone(login));
        // Once the reset has used the code, the backend reports no code for the phone.
        assertNull(Backend.smsCode(PHONE));
    }

    @Test
    public void smsCodesAreRefusedForTakenOrUnknownPhonesAndWrongCodes() {
        register(PHONE, "secret1");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edit_phone, PHONE);
        Net.click(register.getWindow().getDecorView(), R.id.btn_validate);
        // The register screen refuses a code for a phone that already has a user. The reset screen
        // below refuses one for a phone with no user.
        Net.await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));

        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        type(reset, R.id.edit_phone, "13900000000");
        Net.click(reset.getWindow().getDecorView(), R.id.btn_validate);
        Net.await(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.edit_phone, "13700000000");
        Net.click(register.getWindow().getDecorView(), R.id.btn_validate);
        Net.await(() -> Backend.smsCode("13700000000") != null);
        // Picks a code that surely differs from the issued one: "000000", or "111111" when
        // "000000" was the one issued.
        type(register, R.id.edit_code, "000000".equals(Backend.smsCode("13700000000")) ? "111111" : "000000");
        type(register, R.id.edit_password, "pw");
        Net.click(register.getWindow().getDecorView(), R.id.btn_submit);
        Net.await(() -> register.getString(R.string.vcode_error).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code stores no user for the phone.
        assertNull(Store.find("user", "phone", "13700000000"));
    }

    @Test
    public void aRequestRefusedForNoLoginOpensTheLoginScreen() {
        final StringRequestCallBack callBack = new StringRequestCallBack();
        // The token request is sent by a logged-out user. The callback's errNo must become
        // Backend.ERR_NOT_LOGIN.
        new NetUtil().AsyncString(new AbstractRequest("http://app.example/app/v1/token"), callBack);
        Net.await(() -> callBack.errNo == Backend.ERR_NOT_LOGIN);
        // The login screen is started on the application, not on an activity, and only after the
        // error arrives, so the application's shadow is polled with peek before the intent is
        // taken.
        Net.await(() -> shadowOf(DogDoctor.instance()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(DogDoctor.instance()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
