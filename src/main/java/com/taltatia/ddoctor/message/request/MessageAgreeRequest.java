/*
 * Fixes the AbstractRequest URL to the agree-list message endpoint; nothing else.
 */
package com.taltatia.ddoctor.message.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class MessageAgreeRequest extends AbstractRequest {

    public MessageAgreeRequest() {
        super("https://api.example/message/v3/agreelist");
    }
}
