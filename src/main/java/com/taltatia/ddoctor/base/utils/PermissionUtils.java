/*
 * Asks at runtime for whichever camera, storage and coarse-location permissions the app has not
 * been granted. Grant state is checked against the app-wide context, while requests go through the
 * given activity, which receives the result with request code 0.
 */
package com.taltatia.ddoctor.base.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.base.ui.BaseActivity;

public class PermissionUtils {
	/**
	 * Every entry here is checked, and all missing ones are requested together in one call.
	 */
	static String[] permissions = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	public static void chechPermissionFor23(BaseActivity baseActivity) {
        //6.0才用动态权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
		// Only ungranted permissions are collected, so if all are granted no request is made.
		List<String> missing = new ArrayList<String>();
		for (String s : permissions) {
			if (ContextCompat.checkSelfPermission(DogDoctor.instance(), s) != PackageManager.PERMISSION_GRANTED) {
				missing.add(s);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(baseActivity,
					missing.toArray(new String[missing.size()]),
					0);
		}
    }

    private static void chechPermission(BaseActivity baseActivity, String permissionString) {
        int permissionState = ContextCompat.checkSelfPermission(DogDoctor.instance(),
                permissionString);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // Asks for just this one permission, using the same request code 0 as the batch
            // request.
            ActivityCompat.requestPermissions(baseActivity,
                    new String[]{permissionString},
                    0);
        }
    }
}
