/*
 * A request type whose only addition to AbstractRequest is the fixed picture-submission endpoint
 * passed to its constructor.
 */
package com.taltatia.ddoctor.topic.request;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

public class SubmitPicRequest extends AbstractRequest implements Constants {

    public SubmitPicRequest() {
        super("http://app.vetapp.example/showpic/v1/add");
    }
}
