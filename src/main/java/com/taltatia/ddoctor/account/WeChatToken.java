/*
 * Holds WeChat token fields publicly; expires_in is a long.
 */
package com.taltatia.ddoctor.account;

public class WeChatToken {
public String access_token;
public long  expires_in;
public String refresh_token;
public String openid;
public String scope;
public String unionid;

}
