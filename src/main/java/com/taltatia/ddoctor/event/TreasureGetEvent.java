/*
 * Carries a success flag that is fixed at construction, has no setter, and is read through
 * isSuccess.
 */
package com.taltatia.ddoctor.event;

public class TreasureGetEvent {
    
    private boolean mIsGetSuccess;
    
    public TreasureGetEvent(boolean isSuccess) {
        mIsGetSuccess = isSuccess;
    }
    
    public boolean isSuccess() {
        return mIsGetSuccess;
    }

}
