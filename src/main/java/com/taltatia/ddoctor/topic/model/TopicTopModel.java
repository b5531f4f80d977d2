package com.taltatia.ddoctor.topic.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicTopModel {
    /**
     * tid	string	 话题ID
     * title	string	 标题
     * pic_url	string	顶部的图片链接
     * sub_title	string	副标题
     * sub_pic_url	string	副图标
     * info	string	描述信息
     * agreeuser	array	点赞用户列表，如果数量多就截取
     * online	integer	 话题状态，[1:启用, 2：禁用]
     * type	integer	 推广话题, 1:热门， 2:其他
     * article_num	integer	 参与文章总数
     * base_p_num	integer	 参加总人数，随机基数
     * participate_num	integer	 参与人数
     * update_time	long	 更新时间戳，用来判断是否需要更新
     * create_time	long	 创建时间
     */
    public String tid;
    public String title;
    public String pic_url;
    public String sub_title;
    public String sub_pic_url;
    public String info;
    public ArrayList<AgreeUserModel> agreeUserModels =
            new ArrayList<AgreeUserModel>();
    public int online;
    public int type;
    public int article_num;
    public int base_p_num;
    public int participate_num;
    public long update_time;
    public long create_time;

    //是否是热门话题
    public boolean isHot;

    public TopicTopModel(JSONObject data) {
        try {
            tid = data.optString("tid");
            title = data.optString("title");
            pic_url = data.optString("pic_url");
            sub_title = data.optString("sub_title");
            sub_pic_url = data.optString("sub_pic_url");
            info = data.optString("info");
            online = data.optInt("online");
            type = data.optInt("type");
            article_num = data.optInt("article_num");
            base_p_num = data.optInt("base_p_num");
            participate_num = data.optInt("participate_num");
            update_time = data.optLong("update_time");
            create_time = data.optLong("create_time");
            JSONArray agreeuserArray = data.optJSONArray("agreeuser");

            if (agreeuserArray != null) {
                for (int i = 0, size = agreeuserArray.length();
                     i < size; ++i) {
                    agreeUserModels.add(new AgreeUserModel(
                            agreeuserArray.optJSONObject(i)
                    ));
                }
            }
        } catch (Throwable e) {

        }
    }
}
