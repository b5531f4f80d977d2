/*
 * Describes the request that fetches the pic list, passing its address to the shared request base.
 */
package com.taltatia.ddoctor.home;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class ShowPicListRequest extends AbstractRequest {

	public ShowPicListRequest() {
		super("https://app.service.example/showpic/v1/list?");
	}

	@Override
	public int getMethod() {
		// POST
		return 1;
	}
}
