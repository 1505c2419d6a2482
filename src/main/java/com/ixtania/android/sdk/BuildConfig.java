package com.ixtania.android.sdk;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String CU_SDK_VERIFY = "api/public/app/verifySDKToken.php";
    public static final String CU_SUBDOMAIN = "www";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.ixtania.android.sdk";
    public static final Boolean CU_DEBUG = false;
}
