/*
 * Checks Facebook sign-in from casinoV3 in both pay-type builds: loginFacebook opens
 * LoginManager's sign-in activity, and its result is fed back with receiveResult so the test can
 * check the toast and the recorded fbloginsuccess or fbloginfailed call. An existing access token
 * skips the screen until logoutFacebook clears it.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends AppTest {

    /**
     * Gives null when no activity was started for a result, which the signed-in test relies on.
     */
    IntentForResult signInScreen() {
        idleFor(10);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    void signIn(int payType) {
        casinoV3.PAY_TYPE = payType;
        launch();
        activity.loginFacebook();
        IntentForResult screen = signInScreen();
        assertEquals(LoginManager.SIGN_IN_ACTIVITY, screen.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-1"));
        idleFor(10);
        assertEquals("Login Facebook success", ShadowToast.getTextOfLatestToast());
        assertTrue(called("fbloginsuccess(tok-1)"));
    }

    @Test
    public void signInThroughTheScreenInBothBuilds() {
        signIn(casinoV3.PAY_TYPE_GOOGLE);
        // Clears the token from the first sign-in; otherwise the second launch would skip the
        // screen.
        AccessToken.setCurrentAccessToken(null);
        signIn(casinoV3.PAY_TYPE_AMAZON);
    }

    @Test
    public void cancelledSignInFails() {
        launch();
        activity.loginFacebook();
        shadowOf(activity).receiveResult(signInScreen().intent, Activity.RESULT_CANCELED, null);
        idleFor(10);
        assertTrue(called("fbloginfailed()"));
    }

    @Test
    public void signedInUserIsNotAskedAgainUntilLogout() {
        signIn(casinoV3.PAY_TYPE_GOOGLE);
        activity.loginFacebook();
        idleFor(10);
        assertNull(signInScreen());
        // The second login reports success again with the saved token and opens no screen.
        assertEquals("[fbloginsuccess(tok-1), fbloginsuccess(tok-1)]", standin.ShadowC.calls.toString());

        activity.logoutFacebook();
        activity.loginFacebook();
        assertEquals(LoginManager.SIGN_IN_ACTIVITY, signInScreen().intent.getComponent().getClassName());
    }
}
