/*
 * Base for the Robolectric tests of casinoV3: each test starts with the recorded calls cleared,
 * GameServer reset, no Facebook access token, the Google pay type and a newly installed
 * PlayBilling. Billing and server work finish on other threads and post back to the main looper,
 * so await and idleFor keep running the looper while they wait.
 */
package com.syderio.gcp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;
import standin.PlayBilling;
import standin.ShadowC;

/** casinoV3 as Android starts it, with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String COINS = "com.fennonor.doubleluckyslots.coins.000001";
    static final String OK = "{\"status\":\"ok\",\"coins\":1000}";
    protected PlayBilling play;
    protected ActivityController<casinoV3> controller;
    protected casinoV3 activity;

    @Before
    public void resetStandIns() {
        ShadowC.calls.clear();
        GameServer.reset();
        AccessToken.setCurrentAccessToken(null);
        casinoV3.PAY_TYPE = casinoV3.PAY_TYPE_GOOGLE;
        play = PlayBilling.install();
    }

    protected casinoV3 launch() {
        controller = Robolectric.buildActivity(casinoV3.class).setup();
        activity = controller.get();
        // When a billing helper exists, waits until mBroadcastReceiver is set before idling, so no
        // test begins while that is still pending.
        if (activity.mHelper != null) {
            await(() -> activity.mBroadcastReceiver != null);
        }
        idleFor(100);
        return activity;
    }

    protected static void await(BooleanSupplier condition) {
        // Polls every 10 ms with the looper running, and fails the test after 10 seconds instead
        // of hanging.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idleFor(10);
        }
    }

    /** Runs the main looper for a while, for work that other threads hand back to it. */
    protected static void idleFor(long millis) {
        // Idles the looper about every 5 ms until the time is up, then once more, so work posted
        // during the last sleep still runs.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean called(String call) {
        return ShadowC.calls.contains(call);
    }
}
