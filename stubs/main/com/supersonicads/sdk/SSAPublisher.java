/*
 * Stand-in for the Supersonic publisher: showOfferWall "shows" the wall for the user (kept
 * in shownForUser) and reports success; counts the activity's resumes and pauses.
 */
package com.supersonicads.sdk;

import android.app.Activity;

import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.Map;

public class SSAPublisher {
    public String shownForUser;
    public int resumed;
    public int paused;

    public void showOfferWall(String appKey, String userId, Map<String, String> extraParameters,
                              OnOfferWallListener listener) {
        shownForUser = userId;
        // Never calls onOWShowFail, unlike the Supersonic SDK.
        listener.onOWShowSuccess();
    }

    public void onResume(Activity activity) {
        resumed++;
    }

    public void onPause(Activity activity) {
        paused++;
    }
}
