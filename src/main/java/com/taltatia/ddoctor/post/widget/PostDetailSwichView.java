/*
 * Header strip that inflates its own layout and forwards taps on its invite and add-reply areas to
 * a listener, which PostDetailCardView sets on each post bind. Users who are not logged in are
 * sent to the login screen and no callback fires.
 */
package com.taltatia.ddoctor.post.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;

public class PostDetailSwichView extends FrameLayout implements View.OnClickListener{
    private View invitLayout, addReplyLayout;
    private PostDetailSwitchViewListener postDetailSwitchViewListener;


    /**
     * All three constructors call setupView, so the view behaves the same whether it is built in
     * code or from XML.
     */
    public PostDetailSwichView(Context context) {
        super(context);
        setupView(context);

    }

    public PostDetailSwichView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);

    }

    public PostDetailSwichView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        setupView(context);
    }


    public void setPostDetailSwitchViewListener(PostDetailSwitchViewListener postDetailSwitchViewListener) {
        this.postDetailSwitchViewListener = postDetailSwitchViewListener;
    }



    private void setupView(Context context) {
        // Inflating with this as the root attaches the layout as a child, which is why the
        // findViewById calls below find their views.
        LayoutInflater.from(context).inflate(R.layout.cardview_postdetail_header_switch, this);
        invitLayout = findViewById(R.id.icon_invite_reply);
        addReplyLayout = findViewById(R.id.icon_add_reply);
        invitLayout.setOnClickListener(this);
        addReplyLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // The login check runs before the listener check; a logged-in tap with no listener set is
        // ignored.
        if (!Config.isLogin(getContext())) {
            getContext().startActivity(new Intent(getContext(), LoginActivity.class));
        } else if(postDetailSwitchViewListener != null){
            if (view == invitLayout) {
                postDetailSwitchViewListener.onInviteClicked();
            } else if (view == addReplyLayout){
                postDetailSwitchViewListener.onReplyClicked();
            }
        }
    }

    public interface PostDetailSwitchViewListener{
        void onInviteClicked();

        void onReplyClicked();
    }

}
