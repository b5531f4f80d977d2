/*
 * Request type that only fixes the add-reply-comment endpoint for the AbstractRequest constructor;
 * it adds no other behavior.
 */
package com.taltatia.ddoctor.post.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

public class PostReplyCmmtRequest extends AbstractRequest implements Constants {
    public PostReplyCmmtRequest() {
        super("https://app.vetapp.example/post/v1/addreplycomment");
    }
}
