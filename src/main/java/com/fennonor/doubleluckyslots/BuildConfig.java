package com.fennonor.doubleluckyslots;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
