/*
 * A ProgressDialog made indeterminate in its constructor, so it shows a spinner with no progress
 * value.
 */
package com.taltatia.ddoctor.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 提交过程中的转圈对话框
 */
public class ProgressingDialog extends ProgressDialog {

    public ProgressingDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
