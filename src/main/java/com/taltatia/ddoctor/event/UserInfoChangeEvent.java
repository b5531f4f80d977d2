/*
 * Holds the UserInfo reference passed to the constructor and hands that same reference back from
 * getUserInfo.
 */
package com.taltatia.ddoctor.event;

import com.taltatia.ddoctor.model.UserInfo;

public class UserInfoChangeEvent {
    
    private UserInfo mUserInfo;
    
    public UserInfoChangeEvent(UserInfo userInfo) {
        mUserInfo = userInfo;
    }
    
    public UserInfo getUserInfo() {
        return mUserInfo;
    }

}
