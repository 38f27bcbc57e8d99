/*
 * Keeps a small JSON record of purchase counts and a version number, and forwards completed
 * purchases to native code. The record is mirrored in private shared preferences and in a file on
 * external storage. init must run first: it stores the Context that every preference, connectivity
 * and storage call uses, then loadData picks the stored copy with the higher version and saves it
 * back. Each later change goes through saveData, which bumps the version and rewrites both copies,
 * so the newer copy wins at the next load. Rating-prompt flags live in the same preference file
 * but outside the JSON record.
 */
package com.syderio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BingoDataProvider {

	public final static String SHARED_KEY = "casino";

	/**
	 * Resolved once when the class loads, from the external storage root; the data file
	 * userData.gg sits directly in this folder.
	 */
	public static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/com.syderio/gcp2/";

	/**
	 * Set by init; the methods that read preferences or system services throw a
	 * NullPointerException until it is set.
	 */
	protected static Context CONTEXT;

	/**
	 * In-memory record shared by all methods: a ver number plus a pay object mapping item id
	 * strings to purchase counts. It starts empty and is replaced by loadData or firstInitData.
	 */
	private static JSONObject Data = new JSONObject();

	/**
	 * Maps store product id strings to the integer item ids passed to native code; finishBuy looks
	 * it up forward and buyProduct searches it backward.
	 */
	public static Map<String, Integer> productMap = new HashMap<String, Integer>();

	/**
	 * init app info
	 */
	public static void init(Context context) {
		CONTEXT = context;
		// A stored copy that fails to parse sends a JSONException out of loadData, and it is only
		// printed here. Data stays as it was and nothing is saved.
		try {
			loadData();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (networkIsOk()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				}
			}).start();
		}
	}

	public static boolean networkIsOk() {
		ConnectivityManager nw = (ConnectivityManager) CONTEXT
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netinfo = nw.getActiveNetworkInfo();
		return netinfo != null && netinfo.isAvailable()
				&& netinfo.isConnected();
	}

	public synchronized static void finishBuy(final String productId)
			throws JSONException {
		// Unknown product ids are ignored: nothing is credited and no stat is recorded.
		if (productMap.containsKey(productId)) {
			// The credit runs later on the GL thread, while the stat below is recorded right away
			// on the calling thread.
			U.getContext().runOnGLThread(new Runnable() {
				public void run() {
					nativePaySuccess(productMap.get(productId));
				}
			});
			// The stat key is the mapped integer as text, so a product mapped to 3 is counted
			// under "3".
			addPayStat(String.valueOf(productMap.get(productId)));
		}
	}

	public static void addPayStat(String itemId) throws JSONException {

		JSONObject payInfo;

		try {
			int preCount = 0;
			if (!Data.has("pay")) {
				payInfo = new JSONObject();
				Data.put("pay", payInfo);
			} else {
				payInfo = Data.getJSONObject("pay");
			}

			if (payInfo.has(itemId)) {
				preCount = payInfo.getInt(itemId);
			}
			// Example: with pay {"3":2}, buying item 3 stores 3; a first purchase of an item
			// stores 1.
			payInfo.put(itemId, preCount + 1);
			System.out.println(Data.toString());
		} catch (JSONException e) {
			Log.e("CASINO", e.getMessage(), e);
		}
		// Outside the try, so the record is saved and its version bumped even if updating the
		// count failed.
		saveData();

	}

	// get current pay num
	public static int getPayCount() {
		int count = 0;
		if (!Data.has("pay")) {
			return 0;
		} else {
			try {
				JSONObject jobj = Data.getJSONObject("pay");
				// Sums every item's count, so pay {"3":2,"7":1} gives 3; any entry that is not an
				// integer makes the whole result 0.
				for (Iterator<String> it = jobj.keys(); it.hasNext();) {
					String key = it.next();
					count += jobj.getInt(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				count = 0;
			}
		}
		return count;
	}

	public static String getPayStat() {
		// Stays null when no purchase has been recorded yet.
		String s = null;
		if (Data.has("pay")) {
			try {
				s = Data.getJSONObject("pay").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	public static void loadData() throws JSONException {
		String prefsData = CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getString(
				"data", null);
		String fileData = loadDataFromFile();
		// Null when neither copy exists or decodes, which starts a fresh record.
		JSONObject obj = toJson(prefsData, fileData);
		if (obj == null) {
			firstInitData();
		} else {
			Data = obj;
		}
		// Saving right after loading bumps the version and writes the chosen record to both
		// stores, so a stale or missing copy is replaced.
		saveData();
	}

	public static void firstInitData() {
		// A fresh record starts at version 1; the save in loadData then stores it as 2.
		Data = new JSONObject();
		try {
			Data.put("ver", 1);
		} catch (JSONException e) {
			// ignore
		}
	}

	// picks whichever stored copy has the higher version
	private static JSONObject toJson(String prefsData, String fileData) throws JSONException {
		// Because getVer gives 1 when ver is missing, any decodable preferences copy is taken
		// first. The strict comparison keeps the preferences copy on a tie: prefs 5 and file 5
		// keep prefs, while prefs 5 and file 7 pick the file.
		int maxVer = 0;
		JSONObject found = null;
		if (prefsData != null) {
			String str = Utils.decode(prefsData);
			if (str != null) {

				// Malformed text throws a JSONException that leaves this method and loadData.
				JSONObject obj = (JSONObject) new JSONTokener(str).nextValue();

				int ver = getVer(obj);

				if (ver > maxVer) {
					found = obj;
					maxVer = ver;
				}
			}
		}

		if (fileData != null) {
			String str = Utils.decode(fileData);
			if (str != null) {

				JSONObject obj = (JSONObject) new JSONTokener(str).nextValue();
				int ver = getVer(obj);
				if (ver > maxVer) {

					found = obj;
				}
			}
		}
		return found;
	}

	private static int getVer(JSONObject obj) {
		if (obj.has("ver")) {
			try {
				return obj.getInt("ver");
			} catch (JSONException e) {
				// ignore
			}
		}
		// A missing or non-integer ver counts as version 1.
		return 1;
	}

	public static synchronized void saveData() throws JSONException {
		// Example: a record without ver is set to 1 and then saved as 2; each later save adds one.
		if (!Data.has("ver")) {
			Data.put("ver", 1);
		}

		Data.put("ver", Data.getInt("ver") + 1);
		String data = Utils.encode(Data.toString());
		// commit writes the preferences synchronously before the file copy is attempted; both
		// receive the same encoded string.
		CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit()
				.putString("data", data).commit();
		saveDataToFile(data);
	}

	public static String loadDataFromFile() {
		try {
			File file = new File(ROOT_PATH + "userData.gg");
			if (file.exists()) {
				FileInputStream inStream = new FileInputStream(file);
				// available() is taken as the whole file size and read in a single call. Any
				// Throwable returns null, as if no file existed.
				int count = inStream.available();
				byte[] data = new byte[count];
				inStream.read(data);
				inStream.close();
				return new String(data);
			}
		} catch (Throwable e) {
		}
		return null;
	}

	public static void saveDataToFile(String data) {
		try {
			File file = new File(ROOT_PATH + "userData.gg");
			File parent = file.getParentFile();
			// If the folder can't be created the save is skipped silently, and write errors are
			// swallowed too, so only the preferences copy may then be current.
			if (!parent.exists()) {
				boolean created = parent.mkdirs();
				if (!created) {
					return;
				}
			}
			OutputStream outStream = new FileOutputStream(file);
			outStream.write(data.getBytes());
			outStream.flush();
			outStream.close();
		} catch (Throwable e) {
		}
	}

	public static void buyProduct(final int itemId) {

		String id = null;
		// Reverse lookup over productMap; with no match, id stays null and is passed on as is.
		for (String key : productMap.keySet()) {
			if (productMap.get(key) == itemId) {
				id = key;
				break;
			}
		}
		U.getContext().buyItem(id, C.uid());
	}

	/**
	 * 是否提示过评分
	 * 
	 * @return
	 */
	public static boolean isPopedComment() {
		return CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getBoolean(
				"pop_comment", false);
	}

	/**
	 * 设置已经提示过评分
	 */
	public static void setPopedComment() {
		CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit()
				.putBoolean("pop_comment", true).commit();
	}

	/**
	 * 获取请求评分窗口的次数
	 * 
	 * @return
	 */
	public static int getRequsetComment() {
		return CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getInt(
				"count_comment", 0);
	}

	/**
	 * 设置当前请求评分窗口的次数
	 */
	public static void setRequestComment(int count) {
		CONTEXT.getSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit()
				.putInt("count_comment", count).commit();
	}

	/**
	 * Counts a rating request unless the rating prompt was already shown
	 */
	public static void showRateDlg(int product) {
		if (!isPopedComment()) {
			int count = getRequsetComment();

			setRequestComment(count + 1);
		}
	}

	private static void nativePaySuccess(int id) {

		// Reached only on the GL thread, through finishBuy.
		C.a(id);
	}
}
