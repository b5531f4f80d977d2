/*
 * Request object bound to the show-picture delete endpoint, with all sending behaviour inherited.
 */
package com.taltatia.ddoctor.user;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class MyCutePicDelRequest extends AbstractRequest {

    public MyCutePicDelRequest() {
        super("https://api.example/showpic/v1/del");
    }
}
