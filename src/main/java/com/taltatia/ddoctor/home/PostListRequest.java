/*
 * Describes one fixed request for a post list: the constructor hands the URL to the base class,
 * and getMethod always reports code 1.
 */
package com.taltatia.ddoctor.home;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class PostListRequest extends AbstractRequest {
    public PostListRequest() {
        super("http://app.petclinic.example/post/v2/list");

    }

    @Override
    public int getMethod() {
        // POST
        return 1;
    }
}
