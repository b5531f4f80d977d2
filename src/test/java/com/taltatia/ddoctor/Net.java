package com.taltatia.ddoctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.login.RegisterActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ddoctor.backend.Backend;
import ddoctor.backend.Store;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a fresh backend stand-in, waiting for the app's background requests, users and views. */
public final class Net {

    private Net() {
    }

    /** Installs the backend stand-in (once per JVM) and empties its store. */
    public static void freshBackend() {
        Backend.install();
        Store.clear();
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (requests are answered on Volley's threads). */
    public static void await(Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a picture: the image loaders hand over their answers in batches a moment apart. */
    public static void awaitImage(Condition condition) {
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.holds();
        });
    }

    /** Clicks a view the way its android:onClick does. */
    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers a phone through the app's register screen, which logs the new user in; answers the user's id. */
    public static long register(String phone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edit_phone, phone);
        click(root(register), R.id.btn_validate);
        await(() -> Backend.smsCode(phone) != null);
        type(register, R.id.edit_code, Backend.smsCode(phone));
        type(register, R.id.edit_password, "secret1");
        click(root(register), R.id.btn_submit);
        await(register::isFinishing);
        return Config.getUserId(DogDoctor.instance());
    }

    /** Logs a registered user in on the app's login screen. */
    public static void logIn(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_phone, phone);
        type(login, R.id.edit_password, "secret1");
        click(root(login), R.id.btn_login);
        await(login::isFinishing);
    }

    /** The picture chooser (opened for a result) hands back a picture file (8×8), which the screen uploads. */
    public static void choosePicture(Activity opener) throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PicModel picture = new PicModel();
        picture.srcPath = file.getPath();
        ArrayList<PicModel> pictures = new ArrayList<>(Arrays.asList(picture));
        Intent chooser = shadowOf(opener).getNextStartedActivityForResult().intent;
        shadowOf(opener).receiveResult(chooser, BaseActivity.RESULT_CODE_IMAGEARRAY,
                new Intent().putParcelableArrayListExtra(BaseActivity.BUNDLE_IMAGEARRAY, pictures));
    }

    /** The first view of this type in the tree, or null. */
    public static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = child(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first visible view showing exactly this text, or null. */
    public static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
