/*
 * Carries a single login flag, fixed at construction and read back through isLogin.
 */
package com.taltatia.ddoctor.event;

public class LoginStatusChangeEvent {
    
    private boolean mIsLogin;
    
    public LoginStatusChangeEvent(boolean isLogin) {
        mIsLogin = isLogin;
    }
    
    public boolean isLogin() {
        return mIsLogin;
    }

}
