/*
 * Turns a broadcast carrying title, text and an optional package name into a status-bar
 * notification that opens that package's launcher activity when tapped.
 */
package com.syderio.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.fennonor.doubleluckyslots.R;

public class NotifyReceiver extends BroadcastReceiver {
	public static final String INTENT_NOTIFY = "com.gamezone8.slotscasinoparty.intent.action.NOTIFY";

	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String packageName = intent.getStringExtra("packageName");
		String text = intent.getStringExtra("text");
		notification(context, packageName, title, text);

	}
	
	public void notification(Context context, String packageName, String title, String text) {
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.icon);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		// Without a packageName extra, the app's own launcher activity is used.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName == null ? context.getPackageName() : packageName);
		Intent notificationIntent = new Intent();
		
		// Only the component is copied from the launch intent; the action, category and flag below
		// rebuild it as a launcher-style start.
		notificationIntent.setComponent(launchIntent.getComponent());
		
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Fixed request code 200 with no flags: the intents differ only in nothing but extras, so
		// an existing matching PendingIntent is reused.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				200, notificationIntent, 0);
		builder.setContentIntent(pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 11: the previous notification is removed and replaced, so at most one from this
		// receiver shows at a time.
		notificationManager.cancel(11);
		notificationManager.notify(11, builder.build());
		
	}
	
}
