/*
 * Receives the install-referrer broadcast and hands the same context and intent to two advertising
 * SDK receivers in turn. Each call sits in its own try, so an exception from the first is logged
 * through CrashHandler and the second still runs.
 */
package com.syderio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appflood.AFReferralReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {
	

	public void onReceive( Context context, Intent intent ) {
		
		try {
			com.sponsorpay.advertiser.InstallReferrerReceiver spInstallReferrerReceiver = new com.sponsorpay.advertiser.InstallReferrerReceiver();
			spInstallReferrerReceiver.onReceive(context, intent);
		} catch (Exception e) {
			CrashHandler.getInstance().logException( e );
		}
		
		try {
			AFReferralReceiver afReferralReceiver = new AFReferralReceiver();
			afReferralReceiver.onReceive(context, intent);
		} catch (Exception e) {
			CrashHandler.getInstance().logException(e);
		}
		
	}

}
