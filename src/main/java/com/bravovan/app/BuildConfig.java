package com.bravovan.app;

public final class BuildConfig {
    public static final String WIDGET_FP_BASE = "https://api.sample-host.example/fp";
    public static final boolean SCREEN_SHIELD = true;

    public static final String APPLICATION_ID = "com.bravovan.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "1.1.0";
}
