/*
 * Collects a winner's name, phone and address, remembers them in preferences, and posts them to a
 * server to claim a treasure. onCreate fills the three fields from the saved JSON. saveAddress
 * validates the fields, saves them and calls request, which shows a loading view and sends the
 * JSON with the treasure id from the launching intent. The activity is its own Volley listener: on
 * success it posts a TreasureGetEvent and returns to MainActivity, and otherwise it shows a toast.
 */
package com.taltatia.ddoctor.digtreasure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.event.TreasureGetEvent;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetTreasureAdress extends BaseActivity implements Response.Listener<String>,
        Response.ErrorListener
{
    /**
     * Preference key for the last entered address JSON, read in onCreate and written in
     * saveAddress.
     */
    public static final String TREASURE_ADDRESS = "treasureAddress";
    private EditText get_name;
    private EditText get_phone;
    private EditText get_address;
    /**
     * Taken from the "treasureId" intent extra and sent as the id parameter.
     */
    private String treasureId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gettreasure_address);
        BaseTitleBar bar = (BaseTitleBar) findViewById(R.id.title_bar);
        bar.setTitle(R.string.findtreasure_set_adress);

        get_name = (EditText) findViewById(R.id.get_name);
        get_phone = (EditText) findViewById(R.id.get_phone);
        get_address = (EditText) findViewById(R.id.get_adress);
        treasureId = getIntent().getStringExtra("treasureId");


        // The empty default means nothing has been saved yet, so the fields are not filled.
        String data = PreferenceUtil.getString(this, TREASURE_ADDRESS, "");

        if (!"".equals(data))
        {
            try
            {
                // The keys match those written in saveAddress; a missing key throws after the
                // earlier fields are filled, so the later fields stay unchanged.
                JSONObject json = new JSONObject(data);
                get_name.setText(json.getString("name"));
                get_phone.setText(json.getString("tel"));
                get_address.setText(json.getString("addr"));
            }
            catch (Exception e)
            {

            }

        }
    }

    /**
     * The fields are checked in the order name, phone, address, and the first empty one stops the
     * call with a toast; only exactly empty text counts, so input made only of spaces passes.
     */
    public void saveAddress(View v)
    {
        // 保存收货地址，并请求领取奖品
        if ("".equals(get_name.getText().toString()))
        {
            Utils.showToast(this, "请输入姓名");
            return;
        }
        if ("".equals(get_phone.getText().toString()))
        {
            Utils.showToast(this, "请输入电话");
            return;
        }
        if ("".equals(get_address.getText().toString()))
        {
            Utils.showToast(this, "请输入地址");
            return;
        }

        try
        {
            JSONObject js = new JSONObject();
            js.put("tel", get_phone.getText().toString());
            js.put("addr", get_address.getText().toString());
            js.put("name", get_name.getText().toString());
            // The address is saved before the request, so it is filled in next time even if the
            // claim fails.
            PreferenceUtil.putString(this, TREASURE_ADDRESS, js.toString());

            // 请求领取奖品
            request(js.toString());
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Utils.showToast(this, "领取失败");
        hideLoadingView();
    }

    @Override
    public void onResponse(String response)
    {
        // The loading view is hidden before parsing, so it clears on every outcome, including a
        // parse failure.
        hideLoadingView();

        try
        {
            JSONObject json = new JSONObject(response);
            int errnum = json.getInt("errNo");
            // errNo 0 means success; any other value shows the server's errstr, and a missing key
            // falls through to the parse-failure toast.
            if (errnum == 0)
            {
                TreasureGetEvent event = new TreasureGetEvent(true);
                EventBus.getDefault().post(event);
                Utils.showToast(this, "领取成功");
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Brings MainActivity forward and clears the activities above it in the task;
                // finish then removes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else
            {
                Utils.showToast(this, json.getString("errstr"));
            }
        }
        catch (Exception e)
        {
            Utils.showToast(this, "数据解析失败");
        }

    }

    private void request(String ext)
    {
        // Shown here and hidden in both listener callbacks.
        showLoadingView();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("data", "");
        params.put("distance", "");
        // String concatenation turns a missing extra into the text "null".
        params.put("id", "" + treasureId);
        // Carries the same JSON just stored in preferences.
        params.put("ext", ext);

        NetworkRequest.post("https://api.example/walk/v1/earnsurprise", params, this, this);
    }
}
