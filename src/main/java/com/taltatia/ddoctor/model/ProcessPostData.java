/*
 * Keeps a raw Post and its reply list next to their PostModel forms and a list of HomeBannerModel,
 * so both shapes can be passed around together.
 */
package com.taltatia.ddoctor.model;

import com.taltatia.ddoctor.home.model.HomeBannerModel;
import com.taltatia.ddoctor.home.model.PostModel;

import java.util.ArrayList;

/**
 * Holder for post data and its converted models
 */
public class ProcessPostData {
    public PostModel postmodel;
    public Post postdata;
    public ArrayList<Post> replyList;
    public ArrayList<PostModel> replyListModel;
    public ArrayList<HomeBannerModel> bannerListModel;

}
