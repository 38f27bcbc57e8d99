/*
 * Stand-in for the Facebook SDK's callback manager: turns the sign-in screen's result into
 * the registered callback's onSuccess (RESULT_OK with "access_token"), onCancel or onError.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * A class here, whereas in the Facebook SDK CallbackManager is an interface whose Factory returns
 * an implementation.
 */
public class CallbackManager {
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) return false;
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || token == null) {
            callback.onError(new FacebookException("Sign-in failed"));
        } else {
            AccessToken accessToken = new AccessToken(token, System.currentTimeMillis()
                + data.getLongExtra("expires_in", 3600) * 1000);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}
