/*
 * Single shared listener for the Tapjoy SDK's callbacks; only earned points and full-screen ad
 * responses act, and the others are left empty or just logged. Earned points are credited in
 * native code on the GL thread and announced in a dialog on the UI thread. Both go through the
 * static casinoV3.context, which must be set before Tapjoy calls back.
 */
package com.syderio.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.syderio.gcp.casinoV3;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

public class TapjoyAdNotifier implements TapjoyNotifier, TapjoyFullScreenAdNotifier, TapjoySpendPointsNotifier, TapjoyDisplayAdNotifier, TapjoyAwardPointsNotifier, TapjoyEarnedPointsNotifier, TapjoyVideoNotifier {
    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static final TapjoyAdNotifier instance = new TapjoyAdNotifier();

    public static TapjoyAdNotifier getInstance() {
        return instance;
    }

    @Override
    public void videoComplete() {
    }

    @Override
    public void videoError(int statusCode) {
    }

    @Override
    public void videoStart() {
    }

    @Override
    public void earnedTapPoints(final int amount) {
        Log.i("SLOTS", "earnedTapPoints");
        // C.b is queued on the GL thread, as the other native calls in these files are.
        casinoV3.context.runOnGLThread(new Runnable() {
            public void run() {
                C.b(amount);
            }
        });

        // The dialog must be built and shown on the UI thread, and its OK button has no action of
        // its own beyond closing it. With amount 50 the title reads "You've just received free 50
        // coins!".
        casinoV3.context.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(casinoV3.context).setTitle(String.format("You've just received free %d coins!", amount)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
                dialog.show();
            }
        });

    }

    @Override
    public void getAwardPointsResponse(String currencyName, int pointTotal) {
        Log.i("SLOTS", "getAwardPointsResponse");
    }

    @Override
    public void getAwardPointsResponseFailed(String error) {
    }

    @Override
    public void getDisplayAdResponse(View adView) {
    }

    @Override
    public void getDisplayAdResponseFailed(String error) {
    }

    @Override
    public void getSpendPointsResponse(String currencyName, int pointTotal) {
        Log.i("SLOTS", "getSpendPointsResponse");
    }

    @Override
    public void getSpendPointsResponseFailed(String error) {
    }

    @Override
    public void getFullScreenAdResponse() {
        Log.i("SLOTS", "Displaying Full Screen Ad..");
        // Shows the ad as soon as Tapjoy reports that one is ready.
        TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
    }

    @Override
    public void getFullScreenAdResponseFailed(int error) {
        Log.i("SLOTS", "No Full Screen Ad to display: " + error);
    }

    @Override
    public void getUpdatePoints(String currencyName, int pointTotal) {
    }

    @Override
    public void getUpdatePointsFailed(String error) {
    }

}
