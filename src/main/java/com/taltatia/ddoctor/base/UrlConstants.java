/*
 * Holds the app's server endpoint addresses as public static final strings, nearly all formed by
 * joining the private base address SERVER_URL with a path, so network code elsewhere can refer to
 * each endpoint by name. SERVER_URL and each concatenation built from it are constant expressions,
 * so the Java compiler folds each one into a single literal and copies it into every class that
 * reads it. Editing the base or a path therefore reaches only callers that are recompiled. A few
 * constants end in an open query key such as "?id=" and expect a value to be appended. DEBUG and
 * DEBUG_APP_URL do not depend on the base at all.
 */
package com.taltatia.ddoctor.base;

/**
 * Has no instance state and is used only through its static fields; nothing here checks that a
 * path exists on the server, so a mistyped path shows up only as a failing request at run time.
 */
public class UrlConstants {
	/**
	 * Compile-time constant flag: classes that test it are compiled against the literal true, so
	 * changing it takes effect only in classes recompiled afterwards.
	 */
	public final static boolean DEBUG = true;
	/**
	 * Every endpoint below inherits its scheme and host from this value; it ends without a slash,
	 * which is why each path starts with one, so SERVER_URL + "/entrance" yields a single
	 * separator rather than a doubled or missing one.
	 */
	private static final String SERVER_URL = "http://t.crophelp.example";

	/**
	 * Equals the bare base address with no path, the same value MAIN_QUESTION_LIST holds further
	 * down.
	 */
	public static final String APP = SERVER_URL;
	public static final String TOKEN_URL = SERVER_URL + "/entrance";
	public static final String RES = SERVER_URL + "/res";
	/**
	 * Bare search root; the specific searches further down (/search/q, /search/article,
	 * /search/user, /search/wordsug) are built from SERVER_URL directly, not from this constant,
	 * so changing this one leaves them untouched.
	 */
	public static final String SEARCH = SERVER_URL + "/search";

	public static final String COIN_SHARE = SERVER_URL + "/help/submit/share";
	public static final String MY_QUESTION_LIST = SERVER_URL
			+ "/question/followquestion";
	public static final String MY_REPLY_LIST = SERVER_URL
			+ "/question/followreply";
	public static final String INVITATION_FRIEND_LIST = SERVER_URL
			+ "/question/inviteuser";

	// 朋友相关
	public static final String GETBYCODE = SERVER_URL + "/user/getbycode";
	public static final String FRIEND_FOLLOWED_LIST = SERVER_URL
			+ "/friends/followed"; // 关注的人的列表
	public static final String FRIEND_FANS_LIST = SERVER_URL + "/friends/fans"; // 粉丝列表
	public static final String FRIEND_MUMING_LIST = SERVER_URL
			+ "/friends/invited"; // 邀请的用户列表
	public static final String SEARCH_FRIEND_LIST = SERVER_URL
			+ "/question/searchuser";
	/**
	 * Paths mostly split into read endpoints such as /friends/followed and write endpoints
	 * carrying a /submit/ segment such as /friends/submit/follow; nothing enforces this, as
	 * /market2/buy and /user/feedback further down show.
	 */
	public static final String FRIEND_FOLLOW = SERVER_URL
			+ "/friends/submit/follow";
	public static final String FRIEND_UNFOLLOW = SERVER_URL
			+ "/friends/submit/unfollow";
	public static final String MYFRIEND = SERVER_URL
			+ "/friends/submit/contacts";
	public static final String SUBMIT_FRIEND_LIST = SERVER_URL
			+ "/question/submit/inviteuser";
	public static final String SNIPPET_LIST = SERVER_URL + "/snippet/list";
	public static final String SNIPPET_ADD = SERVER_URL + "/snippet/submit/add";
	public static final String SNIPPET_EDIT = SERVER_URL
			+ "/snippet/submit/edit";
	public static final String SNIPPET_DEL = SERVER_URL + "/snippet/submit/del";

	public static final String MSG_LIST = SERVER_URL + "/usermsg/list3"; // 用户消息列表
	public static final String MSG_DEL = SERVER_URL + "/usermsg/submit/del"; // 删除用户消息列表
	public static final String MSG_CLEAR = SERVER_URL
			+ "/usermsg/submit/clear"; // 清空用户消息列表

	public static final String REG_XIEYI = SERVER_URL + "/h5/user/terms";
	/**
	 * Differs from MSG_CLEAR only in the /usermsg2 prefix, so the two constants hit different
	 * server paths and are not interchangeable despite their similar names.
	 */
	public static final String MSG_CLEAR_LIST = SERVER_URL
			+ "/usermsg2/submit/clear"; // 清空用户消息列表

