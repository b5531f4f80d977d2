// Stand-in for the Facebook SDK's Graph API request (com.facebook.GraphRequest): no request leaves the device.
// The "me" request answers the user id of the token, or the profile a test set with setNextMeResult.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static JSONObject nextMeResult;

    /** Test hook: the profile that the next "me" request answers. */
    public static synchronized void setNextMeResult(JSONObject me) {
        nextMeResult = me;
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me;
        synchronized (GraphRequest.class) {
            me = nextMeResult;
            nextMeResult = null;
        }
        if (me == null) {
            me = new JSONObject();
            try {
                me.put("id", accessToken.getUserId());
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        final JSONObject result = me;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(result, new GraphResponse(result));
            }
        });
    }
}
