/*
 * Request type whose constructor fixes the follow-add endpoint URL passed to AbstractRequest.
 */
package com.taltatia.ddoctor.user;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class FollowUserAddRequest extends AbstractRequest {

    public FollowUserAddRequest() {
        super("https://app.pethealth.example/user/v1/followadd");
    }
}
