/*
 * Declares the Java entry points into native code: apart from a1, which returns null, every method
 * is native and its body is bound from a native library through JNI. Within these files,
 * BingoDataProvider calls a and uid, and TapjoyAdNotifier calls b.
 */
package com.syderio.util;

public class C {

	static byte[] a1() {
		return null;
	}

	/**
	 * Called only on the GL thread in the code here.
	 */
	static native void a(int id);

	public static native String activeRate();

	public static native void androidPaymentSuccess(String data);

	public static native void androidPurchaseFailed();

	public static native void androidPurchaseVerifyFailed();

	public static native void androidRouletteVerifySuccess(String data);

	static native void b(int points);

	public static native void backSceneNoExit();

	static native String c();

	public static native String clickRate();

	public static native void fbloginfailed();

	public static native void fbloginsuccess(String token);

	public static native String getAmazonPayUrl(String cid, String packageName);

	public static native String getAmazonRouletteUrl(String cid, String packageName);

	public static native String getGooglePayUrl(String cid, String packageName);

	public static native String getGoogleRouletteUrl(String cid, String packageName);

	public static native String k();

	public static native String uid();

	public static native void unlockRoulette();

	public static native void uploadAvatar(int localid, String uid);

	public static native int version();

}
