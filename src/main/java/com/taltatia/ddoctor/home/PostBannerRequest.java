/*
 * Request aimed at a fixed home banner URL, overriding getMethod to return 1.
 */
package com.taltatia.ddoctor.home;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class PostBannerRequest extends AbstractRequest {

    public PostBannerRequest() {
        super("http://api.service.example/app/v1/homebanner");
    }

    @Override
    public int getMethod() {
        return 1;
    }

}
