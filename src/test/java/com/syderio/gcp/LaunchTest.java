/*
 * Checks what a full launch of casinoV3 sets up: the Cocos2dx view as the content's first child,
 * the crash handler, OpenUDID, the Tapjoy app id, the keep-screen-on flag, one more Umeng resume,
 * the billing receiver and saved bingo data. It also checks that teardown leaves no bound service.
 * A second test removes the billing service from the package manager and checks that the activity
 * still starts, only without a receiver.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.syderio.util.BingoDataProvider;
import com.syderio.util.CrashHandler;
import com.syderio.util.OpenUDID_manager;
import com.syderio.util.U;
import com.tapjoy.TapjoyConnect;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: casinoV3 launched through onCreate, onStart and onResume. */
public class LaunchTest extends AppTest {

    @Test
    public void launchesThroughOnResume() {
        // Read before launch, so the check counts exactly one resume whatever earlier tests left
        // in the counter.
        int resumed = MobclickAgent.resumed;
        launch();
        assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
            instanceof Cocos2dxGLSurfaceView);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(OpenUDID_manager.isInitialized());
        assertEquals("YOUR_TJ_APPID", U.APPID);
        assertEquals("YOUR_TJ_APPID", TapjoyConnect.getTapjoyConnectInstance().appId);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(resumed + 1, MobclickAgent.resumed);
        assertNotNull(activity.mBroadcastReceiver);
        assertNotNull(activity.getSharedPreferences(BingoDataProvider.SHARED_KEY, 0).getString("data", null));
        // Pause, stop and destroy run the activity's teardown, which has to unbind every service
        // it bound.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void startsWithoutBillingWhenNoServiceCanBeBound() {
        // With nothing resolving the bind intent, IabHelper.startSetup reports BILLING_UNAVAILABLE
        // synchronously and binds nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
            new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending"), "com.android.vending");
        // Built directly rather than through launch(), which may wait for mBroadcastReceiver to be
        // set.
        activity = Robolectric.buildActivity(casinoV3.class).setup().get();
        idleFor(100);
        assertNull(activity.mBroadcastReceiver);
    }
}
