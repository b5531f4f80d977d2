/*
 * Request type fixing the reply-vote endpoint; PostDetailCardView fills in DUID, rid, type and
 * data before sending it.
 */
package com.taltatia.ddoctor.post.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

public class PostReplyAgreenRequest extends AbstractRequest implements Constants{
    public PostReplyAgreenRequest(){
        super("https://app.vetapp.example/post/v1/upreplyinfo");
    }
}
