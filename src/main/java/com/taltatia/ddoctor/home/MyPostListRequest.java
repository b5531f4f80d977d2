/*
 * Passes the fixed user post list endpoint URL to the AbstractRequest constructor.
 */
package com.taltatia.ddoctor.home;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class MyPostListRequest extends AbstractRequest {

    public MyPostListRequest() {
        super("https://api.service.example/post/v2/userpostlist");
    }

}
