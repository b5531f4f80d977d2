/*
 * Request aimed at the fixed topic share-count URL; all other behaviour comes from
 * AbstractRequest.
 */
package com.taltatia.ddoctor.share.shareCallbackRequest;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

public class ShareTopicCallbackRequest extends AbstractRequest implements Constants{

	public ShareTopicCallbackRequest() {
		super("http://app.petclinic.example/showpic/v1/topicsharenum");
	}
}
