package com.taltatia.ddoctor.xiaoq;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.user.DogSetActivity;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;

/**
 * 绑定小Q：记下设备地址，再添加要绑定的狗狗（DogSetActivity 把地址随狗狗一起提交）
 */
public class XiaoqBind extends BaseActivity {
    private EditText mAddressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mAddressView = new EditText(this);
        mAddressView.setHint("设备地址");
        mAddressView.setText(PreferenceUtil.getString(this, "xiao_Q_address", ""));
        layout.addView(mAddressView);
        Button bindButton = new Button(this);
        bindButton.setText("绑定");
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
        layout.addView(bindButton);
        setContentView(layout);
        setTitle("绑定小Q");
    }

    private void bind() {
        String address = mAddressView.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            Utils.showToast(this, "请输入设备地址");
            return;
        }
        PreferenceUtil.putString(this, "xiao_Q_address", address);
        Intent intent = new Intent(this, DogSetActivity.class);
        intent.putExtra("optype", DogSetActivity.DOG_OP_ADD);
        intent.putExtra("from", 700);
        startActivity(intent);
        finish();
    }
}
