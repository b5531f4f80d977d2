/*
 * Logic-free holder; until assigned, the list is null and postType 0.
 */
package com.taltatia.ddoctor.home.model;

import java.util.ArrayList;

/**
 * 帖子列表的头部: 轮播图和当前的帖子分类
 */
public class BannerModelList {
    public ArrayList<HomeBannerModel> bannerModels;
    public int postType;
}
