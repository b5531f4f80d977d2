// Stand-in for the Facebook SDK's access token (com.facebook.AccessToken).
package com.facebook;

/**
 * Unlike the SDK's AccessToken, this stub gives back only the user id: it has no getters for the
 * token or the application id.
 */
public class AccessToken {

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
