/*
 * Describes the recent-activity request used for the banner, passing its address to the shared
 * request base.
 */
package com.taltatia.ddoctor.home;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class ShowpicBannerRequest extends AbstractRequest {

	public ShowpicBannerRequest() {
		super("https://app.service.example/app/v2/recentactivity");
	}

	@Override
	public int getMethod() {
		// POST
		return 1;
	}
}
