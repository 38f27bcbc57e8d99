/* Stand-in for the Tapjoy SDK's TapjoyFullScreenAdNotifier. */
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
    void getFullScreenAdResponse();

    void getFullScreenAdResponseFailed(int error);
}
