/*
 * Application entry point that keeps a static reference to itself, set in onCreate and returned by
 * both instance() and getInstance(), and that initialises PDPicasso at startup.
 */
package com.taltatia.ddoctor;

import android.app.Activity;
import android.app.Application;

import com.taltatia.ddoctor.utils.PDPicasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口，全局上下文
 */
public class DogDoctor extends Application {
    private static DogDoctor instance;
    // 需要一起关闭的页面
    private static List<Activity> aclist = new ArrayList<>();

    public static DogDoctor instance() {
        return instance;
    }

    public static DogDoctor getInstance() {
        return instance;
    }

    public static List<Activity> getAclist() {
        return aclist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PDPicasso.init(this);
    }

    // 关闭登记的页面
    public void exit() {
        // Finishes every registered activity, then empties the list so a later call does not
        // finish them again.
        for (Activity activity : aclist) {
            activity.finish();
        }
        aclist.clear();
    }
}
