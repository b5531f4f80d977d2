/*
 * Holds a WeChat user's profile fields as public mutable values, with no behavior.
 */
package com.taltatia.ddoctor.account;

public class WeChatInfo {
public String country;
public String Haidian;
public String province;
public String language;
public String headimgurl;
public String nickname;
public String openid;
public String unionid;
public int sex;
}
