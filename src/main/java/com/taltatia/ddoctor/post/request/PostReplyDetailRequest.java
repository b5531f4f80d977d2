/*
 * Request type that only fixes the reply-detail endpoint for the AbstractRequest constructor; it
 * adds no other behavior.
 */
package com.taltatia.ddoctor.post.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

/**
 * 描述 回复详情
 */
public class PostReplyDetailRequest extends AbstractRequest implements Constants {
    public PostReplyDetailRequest() {
        super("https://app.vetapp.example/post/v2/replyinfo");
    }
}
