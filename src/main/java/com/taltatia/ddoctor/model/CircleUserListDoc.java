package com.taltatia.ddoctor.model;

import java.util.List;

/*
取当前圈子中全部用户的基本信息
参数
cid=65
限制：无限制
返回：
 {
	"errno": 0,
	"data": {
		"users": [
		{
			"uid": 50001,
			"name": "...",
			"avatar": "..."
		}]
	}
}
*/
public class CircleUserListDoc
{
	public int errNo;
	public CircleUserListData data;

	public static class CircleUserListData{
		public List<User> users;
	}

	public class User{
		public long uid;
		public String name;
		public String avatar;
	}
}
