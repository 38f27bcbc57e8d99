/*
 * Stand-in for the Tapjoy SDK's connection: keeps the ids it was connected with and the
 * earned points notifier; earn(amount) stands in for Tapjoy crediting points to the user.
 */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
    private static TapjoyConnect instance;

    public final String appId;
    public final String secretKey;
    public int fullScreenAdsShown;
    private TapjoyEarnedPointsNotifier earnedPointsNotifier;

    private TapjoyConnect(String appId, String secretKey) {
        this.appId = appId;
        this.secretKey = secretKey;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect(appId, secretKey);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
        earnedPointsNotifier = notifier;
    }

    public void showFullScreenAd() {
        // Only counts; Tapjoy's own shows the full-screen ad.
        fullScreenAdsShown++;
    }

    public void earn(int amount) {
        if (earnedPointsNotifier != null) earnedPointsNotifier.earnedTapPoints(amount);
    }
}
