/*
 * Request type that only fixes the follow-post endpoint for the AbstractRequest constructor; it
 * adds no other behavior.
 */
package com.taltatia.ddoctor.post.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

public class PostFollowRequest extends AbstractRequest implements Constants {
    public PostFollowRequest() {
        super("https://app.vetapp.example/post/v1/followpost");
    }
}
