package com.taltatia.ddoctor.model;

public class UserPageDoc

{


	public UserPageData data;

	public static class UserPageData
	{
		public UserPage user;
	}

}

/*
{
	"errno": 0,
	"data": {
		"user": {
			"uid": 10003,
			"name": "...",
			"avatar": "...",
			"circles": [{
				"sq": "广州",
				"cid": 66,
				"xq": "分享你的故事"
			}, {
				"sq": "天空",
				"cid": 98,
				"xq": "你好"
			}],
			"managerlist": [{
				"mid": 10003,
				"cid": 66,
				"uid": 10003,
				"role": 1,
				"updatetime": 1397007832,
				"circlename": "哈哈",
				"weirenzhuang": "是的",
				"name": "..."
			}],
			"pics": [{
				"pid": "PIC6aCcquauxG8fRYqbdIzJgiffCNcH1UFwCpkI"
			}]
		}
	}
}
*/
