/* Stand-in for the Facebook SDK's app events: counts activations. */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static int activations;

    public static void activateApp(Application application) {
        activations++;
    }
}
