/*
 * Holds one compile-time debug flag, set to false, for this package.
 */
package com.syderio.gcp;

public class Config {
    public static final boolean DEBUG = false;
}
