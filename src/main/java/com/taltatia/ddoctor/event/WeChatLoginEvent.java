/*
 * Holds the WeChatInfo passed to the constructor and returns that same reference from
 * getWeChatInfo.
 */
package com.taltatia.ddoctor.event;

import com.taltatia.ddoctor.account.WeChatInfo;

public class WeChatLoginEvent {
    
    private WeChatInfo info;
    
    public WeChatLoginEvent(WeChatInfo info) {
        this.info = info;
    }
    
    public WeChatInfo getWeChatInfo() {
        return info;
    }

}
