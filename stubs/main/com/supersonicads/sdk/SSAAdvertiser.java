/* Stand-in for the Supersonic advertiser: records that the app reported its start. */
package com.supersonicads.sdk;

import android.content.Context;

public class SSAAdvertiser {
    public int appStarts;

    public void reportAppStarted(Context context) {
        appStarts++;
    }
}
