package com.taltatia.ddoctor.xiaoQ;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.xiaoq.XiaoqBind;
import com.taltatia.ddoctor.xiaoq.XiaoqLocation;

/**
 * Home of the bound XiaoQ collar (the find tab's collar button once xiao_Q_address is saved, and where the bind
 * ends): the collar's location screen of the xiaoq package, whose menu leads to the other XiaoQ screens, with
 * the collar order in the title bar.
 */
public class XiaoQHomeActivity extends XiaoqLocation {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button orderButton = Utils.generateButton(this, R.string.order_xiaoq);
        setRightView(orderButton);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XiaoqBind.openOrder(XiaoQHomeActivity.this);
            }
        });
    }
}
