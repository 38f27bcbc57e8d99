/*
 * Runs the Cocos2d-x game activity and links it to in-app billing, Facebook login, an offer wall,
 * Tapjoy and analytics; PAY_TYPE chooses between the IabHelper flow and Amazon PurchasingService.
 * For Google purchases, buyItem and buyRoulette launch a flow on the UI thread, and the finish
 * listener passes the purchase to verify or verifyRoulette. Those methods run a blocking HTTP
 * check on a worker thread, post the server's JSON to the GL thread, then consume the purchase on
 * the UI thread. mConsumeFinishedListener then calls C.unlockRoulette for roulette SKUs. The
 * inventory query runs after setup, on each billing broadcast and from retryRoulettePayment, and
 * sends every owned purchase back through the same verification. The static context and STATIC_REF
 * fields expose the latest created instance to other code.
 */
package com.syderio.gcp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazon.billing.AmazonPayListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syderio.billing.util.Base64;
import com.syderio.billing.util.IabBroadcastReceiver;
import com.syderio.billing.util.IabHelper;
import com.syderio.billing.util.IabHelper.IabAsyncInProgressException;
import com.syderio.billing.util.IabResult;
import com.syderio.billing.util.Inventory;
import com.syderio.billing.util.Purchase;
import com.syderio.util.BingoDataProvider;
import com.syderio.util.C;
import com.syderio.util.CrashHandler;
import com.syderio.util.OpenUDID_manager;
import com.syderio.util.TapjoyAdNotifier;
import com.syderio.util.U;
import com.supersonicads.sdk.SSAAdvertiser;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.tapjoy.TapjoyConnect;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

/**
 * Implements the broadcast listener so receivedBroadcast can re-query inventory, but the receiver
 * is registered only after Google billing setup succeeds.
 */
public class casinoV3 extends Cocos2dxActivity implements IabBroadcastReceiver.IabBroadcastListener {

    public static final String TAG = "GCP";
    /**
     * The same request code is used for both kinds of purchase, so onActivityResult cannot tell
     * them apart; each flow's own listener does.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Both static references are assigned in onCreate and stay null until the first activity
     * instance is created.
     */
    public static casinoV3 context;
    /**
     * Every billing branch compares this mutable static field with the two constants below; any
     * other value makes the buy and retry methods do nothing.
     */
    public static int PAY_TYPE = 1;
    public static final int PAY_TYPE_GOOGLE = 1;
    public static final int PAY_TYPE_AMAZON = 2;
    public static int ALBUM_CODE = 10086;
    public static Context STATIC_REF = null;
    /**
     * Exact string matches against this array decide whether a purchase goes through the roulette
     * verification path and whether a successful consume unlocks the roulette.
     */
    public static final String[] rouletteSkus = new String[]{
        "com.fennonor.doubleluckyslots.roulette.000001",
        "com.fennonor.doubleluckyslots.roulette.000002",
        "com.fennonor.doubleluckyslots.roulette.000003",
        "com.fennonor.doubleluckyslots.roulette.000004",
        "com.fennonor.doubleluckyslots.roulette.000005",
        "com.fennonor.doubleluckyslots.roulette.000006",
    };
    /**
     * Created in onStart only on the Amazon path; retryRoulettePayment dereferences it on that
     * path.
     */
    AmazonPayListener amazonPayListener;
    /**
     * Stays null until showSSA runs; onResume and onPause forward lifecycle calls only when it is
     * set.
     */
    SSAPublisher mSSAPublisher = null;
    /**
     * initFacebook creates this lazily, and onActivityResult forwards to it only when it is
     * non-null.
     */
    private CallbackManager callbackManager;

    static {
        // Loads the native "game" library when the class is initialized, before any instance
        // exists.
        System.loadLibrary("game");
    }

    public static Context getContext() {
        return STATIC_REF;
    }

