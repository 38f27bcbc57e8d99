/* Stand-in for AppFlood's install referrer receiver: keeps the referrer it was handed. */
package com.appflood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AFReferralReceiver extends BroadcastReceiver {
    public static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        referrer = intent.getStringExtra("referrer");
    }
}
