/*
 * Stand-in for the Facebook SDK's login manager: starts the sign-in screen for a result
 * (REQUEST_CODE) and signs out by clearing the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String SIGN_IN_ACTIVITY = "com.facebook.FacebookActivity";
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent().setClassName(activity, SIGN_IN_ACTIVITY)
            .putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // In this stub, logOut only clears the access token. The Facebook SDK's logOut also clears
        // the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
