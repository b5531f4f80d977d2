/*
 * Version payload whose JSON keys are renamed by @SerializedName, for example android_version_code
 * to code and image_ab_url to imageThumbNails.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("android_version_code")
    public int    code;
    @SerializedName("need_update")
    public int    needUpdate;
    @SerializedName("android_app_link")
    public String link;
    @SerializedName("image_url")
    public String imageUrl;
    @SerializedName("image_ab_url")
    public String imageThumbNails;
    @SerializedName("image_ext_name")
    public String imageSuffix;
}
