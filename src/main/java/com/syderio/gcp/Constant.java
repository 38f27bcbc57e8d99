/*
 * Defines three public string constants whose values are "3", "4" and "5".
 */
package com.syderio.gcp;

public class Constant {
    public static final String APP_GOOGLE = "3";
    public static final String APP_AMAZON = "4";
    public static final String APP_APPSTORE = "5";
}
