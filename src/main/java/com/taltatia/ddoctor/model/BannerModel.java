/*
 * Holds a serializable response: an error number and string, plus a list of banner entries that
 * each keep their fields as plain strings.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;
import java.util.List;

public class BannerModel implements Serializable {


    public int errNo;
    public String errstr;
    public List<BannerData> data;

    public static final class BannerData implements Serializable {
        /**
         * type=1,无广告类型;type=2跳转到h5界面;type=3,点击图片跳转到帖子详情界面
         */
        public String type;
        public String picurl;
        public String acname;
        public String acurl;
    }
}
