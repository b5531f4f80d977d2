/*
 * Request for the user's show-picture list endpoint, overriding the inherited HTTP method so it is
 * sent as POST.
 */
package com.taltatia.ddoctor.user;

import com.android.volley.Request;
import com.taltatia.ddoctor.base.net.AbstractRequest;

public class MyCutePicListRequest extends AbstractRequest {

    public MyCutePicListRequest() {
        super("https://api.example//showpic/v1/usershowpiclist?");
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }
}
