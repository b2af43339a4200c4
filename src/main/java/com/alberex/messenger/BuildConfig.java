package com.alberex.messenger;

/**
 * Build-time constants for the "direct" release flavor.
 */
public final class BuildConfig {
    public static final String FLAVOR = "direct";
    public static final String STORE = "direct";
    public static final String APPLICATION_ID = "com.alberex.messenger.direct";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.28";
    public static final int VERSION_CODE = 28;
}
