/*
 * Fixes the AbstractRequest URL to the general message-list endpoint.
 */
package com.taltatia.ddoctor.message.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class MessageRequest extends AbstractRequest {

    public MessageRequest() {
        super("https://api.example/message/v3/msglist");
    }
}
