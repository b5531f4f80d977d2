/*
 * Fixes the AbstractRequest URL to the comment-list message endpoint; nothing else.
 */
package com.taltatia.ddoctor.message.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class MessageCmmtRequest extends AbstractRequest {

    public MessageCmmtRequest() {
        super("https://api.example/message/v3/commentlist");
    }
}