    /**
     * Routes each owned purchase to exactly one verification path. For example, owned SKUs
     * "...roulette.000003" and "coins" send the first to verifyRoulette and the second to verify.
     * A failed query is only logged.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.i(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                Log.i(TAG, "Query inventory failure." + result.getMessage());
                return;
            }
            Log.i(TAG, "Query inventory was successful.");

            List<String> skus = inventory.getAllOwnedSkus();
            Log.d(TAG, "" + skus.size());
            for (String sku : skus) {
                Log.d(TAG, sku);
                // A SKU with no purchase record returns null here and is skipped.
                Purchase p = inventory.getPurchase(sku);
                if (p != null && verifyDeveloperPayload(p)) {
                    Log.i(TAG, p.getOriginalJson());
                    // The flag makes sure a purchase that matched the roulette list is not also
                    // sent to verify.
                    boolean isRoulette = false;
                    for (int i = 0; i < rouletteSkus.length; i++) {
                        String rouletteSku = rouletteSkus[i];
                        if (sku.equals(rouletteSku)) {
                            Log.d(TAG, "It is a roulette sku");
                            isRoulette = true;
                            verifyRoulette(p);
                            break;
                        }
                    }
                    if (!isRoulette) {
                        verify(p);
                    }
                }

            }

            Log.i(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    /**
     * Listener for ordinary items: a failed flow reports C.androidPurchaseFailed, and a completed
     * one goes to verify, which consumes only after the server answers "ok".
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.i(TAG, "Purchase result: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                Log.i(TAG, "failed callback");
                C.androidPurchaseFailed();
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }


            verify(purchase);

        }
    };
    /**
     * Same as mPurchaseFinishedListener, except that a completed purchase goes to verifyRoulette
     * and so uses the roulette URL and callback.
     */
    IabHelper.OnIabPurchaseFinishedListener mRoulettePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.i(TAG, "Purchase result: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                Log.i(TAG, "failed callback");
                C.androidPurchaseFailed();
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }


