/*
 * Builds its form in code: two signed-decimal fields and a confirm button. The fields are
 * prefilled from the extras when both are present, otherwise from the newest last-known fix among
 * enabled providers, and stay empty if neither is available. Confirm parses and range-checks both
 * values before returning them; invalid input only shows a toast and keeps the screen open.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.utils.Utils;

/**
 * Shows a coordinate ("lat"/"lng" extras, else the phone's last known position) and lets the user
 * set it; the confirm button answers result 102 with "latitude" and "longitude".
 */
public class LocationPickerActivity extends BaseActivity {

    /**
     * Returned instead of RESULT_OK, so the caller must match this code in onActivityResult.
     */
    public static final int RESULT_CODE_MAP = 102;

    private EditText mLatEdit;
    private EditText mLngEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = dp2px(16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        mLatEdit = addField(layout, "纬度");
        mLngEdit = addField(layout, "经度");

        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        layout.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        setTitle("选择位置");

        Intent intent = getIntent();
        // Both extras are required; with only one, the position falls back to the device location.
        // The 0 defaults are never used since presence was checked.
        if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
            showLocation(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
        } else {
            Location location = lastKnownLocation();
            if (location != null) {
                showLocation(location.getLatitude(), location.getLongitude());
            }
        }
    }

    /**
     * Adds a label and a full-width field in call order, so the latitude field sits above the
     * longitude field.
     */
    private EditText addField(LinearLayout layout, String label) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        layout.addView(labelView);
        EditText edit = new EditText(this);
        // Allows a minus sign and a decimal point, since southern latitudes and western longitudes
        // are negative.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        layout.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    private void showLocation(double lat, double lng) {
        mLatEdit.setText(String.valueOf(lat));
        mLngEdit.setText(String.valueOf(lng));
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp, so an older fix from one provider loses
                // to a newer one from another.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Reached when location permission is missing; the fields then stay empty for manual
            // entry.
            return null;
        }
        return best;
    }

    private void confirm() {
        double lat;
        double lng;
        try {
            // Empty or non-numeric text throws, so both fields must hold a number before the range
            // check runs.
            lat = Double.parseDouble(mLatEdit.getText().toString().trim());
            lng = Double.parseDouble(mLngEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            Utils.showToast(this, "请输入经纬度");
            return;
        }
        // Bounds are inclusive: 90 and -180 pass, while 90.5 or 181 are rejected.
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
            Utils.showToast(this, "经纬度不正确");
            return;
        }
        Intent data = new Intent();
        data.putExtra("latitude", lat);
        data.putExtra("longitude", lng);
        setResult(RESULT_CODE_MAP, data);
        finish();
    }
}