	public static final String MSG_TRENDS_LIST = SERVER_URL
			+ "/usermsg2/dynamic"; // 动态
	public static final String MSG_SUBMIT_LIST = SERVER_URL
			+ "/usermsg2/reply";
	public static final String MSG_NOTICE_LIST = SERVER_URL
			+ "/usermsg2/notice";
	
	public static final String QUAN_USERTOPIC = SERVER_URL + "/quan/usertopic";// 话题圈

	/**
	 * 获取验证码
	 */
	public static final String GET_MSG_CODE = SERVER_URL + "/sms/code";
	/**
	 * 提交注册信息
	 */
	public static final String SUBMIT_REG_URL = SERVER_URL
			+ "/user/submit/reg";
	/**
	 * 校验验证码
	 */
	public static final String SUBMIT_VCODE = SERVER_URL + "/user/submit/vcode";
	/**
	 * 验证手机号
	 */
	public static final String CHECK_PHONE = SERVER_URL + "/user/check/phone";

	/**
	 * 验证验证码
	 */
	public static final String CHECK_MSG_CODE = SERVER_URL + "/user/check/code";
	/**
	 * 绑定第三方账号
	 */
	public static final String SUBMIT_BIND_SNS = SERVER_URL
			+ "/user/sns/bindphone";
	/**
	 * 第三方登录填写用户信息
	 */
	public static final String SUBMIT_USERINFO = SERVER_URL
			+ "/user/submit/fillinfo";
	/**
	 * 修改用户信息
	 */
	public static final String UPDATE_USERINFO = SERVER_URL
			+ "/user/submit/updateinfo";
	/**
	 * 重置密码
	 */
	public static final String SUBMIT_RESET_URL = SERVER_URL
			+ "/user/submit/resetpwd";
	/**
	 * 用户登录
	 */
	public static final String SUBMIT_LOGIN = SERVER_URL
			+ "/user/submit/login";// 用户登录
	/**
	 * qq登陆
	 */
	public static final String SUBMIT_LOGIN_SNS_QQ = SERVER_URL
			+ "/user/sns/qq";
	/**
	 * 微信登录
	 */
	public static final String SUBMIT_LOGIN_SNS_WEIXIN = SERVER_URL
			+ "/user/sns/weixin";
	
	//用户退出
	public static final String SUBMIT_LOGOUT=SERVER_URL+"/user/submit/logout"; 
	
	/**
	 * 获取用户信息
	 */
	public static final String GET_USER_INFO = SERVER_URL + "/user/info";
	/**
	 * 发布提问
	 */
	public static final String QUESTION_CREARE = SERVER_URL
			+ "/question/submit/create";// 用户发布提问
	/**
	 * Despite the name, this path lives under /wiki/, not under the /search/ paths.
	 */
	public static final String CHECK_SEARCH = SERVER_URL + "/wiki/search"; // 搜索智能检测的列表
	public static final String QUAN_SUBMIT_PUBLISH = SERVER_URL // 话题圈发帖
			+ "/quan/submit/publish";

	/**
	 * 获取提问回复列表
	 */
	public static final String SUBMIT_QUESTION_REPLY_LIST = SERVER_URL
			+ "/question/replyinfo";// 获取用户提问回复列表
	/**
	 * 修改回复
	 */
	public static final String SUBMIT_REPLY_LIST = SERVER_URL
			+ "/question/submit/modifyreply";
	/**
	 * 提交回复
	 */
	public static final String SUBMIT_REPLY = SERVER_URL
			+ "/question/submit/reply";