            verifyRoulette(purchase);

        }
    };
    /**
     * Shared by both verify paths, so it runs only after the server check passed and the GL
     * callback was posted; the payment credit has already been sent by then, and only roulette
     * SKUs get an extra unlock here.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);


            // A failed consume leaves the purchase owned, so the next inventory query sends it
            // through verification again.
            if (result.isSuccess()) {
                String sku = purchase.getSku();


                for (int i = 0; i < rouletteSkus.length; i++) {
                    String rouletteSku = rouletteSkus[i];
                    if (sku.equals(rouletteSku)) {
                        C.unlockRoulette();
                        break;
                    }
                }

                Log.d(TAG, "Consumption successful. Provisioning.");

            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Null when Amazon billing is selected and again after onDestroy.
     */
    IabHelper mHelper;
    private String currentUser;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static references are assigned before anything else so that code reached through
        // getContext during the rest of onCreate sees this instance.
        context = this;
        STATIC_REF = this;

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        // The ID sync runs only once per process; later activity creations skip it.
        if (!OpenUDID_manager.isInitialized()) {
            OpenUDID_manager.sync(context);
        }
        BingoDataProvider.init(this);

        if (PAY_TYPE == PAY_TYPE_GOOGLE) {
            // The helper takes its key from C.k(); setup is asynchronous and reports back through
            // the listener below.
            mHelper = new IabHelper(this, C.k());
            mHelper.enableDebugLogging(true);

            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    // On a failed setup the method returns without registering the receiver or
                    // querying inventory, so purchases still owned are not processed until a later
                    // query.
                    if (!result.isSuccess()) {

                        return;
                    }

                    // onDestroy can null the helper before asynchronous setup finishes, and this
                    // check stops the setup callback from using it.
                    if (mHelper == null) return;

                    // The receiver is registered only here, after setup succeeds, and onDestroy
                    // unregisters it only if it was created.
                    mBroadcastReceiver = new IabBroadcastReceiver(casinoV3.this);
                    IntentFilter broadcastFilter = new IntentFilter(IabBroadcastReceiver.ACTION);
                    registerReceiver(mBroadcastReceiver, broadcastFilter);

                    Log.d(TAG, "Setup successful. Querying inventory.");
                    try {
                        // If another asynchronous billing operation is running, this query is
                        // skipped and only logged, and nothing retries it.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabAsyncInProgressException e) {
                        Log.e(TAG, "Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }


        // Reads the Tapjoy ID and key from manifest meta-data into static fields of U before
        // connecting; a missing package is only logged.
        try {
            ApplicationInfo info = getPackageManager()
                .getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);


            U.APPID = info.metaData.getString("TJ_APPID");
            U.SECRETKEY = info.metaData.getString("TJ_SECRETKEY");
            TapjoyConnect.requestTapjoyConnect(this, U.APPID, U.SECRETKEY);
            TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(TapjoyAdNotifier.getInstance());


        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }


        // Keeps the screen on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reports app start to the SSA advertiser on the UI thread, so callers on other threads can
     * use it.
     */
    public void initSSA() {
        this.runOnUiThread(new Runnable() {

            public void run() {
                SSAAdvertiser mSSAAdvertiser = SSAFactory.getAdvertiserInstance();
                mSSAAdvertiser.reportAppStarted(casinoV3.this);
            }
        });

    }

    /**
     * Creates the publisher on the UI thread and keeps it in mSSAPublisher so the resume and pause
     * hooks reach it; every offer-wall callback is empty, and the credit callback returns false.
     */
    public void showSSA() {

        this.runOnUiThread(new Runnable() {

            public void run() {

                mSSAPublisher = SSAFactory.getPublisherInstance(casinoV3.this);
                // The user ID for the offer wall comes from C.uid().
                mSSAPublisher.showOfferWall("YOUR_SSA_APP_KEY", C.uid(), null, new OnOfferWallListener() {
                    @Override
                    public void onOWShowSuccess() {
                    }

                    @Override
                    public void onOWShowFail(String error) {

                    }

                    @Override
                    public void onOWGeneric(String arg0, String arg1) {


                    }

                    @Override
                    public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
                        return false;
                    }

                    @Override
                    public void onGetOWCreditsFailed(String error) {

                    }

                });
            }
        });


    }

    public void rate() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse("market://details?id=" + this.getPackageName()));
        it = Intent.createChooser(it, null);
        startActivity(it);
    }

    /**
     * Billing gets the first chance at each result; results it does not handle, or all results
     * when there is no helper, go to the Facebook callbackManager and then to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * On Google, the flow is launched on the UI thread with uid as the developer payload; any
     * Throwable is swallowed, so a failed launch produces no callback. On Amazon, the result goes
     * to the listener registered in onStart.
     */
    public void buyRoulette(final String sku, final String uid) {

        Log.d(TAG, sku);

        Log.d(TAG, "buyRoulette");
        if (PAY_TYPE == PAY_TYPE_GOOGLE) {

            this.runOnUiThread(new Runnable() {

                public void run() {

                    try {
                        mHelper.launchPurchaseFlow(casinoV3.this, sku, RC_REQUEST,
                            mRoulettePurchaseFinishedListener, uid);
                    } catch (Throwable t) {

                    }
                }
            });
        } else if (PAY_TYPE == PAY_TYPE_AMAZON) {
            RequestId requestId = PurchasingService.purchase(sku);
            Log.d(TAG, "requestId (" + requestId + ")");
        }
    }

    /**
     * Same as buyRoulette except on Google, where the result goes to mPurchaseFinishedListener
     * rather than the roulette listener.
     */
    public void buyItem(final String sku, final String uid) {
        Log.d(TAG, sku);

        if (PAY_TYPE == PAY_TYPE_GOOGLE) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        mHelper.launchPurchaseFlow(casinoV3.this, sku, RC_REQUEST,
                            mPurchaseFinishedListener, uid);
                    } catch (Throwable t) {

                    }

                }
            });
        } else if (PAY_TYPE == PAY_TYPE_AMAZON) {
            RequestId requestId = PurchasingService.purchase(sku);
            Log.d(TAG, "requestId (" + requestId + ")");
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Runs verification on a new thread because verifyRoulette2 blocks on HTTP; consumption is
     * posted to the UI thread only when verification returns true, and otherwise the purchase
     * stays unconsumed.
     */
    public void verifyRoulette(final Purchase purchase) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Thread run");
                if (verifyRoulette2(purchase)) {
                    Log.d(TAG, "verifyRoulette2 sucess");
                    casinoV3.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "consumeAsync start");
                            try {
                                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            } catch (IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Same thread hand-off as verifyRoulette, but it uses verify2; a consume rejected because
     * another operation is in progress is only logged.
     */
    public void verify(final Purchase purchase) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (verify2(purchase)) {
                    casinoV3.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            } catch (IabAsyncInProgressException e) {
                                Log.e(TAG, "Failed to consume payment");
                            }
                        }
                    });
                }

            }
        }).start();

    }

    /**
     * A purchase with a blank signature returns false without any callback. Every other failure (a
     * non-200 status, a "status" other than "ok", a missing "status" key that makes getString
     * throw, or a network error) calls C.androidPurchaseVerifyFailed.
     */
    public boolean verifyRoulette2(Purchase purchase) {
        final String receipt_signature = purchase.getSignature();

        if (receipt_signature == null || receipt_signature.trim().length() == 0)
            return false;

        // The original purchase JSON is Base64-encoded with the platform default charset (UTF-8 on
        // Android) and, with the signature, goes into the URL built by C.getGoogleRouletteUrl.
        String encode_receipt_data = Base64.encode(purchase.getOriginalJson().getBytes());

        String url = C.getGoogleRouletteUrl(encode_receipt_data, receipt_signature);
        Log.d(TAG, url);
        HttpGet request = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity());
                final JSONObject obj = new JSONObject(strResult);
                String s = obj.getString("status");
                if (s.equals("ok")) {
                    // The SKU is added to the server's reply, so {"status":"ok"} for
                    // roulette.000002 becomes {"status":"ok","sku":"...roulette.000002"}.
                    obj.put("sku", purchase.getSku());
                    Log.d(TAG, "Purchase stat " + purchase.getPurchaseState());
                    // The callback is only posted to the GL thread and true is returned at once,
                    // so consumption can start before C.androidRouletteVerifySuccess has run.
                    this.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, obj.toString());
                            C.androidRouletteVerifySuccess(obj.toString());
                        }
                    });
                    return true;
                } else {
                    C.androidPurchaseVerifyFailed();
                    return false;
                }
            } else {
                C.androidPurchaseVerifyFailed();
                return false;
            }
        } catch (Exception e) {
            C.androidPurchaseVerifyFailed();
            e.printStackTrace();
            return false;
        } finally {
            // The connection manager is shut down on every path, including the early returns and
            // the exception branch.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Same request and check as verifyRoulette2, but it uses C.getGooglePayUrl and
     * C.androidPaymentSuccess, and it returns false on every failure without calling any failure
     * callback.
     */
    public boolean verify2(Purchase purchase) {

        final String receipt_signature = purchase.getSignature();

        if (receipt_signature == null || receipt_signature.trim().length() == 0)
            return false;

        String encode_receipt_data = Base64.encode(purchase.getOriginalJson().getBytes());

        String url = C.getGooglePayUrl(encode_receipt_data, receipt_signature);
        Log.d(TAG, url);
        HttpGet request = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();

        try {
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return false;
            }
            String strResult = EntityUtils.toString(response.getEntity());
            final JSONObject obj = new JSONObject(strResult);
            String s = obj.getString("status");
            if (!s.equals("ok")) {
                return false;
            }

            obj.put("sku", purchase.getSku());

            Log.d(TAG, "Purchase stat " + purchase.getPurchaseState());
            this.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, obj.toString());
                    C.androidPaymentSuccess(obj.toString());
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Runs on the UI thread and starts the SDK first; a current, unexpired token is passed
     * straight to C.fbloginsuccess on the GL thread, and otherwise the login UI opens and its
     * result returns through onActivityResult.
     */
    public void loginFacebook() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initFacebook();
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                if (isLoggedIn) {
                    casinoV3.this.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            C.fbloginsuccess(accessToken.getToken());
                        }
                    });
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(casinoV3.this, Arrays.asList("public_profile"));
                }
            }
        });

    }

    /**
     * Runs its body only while callbackManager is null, so the SDK starts and the login callback
     * is registered once, however often login or logout call it.
     */
    public void initFacebook() {
        if (callbackManager == null) {
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(getApplication());
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance()
                .registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(final LoginResult loginResult) {
                            // The toast is shown on the thread the SDK calls back on, and the
                            // token is then handed to C on the GL thread.
                            Toast.makeText(casinoV3.this, "Login Facebook success", Toast.LENGTH_LONG).show();

                            casinoV3.this.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    C.fbloginsuccess(loginResult.getAccessToken().getToken());
                                }
                            });

                        }

                        // Both cancel and error report the same C.fbloginfailed, so the game
                        // cannot tell them apart.
                        @Override
                        public void onCancel() {
                            casinoV3.this.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    C.fbloginfailed();
                                }
                            });
                        }

                        @Override
                        public void onError(FacebookException exception) {

                            casinoV3.this.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    C.fbloginfailed();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Starts the SDK before logging out so LoginManager works even if login was never called; no C
     * callback follows the logout.
     */
    public void logoutFacebook() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initFacebook();
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * Creates and registers a new Amazon listener on every start, and only when Amazon billing is
     * selected.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (PAY_TYPE == PAY_TYPE_AMAZON) {
                amazonPayListener = new AmazonPayListener(this);
                PurchasingService.registerListener(this.getApplicationContext(), amazonPayListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * On Amazon, each resume asks for user data and for purchase updates; passing false asks only
     * for updates since the last request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            MobclickAgent.onResume(this);

            if (PAY_TYPE == PAY_TYPE_AMAZON) {
                Log.d(TAG, "onResume: call getUserData");
                PurchasingService.getUserData();
                Log.d(TAG, "onResume: getPurchaseUpdates");
                PurchasingService.getPurchaseUpdates(false);
            }
            if (mSSAPublisher != null) {
                mSSAPublisher.onResume(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();


        try {
            MobclickAgent.onPause(this);
            if (mSSAPublisher != null) {
                mSSAPublisher.onPause(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the receiver, disposes the helper and then nulls it, so the pending setup
     * callback and other null checks see that the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null) unregisterReceiver(mBroadcastReceiver);
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The EGL config asks for RGB565 color, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * Re-runs the full inventory query when purchases change outside the app; if an operation is
     * already in progress, the event is logged and dropped.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    private void complain(String string) {
        Log.e(TAG, string);
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * A null bitmap returns at once. Otherwise the bitmap is scaled and center-cropped to a
     * 200x200 thumbnail, compressed to JPEG at quality 80 and written to a fixed file under
     * U.getAvatarPath(). Only a successful write calls C.uploadAvatar(1, path).
     */
    public void saveBitmap(Bitmap avatar) {
        if (avatar != null)
            Log.d(TAG, "NOT NULL");
        else {
            Log.d(TAG, "IS NULL");
            return;
        }

        boolean success = false;

        Bitmap bitmap = ThumbnailUtils.extractThumbnail(avatar, 200, 200);
        // The caller's bitmap is recycled here and must not be drawn or reused after this call.
        avatar.recycle();

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bao);
        bitmap.recycle();

        // The fixed file name means each call overwrites the previous upload image.
        String filepath = U.getAvatarPath() + "IMAGE_upload.jpg";
        File file = new File(filepath);
        FileOutputStream fout = null;

        try {
            if (!file.exists())
                file.createNewFile();
            fout = new FileOutputStream(file);
            fout.write(bao.toByteArray());
            success = true;
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ioe) {
                }
            }
        }
        if (success) {
            Log.d(TAG, "SUCCESS");
            C.uploadAvatar(1, filepath);
        }
    }

    /**
     * On Google, this re-runs the whole inventory query, so every owned, unconsumed purchase is
     * verified again, not only roulette ones. On Amazon, it delegates to amazonPayListener.
     */
    public void retryRoulettePayment() {
        if (PAY_TYPE == PAY_TYPE_GOOGLE) {
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabAsyncInProgressException e) {
                complain("failed to purchase");
            }
        } else if (PAY_TYPE == PAY_TYPE_AMAZON) {
            Log.d(TAG, "retryRoulettePayment");
            amazonPayListener.retryRoulettePayment();
        }

    }

}
