/*
 * Request type whose constructor fixes the follow-cancel endpoint URL passed to AbstractRequest.
 */
package com.taltatia.ddoctor.user;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class FollowUserCancelRequest extends AbstractRequest {

    public FollowUserCancelRequest() {
        super("https://app.pethealth.example/user/v1/followcancel");
    }
}