	/**
	 * 问题列表在这里
	 */
	public static final String MAIN_QUESTION_LIST = SERVER_URL; // 主页面的最新提问列表
	/**
	 * Unlike MAIN_QUESTION_LIST just above, which is only the bare base, the question list
	 * endpoints from here on each add their own /question/ path.
	 */
	public static final String QUESTION_LIST_TAG = SERVER_URL
			+ "/question/tag";// 根据分类标签（可以指定区域）获取问题列表
	public static final String QUESTION_LIST_LOC = SERVER_URL
			+ "/question/loc";// 根据地址位置获取可回答的问题列表
	public static final String QUESTION_LIST_ZERO = SERVER_URL
			+ "/question/zero";// 零回复问题列表
	public static final String QUESTION_LIST_QUANZI = SERVER_URL
			+ "/question/quanzi";// 圈子问题列表
	public static final String QUESTION_LIST_INTERESTED = SERVER_URL
			+ "/question/interested";
	public static final String QUESTION_LIST_VISIT = SERVER_URL
			+ "/question/visited";
	public static final String QUESTION_LIST4USER = SERVER_URL
			+ "/question/list4user";
	public static final String QUESTION_RELATED = SERVER_URL
			+ "/question/related";
	public static final String QUESTION_SUBMIT_FEEDBACK = SERVER_URL
			+ "/question/submit/feedback";
	public static final String QUESTION_AI = SERVER_URL + "/question/ai";
	public static final String QUESTION_USERID = SERVER_URL
			+ "/question/expertquestion";
	public static final String QUESTION_USER = SERVER_URL
			+ "/question/userquestion";
	public static final String QUESTION_SUGGESTION = SERVER_URL
			+ "/question/sug"; // 智能提示
	public static final String QUESTION_USER_FAVO = SERVER_URL + "/user/qfavo";
	public static final String QUESTION_DELETE = SERVER_URL + "/question/del";// 删除问题
	public static final String QUESTION_DETAIL = SERVER_URL
			+ "/question/detail2";// 查看某个问题的详细信息包括回复列表
	/**
	 * Ends in an open query key, so callers append the text directly; nothing here encodes it, so
	 * text containing spaces, & or # must be URL-encoded first, otherwise appending "a&b" sends
	 * text=a plus a stray b parameter.
	 */
	public static final String CODE_RESULT = SERVER_URL + "/code/result?text=";// 二维码结果网页
	public static final String CODE_ANALYSE = SERVER_URL + "/code/analyse";// 图片二维码解析
	public static final String QUESTION_DETAIL_MORE = SERVER_URL
			+ "/question/replies";
	public static final String QUESTION_EDIT = SERVER_URL
			+ "/question/submit/modify";
	public static final String QUESTION_FILLINFO = SERVER_URL
			+ "/question/fillinfo";
	public static final String QUESTION_FILLINFO_SUBMIT = SERVER_URL
			+ "/question/submit/fillinfo";

	// 搜索历史
	public static final String SEARCH_HISTORY = SERVER_URL
			+ "/search/wordsug";
	// 搜索帖子
	public static final String QUESTION_SEARCH = SERVER_URL + "/search/q";
	// 搜索文章
	public static final String ARTICLE_SEARCH = SERVER_URL + "/search/article";

	// 私信列表
	public static final String CHAT_LIST = SERVER_URL +"/question/chatn";
	// 发私信
	public static final String SUBMIT_CHAT = SERVER_URL
			+ "/question/submit/sendchatmsg";

	// 搜索用户
	public static final String USER_SEARCH = SERVER_URL + "/search/user";

	/**
	 * 点赞相关
	 */
	public static final String SUBMIT_REPLY_ZAN = SERVER_URL
			+ "/question/submit/zan"; // 点赞
	/**
	 * The constant's name and its path use different wording; the server receives
	 * /question/submit/disagree.
	 */
	public static final String SUBMIT_REPLY_UNZAN = SERVER_URL
			+ "/question/submit/disagree"; // 解除点赞

	// 回复
	public static final String QUESTION_REPLY_USERID = SERVER_URL
			+ "/question/expertreply";
	public static final String QUESTION_REPLY_USER = SERVER_URL
			+ "/question/userreply";
	public static final String QUESTION_HOT_REPLY_USER = SERVER_URL
			+ "/question/userhotreply";
	public static final String QUESTION_NEEDINFO = SERVER_URL
			+ "/question/submit/needinfo";
	/**
	 * Not the same endpoint as QUESTION_SUBMIT_FEEDBACK, which posts to /question/submit/feedback;
	 * this one is under /user/ and has no /submit/ segment.
	 */
	public static final String SUBMIT_FEEDBACK = SERVER_URL
			+ "/user/feedback"; //意见反馈

	// 签到
	public static final String SIGN_INFO = SERVER_URL + "/user/signinfo";
	public static final String SIGN_SUBMIT = SERVER_URL + "/user/submit/sign";

	public static final String SUBMIT_EXPERTINFO = SERVER_URL
			+ "/user/submit/applyexpert";
	public static final String GET_EXPERTINFO = SERVER_URL
			+ "/user/expertinfo";

	public static final String USER_POPULAR = SERVER_URL + "/user/popular";
	public static final String SUBMIT_COMMENT = SERVER_URL
			+ "/question/submit/comment"; // 评论
	/*
	 * 收藏相关
	 */
	public static final String QUESTION_ADOFAVO = SERVER_URL
			+ "/question/submit/addfavo"; // 收藏
	/**
	 * Pairs with QUESTION_ADOFAVO just above, both under /question/submit/, while the article
	 * favourite actions further down use /article/submit/ and GET_USER_FAVO reads /user/favo.
	 */
	public static final String QUESTION_DELFAVO = SERVER_URL
			+ "/question/submit/delfavo"; // 取消收藏

