/*
 * Gives the static casinoV3 context and the absolute path of its files directory, ending in a
 * slash.
 */
package com.syderio.util;

import com.syderio.gcp.casinoV3;

public class U {
    public static String APPID;
    public static String SECRETKEY;

    public static casinoV3 getContext() {
        return casinoV3.context;
    }

    public static String getAvatarPath() {
        return getContext().getFilesDir().getAbsolutePath() + "/";
    }
}
