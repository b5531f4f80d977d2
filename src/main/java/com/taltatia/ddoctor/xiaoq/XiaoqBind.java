/*
 * Scans for Bluetooth LE devices while the screen is in the foreground and lists each address
 * once; a tap saves that address under the xiao_Q_address preference, opens DogSetActivity in add
 * mode and closes this screen. Without an adapter, or if the user refuses to turn Bluetooth on,
 * the screen closes. openOrder is static so that XiaoQHomeActivity can offer the same order
 * button.
 */
package com.taltatia.ddoctor.xiaoq;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.account.GoodSubmitForXiaoQActivity;
import com.taltatia.ddoctor.account.GoodXiaoqOrderInfoActivity;
import com.taltatia.ddoctor.model.XiaoqOrderDoc;
import com.taltatia.ddoctor.user.DogSetActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定小Q：用蓝牙搜索附近的小Q，选中一个后记下它的地址，再添加要绑定的狗狗（DogSetActivity 把地址随狗狗一起提交）。
 * 标题栏右边可以订购小Q。
 */
public class XiaoqBind extends BaseActivity implements BluetoothAdapter.LeScanCallback, AdapterView.OnItemClickListener {
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult acts only on results
     * that carry it.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Null on a device without Bluetooth, in which case onCreate finishes; onResume and onPause
     * check for null before use.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Addresses in the order found. Entry i belongs to row i of mDeviceAdapter because onLeScan
     * appends to both together, which lets onItemClick turn a row position into an address and
     * lets repeated scan reports be skipped.
     */
    private final List<String> mAddresses = new ArrayList<String>();
    private ArrayAdapter<String> mDeviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaoq_bind);
        setTitle(R.string.bind_xq);
        Button orderButton = Utils.generateButton(this, R.string.order_xiaoq);
        setRightView(orderButton);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrder(XiaoqBind.this);
            }
        });
        mDeviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setEmptyView(findViewById(R.id.scan_tip));
        list.setAdapter(mDeviceAdapter);
        list.setOnItemClickListener(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the screen toasts and closes. With Bluetooth off it asks the system to
        // turn it on; the scan is not started here but in onResume, which runs again after the
        // dialog and starts it only if the adapter then reports enabled.
        if (mBluetoothAdapter == null) {
            Utils.showToast(this, R.string.xq_no_bluetooth);
            finish();
        } else if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user declining, closes the screen, since no
        // device can be found without Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {
            Utils.showToast(this, R.string.xq_open_bluetooth);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning runs only while the screen is in the foreground; onPause stops it with the same
        // callback object, which stopLeScan needs in order to match this scan.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startLeScan(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The scan callback can arrive off the main thread, while ArrayAdapter changes refresh the
        // ListView and belong on the UI thread; running the check and the add there also keeps
        // mAddresses to one thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String address = device.getAddress();
                if (!mAddresses.contains(address)) {
                    mAddresses.add(address);
                    String name = device.getName();
                    // A named device shows as its name, two spaces and its address; an unnamed one
                    // shows its address alone.
                    mDeviceAdapter.add(name == null ? address : name + "  " + address);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PreferenceUtil.putString(this, "xiao_Q_address", mAddresses.get(position));
        Intent intent = new Intent(this, DogSetActivity.class);
        intent.putExtra("optype", DogSetActivity.DOG_OP_ADD);
        intent.putExtra("from", 700);
        startActivity(intent);
        // Closing here takes the bind screen off the back stack and, through onPause, stops the
        // scan.
        finish();
    }

    /** 订购小Q：已有订单时看订单（可修改），否则填写订单 */
    public static void openOrder(final BaseActivity activity) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(activity));
        // A failed call or a non-zero errNo toasts an error; success without an order opens the
        // order form; an existing order opens the order screen with that order as JSON in the
        // content extra.
        NetworkRequest.post("https://app.petclinic.example/shop/v2/qinfo", params, XiaoqOrderDoc.class,
                new Response.Listener<XiaoqOrderDoc>() {
                    @Override
                    public void onResponse(XiaoqOrderDoc response) {
                        activity.hideLoadingView();
                        if (response == null || response.errNo != 0) {
                            Utils.showToast(activity, R.string.xq_order_load_failed);
                        } else if (response.data == null || response.data.order == null) {
                            activity.startActivity(new Intent(activity, GoodSubmitForXiaoQActivity.class));
                        } else {
                            Intent intent = new Intent(activity, GoodXiaoqOrderInfoActivity.class);
                            intent.putExtra("content", new Gson().toJson(response.data.order));
                            activity.startActivity(intent);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both listeners hide the loading view that openOrder shows, so it goes
                        // away on every outcome.
                        activity.hideLoadingView();
                        Utils.showToast(activity, R.string.xq_order_load_failed);
                    }
                });
        activity.showLoadingView();
    }
}