	// 话题圈
	public static final String QUAN_LATEST = SERVER_URL + "/quan/latest";
	public static final String QUAN_MSG_LIST = SERVER_URL + "/quan/msg/list";
	public static final String QUAN_TOPIC = SERVER_URL + "/quan/topic";
	public static final String QUAN_ZAN = SERVER_URL + "/quan/submit/zan"; // 点赞
	public static final String QUAN_COMMENTS = SERVER_URL + "/quan/comments";
	public static final String QUAN_SUBMET_COMMENTS = SERVER_URL
			+ "/quan/submit/comment"; // 评论

	public static final String QUESTION_USERGOOD = SERVER_URL
			+ "/question/usergood"; // 我问的-最佳答案列表
	public static final String QUESTION_ADOPT = SERVER_URL
			+ "/question/submit/adopt";
	public static final String COMMENT_LIST = SERVER_URL
			+ "/question/comments";
	/**
	 * The admin actions share the /user/admin/ prefix, with one path for each kind of item they
	 * act on.
	 */
	public static final String ADMIN_BLOCK = SERVER_URL
			+ "/user/admin/block";
	public static final String ADMIN_DEL_QUESTION = SERVER_URL
			+ "/user/admin/delq";
	public static final String ADMIN_DEL_REPLY = SERVER_URL
			+ "/user/admin/delr";
	public static final String ADMIN_DEL_QUAN = SERVER_URL
			+ "/user/admin/delquan";
	public static final String ADMIN_DEL_QUANC = SERVER_URL
			+ "/user/admin/delquanc";
	public static final String COMM_SUBMIT_FOLLOW = SERVER_URL
			+ "/question/submit/follow";
	public static final String COMM_SUBMIT_FOLLOWCOMMENT = SERVER_URL
			+ "/question/submit/followcomment";
	public static final String COMM_SUBMIT_DELE = SERVER_URL
			+ "/question/submit/delcomment";

	public static final String EXPERT_AGREEMENT = SERVER_URL
			+ "/help/expertagreement";
	public static final String PUSH_GET = SERVER_URL + "/msg/notify";

	/**
	 * Built from its own literal rather than from SERVER_URL, so it keeps pointing at a separate
	 * host when the base address changes.
	 */
	public static final String DEBUG_APP_URL = "http://fir.im/testapp";

	// 悬赏
	public static final String SHOP_SUGGESTION = SERVER_URL + "/nongzi/sug";// 悬赏提示
	// 投诉
	public static final String SHOP_KILL = SERVER_URL + "/shop/submit/accuse";
	public static final String SHOP_CHECK = SERVER_URL + "/shop/status";
	// 附近的店
	public static final String SHOP_NEARBY = SERVER_URL + "/shop/nearby";
	/**
	 * The constant's name and its path differ in their last word; the server receives
	 * /shop/nearby4goods, next to SHOP_NEARBY's /shop/nearby.
	 */
	public static final String SHOP_NEARBY4SHOP = SERVER_URL
			+ "/shop/nearby4goods";
	// 发布悬赏
	public static final String SHOP_SUBMIT_PUBLISH = SERVER_URL
			+ "/market2/market";
	// 查看悬赏列表
	public static final String SHOP_SUBMIT_ORDLISTS = SERVER_URL
			+ "/market2/ordlists";
	// 抢单
	public static final String SHOP_SUBMIT_BUY = SERVER_URL + "/market2/buy";
	// 服务完成
	public static final String SHOP_SUBMIT_SCORE = SERVER_URL
			+ "/market2/score";
	// 悬赏详情页
	public static final String SHOP_SUBMIT_DETAIL = SERVER_URL
			+ "/market2/detail";
	/**
	 * One of three /market2/ paths sharing the signcard stem: buysigncard here, plus signcard and
	 * usesigncard below; each is a distinct server path, so swapping them sends the request to a
	 * different endpoint.
	 */
	public static final String SHOP_SUBMIT_BUYSIGNCARD = SERVER_URL
			+ "/market2/buysigncard";
	// 购买vip会员接口
	public static final String SHOP_SUBMIT_SIGNCARD = SERVER_URL
			+ "/market2/signcard";
	// 修改发布的悬赏的信息
	public static final String SHOP_SUBMIT_EDITORDER = SERVER_URL
			+ "/market2/editorder";
	public static final String SHOP_SUBMIT_USESIGNCARD = SERVER_URL
			+ "/market2/usesigncard";
	// 抽奖
	public static final String SHOP_SUBMIT_LUCKDRAW = SERVER_URL
			+ "/market2/luckdraw";

