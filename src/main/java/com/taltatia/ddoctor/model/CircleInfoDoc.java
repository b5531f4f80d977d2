package com.taltatia.ddoctor.model;

import java.util.List;

/*
{  "errno": 0,
	"data": {
		"circle": {
		"cid": 64,   //圈子ID
		"uid": 10001,  //创建者ID
		"name": "quan", //圈子名称
		"avatar": "www.baidu.com/setest",  //圈子头像
		"introduction": "quan",  //圈子简介
		"tag": "杂谈",    //圈子标签
		"location": "bj",     //城市
		"member_num": 6,     //成员数
		"post_num": 9,        //词条数
		"type": 1,             //荣誉值
		"create_time": 1391070387, //创建时间
		"update_time": 1391070387  //修改时间
			},
		"managerlist": [{
		"mid": 10002,          //管理员 mid = uid
		"cid": 64,            //圈子id
		"uid": 10002,         //管理员id
		"role": 1,
		"updatetime": 1397007832,    //修改圈子时间
		"circlename": "rrr",   //圈子名称
		"weirenzhuang": "成为人妖",   //称谓
		"name": "..."      //名称
        }]
	}
}*/
public class CircleInfoDoc
{
	public CircleInfoData data;

	public static class CircleInfoData{
		public Circle circle;
		public List<CircleManager> managerlist;
	}
}
