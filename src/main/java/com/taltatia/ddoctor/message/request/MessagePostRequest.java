/*
 * Fixes the AbstractRequest URL to the post-reply-list message endpoint; nothing else.
 */
package com.taltatia.ddoctor.message.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class MessagePostRequest extends AbstractRequest {

    public MessagePostRequest() {
        super("https://api.example/message/v3/postreplylist");
    }
}
