package com.ixtania.android.med.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixtania.android.med.ch.ksa";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "ch_KSA";
    public static final int VERSION_CODE = 137;
    public static final String VERSION_NAME = "3.0.9";
    public static final Boolean CU_DEBUG = false;
    public static final String OVERRIDE_SUBDOMAIN = "test";
    public static final String PRODUKTINSTANZ_KEY = "YOUR_PRODUKTINSTANZ_KEY";
    public static final String PRODUKTINSTANZ_SUBDOMAIN = "ksa-ch";
}
