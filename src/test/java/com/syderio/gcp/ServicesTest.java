package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.appflood.AFReferralReceiver;
import com.fennonor.doubleluckyslots.R;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.syderio.util.NotifyReceiver;
import com.syderio.util.TapjoyAdNotifier;
import com.tapjoy.TapjoyConnect;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ShadowC;

/** Offer wall, Tapjoy, analytics, install referrer and notification. */
public class ServicesTest extends AppTest {

    @Test
    public void offerWallReportsTheStartAndShowsForTheUserAndFollowsTheActivity() {
        launch();
        // The advertiser is one shared instance, so appStarts must rise by exactly one from
        // whatever earlier tests left.
        int starts = SSAFactory.getAdvertiserInstance().appStarts;
        activity.initSSA();
        assertEquals(starts + 1, SSAFactory.getAdvertiserInstance().appStarts);

        SSAPublisher publisher = SSAFactory.getPublisherInstance(activity);
        int resumed = publisher.resumed, paused = publisher.paused, agentPaused = MobclickAgent.paused;
        activity.showSSA();
        // The offer wall must be shown for the same user id that ShadowC.UID holds.
        assertEquals(ShadowC.UID, publisher.shownForUser);
        // One pause and one resume of the activity must each reach the publisher once, and the
        // pause must also reach Umeng once.
        controller.pause().resume();
        assertEquals(resumed + 1, publisher.resumed);
        assertEquals(paused + 1, publisher.paused);
        assertEquals(agentPaused + 1, MobclickAgent.paused);
    }

    @Test
    public void tapjoyPointsAreCreditedAndFullScreenAdsShown() {
        launch();
        // earn(50) calls whatever earned-points notifier the app registered. The credit is
        // expected as b(50) plus a dialog whose title names the amount.
        TapjoyConnect.getTapjoyConnectInstance().earn(50);
        idleFor(10);
        assertTrue(called("b(50)"));
        assertEquals("You've just received free 50 coins!",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The app's full-screen ad response is expected to call showFullScreenAd once.
        TapjoyAdNotifier.getInstance().getFullScreenAdResponse();
        assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().fullScreenAdsShown);
    }

    @Test
    public void installReferrerReachesBothReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        // A single broadcast must reach both referrer receivers, and each keeps the same referrer
        // extra.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        idleFor(10);
        assertEquals("utm_source=test", com.sponsorpay.advertiser.InstallReferrerReceiver.referrer);
        assertEquals("utm_source=test", AFReferralReceiver.referrer);
    }

    @Test
    public void notifyBroadcastPostsANotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(NotifyReceiver.INTENT_NOTIFY).putExtra("title", "Bonus").putExtra("text", "Come back"));
        idleFor(10);
        // 11 is the id under which the receiver is expected to post.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(11);
        assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL must be set, and tapping the notification must open casinoV3.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(casinoV3.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
