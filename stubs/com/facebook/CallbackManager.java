// Stand-in for the Facebook SDK's callback manager (com.facebook.CallbackManager).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // no Facebook activity is ever started, so no result is ours
                    return false;
                }
            };
        }
    }
}
