/*
 * Shows a screen, built entirely in code, that asks whether the user has a dog. It has one
 * centered question and two full-width buttons. "Yes" opens DogSetActivity in add mode and passes
 * REQUEST_CODE_DOG_IFHAS_ACTIVITY as the "from" extra so that screen knows where it came from.
 * Both buttons finish this screen, so the question never stays on the back stack.
 */
package com.taltatia.ddoctor.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.utils.DogConstans;

/**
 * Asked once after registering: a user with a dog goes on to add it, the others are done.
 */
public class DogIfHasDogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Padding of 24 dp on all four sides, converted to pixels once and reused for every edge.
        int padding = dp2px(24);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView question = new TextView(this);
        question.setText("你养狗了吗？");
        question.setGravity(Gravity.CENTER);
        layout.addView(question, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button yes = new Button(this);
        yes.setText("我有狗狗，去添加");
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DogIfHasDogActivity.this, DogSetActivity.class);
                // The optype extra tells DogSetActivity to create a new dog rather than edit one.
                intent.putExtra("optype", DogSetActivity.DOG_OP_ADD);
                // after adding, the dog screen opens the my tab
                intent.putExtra("from", DogConstans.REQUEST_CODE_DOG_IFHAS_ACTIVITY);
                startActivity(intent);
                // Finishing right after the start means Back from the dog form skips this
                // question.
                finish();
            }
        });
        layout.addView(yes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button no = new Button(this);
        no.setText("还没有");
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Not yet" only closes the screen and starts nothing further.
                finish();
            }
        });
        layout.addView(no, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The layout is set only after all three children are added, so the screen appears
        // complete.
        setContentView(layout);
        setTitle("我的狗狗");
    }
}
