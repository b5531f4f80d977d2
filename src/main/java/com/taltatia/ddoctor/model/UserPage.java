package com.taltatia.ddoctor.model;

import java.util.List;

/**
 * Adds the user's circles, manager entries and picture ids to the fields inherited from UserInfo.
 */
public class UserPage extends UserInfo
{

	public List<Circle> circles;
	public List<CircleManager> managerlist;
	public List<PictureId> pics;
}
