/*
 * Request type that only fixes the post-detail endpoint for the AbstractRequest constructor; it
 * adds no other behavior.
 */
package com.taltatia.ddoctor.post.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

public class PostDetailRequest extends AbstractRequest implements Constants {
    public PostDetailRequest() {
        super("https://app.vetapp.example/post/v2/postinfo");
    }
}