	public static final String SHOP_REWORD = SERVER_URL + "/shop/reward";

	// 获取悬赏详情
	public static final String SHOP_INFO = SERVER_URL + "/shop/info";

	// 地理编码
	public static final String SHOP_GEOCODER = SERVER_URL + "/place/geocoder";

	/**
	 * A separate path from SHOP_CHECK's /shop/status; the two differ only by the code suffix, so
	 * the similar constant names must not be mixed up.
	 */
	public static final String SHOP_CHECK_CODE = SERVER_URL
			+ "/shop/statuscode";
	public static final String SHOP_CREATE = SERVER_URL + "/shop/submit/create";
	public static final String SHOP_ADD_IMAGE = SERVER_URL
			+ "/shop/submit/addimg";
	// 发布商品
	public static final String GOOD_ADD = SERVER_URL + "/shop/submit/addgoods";
	// 删除商品
	public static final String GOOD_DELETE = SERVER_URL
			+ "/shop/submit/deletegoods";
	// 继续悬赏
	public static final String SHOP_ADDPROMOTION = SERVER_URL
			+ "/shop/submit/addpromotion";
	// 删除悬赏
	public static final String SHOP_DELETEPROMOTION = SERVER_URL
			+ "/shop/submit/deletepromotion";
	public static final String SHOP_CMT_LIST = SERVER_URL
			+ "/shop/commentlist";
	public static final String SHOP_CMT_ADD = SERVER_URL
			+ "/shop/submit/addcomment"; // 添加回复

	// 店铺列表的广告条
	public static final String SHOP_VIP_H5 = SERVER_URL + "/h5/shop/tiyan";

	/**
	 * The share constants end in an open query key and are completed by appending an identifier:
	 * SHARE_SHOP + 15 gives the base followed by /h5/shop/share?id=15, because Java string
	 * concatenation turns the int into its decimal text.
	 */
	public static final String SHARE_SHOP = SERVER_URL
			+ "/h5/shop/share?id=";
	/**
	 * Takes uid rather than id as its query key; appending a question or shop id here still builds
	 * a well-formed address, just one that names a user, so the right constant must be picked for
	 * the kind of id.
	 */
	public static final String SHARE_USER = SERVER_URL
			+ "/expertpc?uid=";
	public static final String SHARE_QUESTION = SERVER_URL
			+ "/q?id=";
	public static final String TUIJIAN = SERVER_URL + "/h5/apprecommend";
	/**
	 * A page address completed by appending an article id, in contrast to ARTICLE_INFO two lines
	 * below, which carries no query key of its own.
	 */
	public static final String ARTICLE_URL = SERVER_URL + "/article?id=";
	public static final String ARTICLE_LIST = SERVER_URL + "/article/list";
	public static final String ARTICLE_INFO = SERVER_URL + "/article/info";

	public static final String ARTICLE_SENT_ZAN = SERVER_URL
			+ "/article/submit/zan"; // 点赞
	public static final String ARTICLE_ADDCMT = SERVER_URL
			+ "/article/submit/addcmt";
	public static final String ARTICLE_CMT_LIST = SERVER_URL
			+ "/article/cmtlist";
	public static final String ARTICLE_SENT_FAVOADD = SERVER_URL
			+ "/article/submit/addfavo"; // 收藏
	public static final String ARTICLE_SENT_FAVODEL = SERVER_URL
			+ "/article/submit/delfavo"; // 取消收藏
	public static final String ARTICLE_SENT_SHARE = SERVER_URL
			+ "/article/submit/shareplus"; // 分享

	public static final String GET_USER_FAVO = SERVER_URL + "/user/favo";

	public static final String HONGBAO_GET = SERVER_URL + "/event/hongbao/get";
	public static final String HONGBAO_OPEN = SERVER_URL
			+ "/event/hongbao/open";

	/**
	 * Unlike SHARE_SHOP, SHARE_USER and SHARE_QUESTION, this share address ends without a query
	 * key, so it is complete as it stands and appending an id would change the path itself.
	 */
	public static final String SHARE_YAOQINGHAOYUO = SERVER_URL
			+ "/h5/invite";
	
	//片段搜索
	public static final String SEARCH_SNIPPET = SERVER_URL
			+ "/snippet/search";

}
