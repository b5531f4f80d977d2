/*
 * Shows the counts of a Xiaoq order that arrives as a JSON "content" extra. Its Order content
 * field holds a second JSON string with red, blue and white counts. The edit button sends the raw
 * extra on to GoodSubmitForXiaoQActivity and closes this screen.
 */
package com.taltatia.ddoctor.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.XiaoqOrderDoc;
import com.taltatia.ddoctor.utils.Utils;

public class GoodXiaoqOrderInfoActivity extends BaseActivity{

	public String content;
	public View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends on the original unparsed JSON, so the edit screen gets exactly what this one
			// received.
			Intent intent = new Intent(GoodXiaoqOrderInfoActivity.this, GoodSubmitForXiaoQActivity.class);
			intent.putExtra("content",content);
			startActivity(intent);
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_submit_for_xiaoq_info);
		setTitle(R.string.xiaoq_order);
		Button btn = Utils.generateButton(this, "修改");
		setRightView(btn);
		btn.setOnClickListener(click);
		Button red_xq = (Button) findViewById(R.id.red_xq);
		Button blue_xq = (Button) findViewById(R.id.blue_xq);
		Button white_xq = (Button) findViewById(R.id.white_xq);
		// Stored in the field before parsing so the click listener can forward it.
		content = getIntent().getStringExtra("content");
		// Null or empty input leaves the three buttons with their layout text.
		if (content != null && !"".equals(content)) {
			Gson gs = new Gson();
            XiaoqOrderDoc.Order order = gs.fromJson(content, XiaoqOrderDoc.Order.class);
            // This local shadows the field and holds the inner JSON, not the outer one.
            String content = order.content;
            XiaoqOrderDoc.XiaoqOrder xq = gs.fromJson(content, XiaoqOrderDoc.XiaoqOrder.class);
            red_xq.setText(xq.red + "个");
            blue_xq.setText(xq.blue + "个");
            white_xq.setText(xq.white + "个");
		}
	}
	
}
