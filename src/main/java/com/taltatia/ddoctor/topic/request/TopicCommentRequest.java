/*
 * A request type whose only addition to AbstractRequest is the fixed comment endpoint passed to
 * its constructor.
 */
package com.taltatia.ddoctor.topic.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

public class TopicCommentRequest extends AbstractRequest implements Constants {

    public TopicCommentRequest() {
        super("http://app.vetapp.example/showpic/v1/comment");
    }
}
