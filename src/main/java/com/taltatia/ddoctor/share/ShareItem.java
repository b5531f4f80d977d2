/*
 * Plain data carrier for one share. ShareManager uses id and shareType for its server callback,
 * and the executors use the title, description, image URL and link.
 */
package com.taltatia.ddoctor.share;

public class ShareItem {
    /**
     * 所要share的ID
     */
    public String id;
    /**
     * 所要share的类型
     */
    public String shareType;

    /**
     * 标题
     */
    public String shareTitle;
    /**
     * 内容
     */
    public String shareDesc;
    /**
     * 单独的内容
     */
    public String shareSingleDesc;
    /**
     * 图片的路径
     */
    public String shareImageUrl;
    /**
     * 分享时的链接
     */
    public String shareUrl;

    public String getShareWebUrl() {
        return shareUrl;
    }

}
