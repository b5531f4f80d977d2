/*
 * Edits the text of an existing BaseTextView on a separate screen. start stores the target view
 * and the editor settings in static fields, then launches this activity, and initView reads them
 * back. Tapping the title bar's right button copies the edited text into the target view and
 * closes the screen. finish clears the target view, title and hint, so every launch has to go
 * through start again.
 */
package com.taltatia.ddoctor.base.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.widget.BaseEditText;
import com.taltatia.ddoctor.base.widget.BaseTextView;

public class BaseSubmitActivity extends BaseSlideActivity {

    private BaseEditText mInputEditText;
    private BaseTextView baseTextView;

    /**
     * Static, so all values are shared by every instance; a second start call overwrites the
     * settings of one already open.
     */
    private static BaseTextView _textView;
    private static String _title;
    private static int _maxLength;
    private static int _minLine;
    private static int _maxLine;
    private static String _hint;

    public static void start(BaseTextView textView, String title, int minLine, int maxLine, int maxLength, String hint) {
        _textView = textView;
        _title = title;
        _maxLength = maxLength;
        _maxLine = maxLine;
        _minLine = minLine;
        _hint = hint;
        Intent intent = new Intent(textView.getContext(), BaseSubmitActivity.class);
        textView.getContext().startActivity(intent);
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_submit);

        BaseTitleBar mBaseTitleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        mBaseTitleBar.setTitle(_title);
        if (_maxLine <= 2)
            mBaseTitleBar.translateHeader(this);
        mBaseTitleBar.setRightViewText("确定");
        mBaseTitleBar.setRightTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the result straight into the caller's view rather than returning it
                // through an Intent result.
                _textView.setText(mInputEditText.getText().toString());
                finish();
            }
        });

        baseTextView = (BaseTextView) findViewById(R.id.alert);
        mInputEditText = (BaseEditText) findViewById(R.id.text);
        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the length against the limit, e.g. "12/50" when maxLength is 50.
                baseTextView.setText(String.format("%s/%s", s.length(), _maxLength));
            }
        });
        mInputEditText.setHint(_hint);
        mInputEditText.setMinLines(_minLine);
        mInputEditText.setMaxLines(_maxLine);
        // The length filter stops input at _maxLength, so the counter never goes past the limit.
        mInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(_maxLength)});
        // Closes the screen if the activity was opened without start, or after finish cleared the
        // target.
        if (_textView == null) {
            finish();
            return;
        }
        // The watcher is already attached here, so this call also fills in the counter for the
        // initial text.
        mInputEditText.setText(_textView.getText());
        // Places the cursor at the end of the existing text.
        mInputEditText.setSelection(mInputEditText.length());
    }

    @Override
    public void finish() {
        super.finish();
        // Dropping the static reference means the closed screen no longer holds the caller's view.
        _textView = null;
        _title = "";
        _hint = "";
    }
}
