/*
 * Adapts question models to list rows, giving each row a fresh QuestionCardView; the base adapter
 * drives creation and binding through the two overrides.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.model.QuestionModel;

class QuestionListRecyclerAdapter extends BaseRecyclerAdapter<QuestionModel> {

    public QuestionListRecyclerAdapter(Context context)
    {
        super(context);
    }
    
    /**
     * The view type is ignored, so every row uses the same card class.
     */
    @Override
    protected QuestionCardView getCardView(Context context,
            int viewType)
    {
        return new QuestionCardView(context);
    }

    /**
     * Binding does nothing here, so cards show no model data.
     */
    @Override
    protected void onBindView(int position, BaseCardView baseCardView,
            Object postModel)
    {

    }        
}
