package com.taltatia.ddoctor;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.view.ProgressingDialog;

/**
 * The older screens' base: base.ui.BaseActivity plus what they still use from the first version,
 * a title bar put above layouts that have none (setTitle / setRightView*), a progress dialog,
 * the root view and the screen density.
 */
public class BaseActivity extends com.taltatia.ddoctor.base.ui.BaseActivity {

    protected ProgressingDialog mProgress;
    protected FrameLayout mRootView;
    protected float mDensity;

    private boolean mTitleSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mDensity = getResources().getDisplayMetrics().density;
        super.onCreate(savedInstanceState);
        mRootView = rootView;
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(withTitleBar(getLayoutInflater().inflate(layoutResID, rootView, false)));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(withTitleBar(view));
    }

    // A layout under the screen's own title layout (instead of the common title bar); a title bar (R.id.title_bar)
    // in the title layout takes setTitle / setRightView
    public void setContentView(int layoutResID, int titleLayoutResID) {
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(titleLayoutResID, frame, true);
        frame.addView(getLayoutInflater().inflate(layoutResID, frame, false),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(frame);
    }

    // Layouts without their own title bar get one on top, whose buttons call onLeftButtonClicked / onRightViewClicked
    private View withTitleBar(View content) {
        View bar = content.findViewById(R.id.title_bar);
        if (bar != null) {
            if (bar instanceof BaseTitleBar) {
                baseTitleBar = (BaseTitleBar) bar;
            }
            return content;
        }
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        baseTitleBar = new BaseTitleBar(this);
        baseTitleBar.setId(R.id.title_bar);
        baseTitleBar.setLeftIconOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftButtonClicked(v);
            }
        });
        baseTitleBar.setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightViewClicked(v);
            }
        });
        if (mTitleSet) {
            baseTitleBar.setTitle(getTitle());
        }
        frame.addView(baseTitleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        frame.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return frame;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleSet = true;
        if (baseTitleBar != null) {
            baseTitleBar.setTitle(title);
        }
    }

    public void setRightView(View view) {
        if (baseTitleBar != null) {
            baseTitleBar.setRightView(view);
        }
    }

    public void setRightViewText(CharSequence text) {
        if (baseTitleBar != null) {
            baseTitleBar.setRightViewText(text);
        }
    }

    public void setRightViewText(int textId) {
        setRightViewText(getText(textId));
    }

    public void setRightViewIcon(int resId) {
        if (baseTitleBar != null) {
            baseTitleBar.setRightIcon(resId);
        }
    }
}
