/*
 * Request aimed at the fixed showpic share-count URL; all other behaviour comes from
 * AbstractRequest.
 */
package com.taltatia.ddoctor.share.shareCallbackRequest;

import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.utils.Constants;

public class ShareShowpicCallbackRequest extends AbstractRequest implements Constants{

	public ShareShowpicCallbackRequest() {
		super("http://app.petclinic.example/showpic/v1/sharenum");
	}
}
