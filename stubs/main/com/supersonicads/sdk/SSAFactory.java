/* Stand-in for the Supersonic offer wall SDK's factory: one advertiser and one publisher. */
package com.supersonicads.sdk;

import android.app.Activity;

public class SSAFactory {
    private static final SSAAdvertiser advertiser = new SSAAdvertiser();
    private static final SSAPublisher publisher = new SSAPublisher();

    public static SSAAdvertiser getAdvertiserInstance() {
        return advertiser;
    }

    public static SSAPublisher getPublisherInstance(Activity activity) {
        return publisher;
    }
}
