package com.belvatia.remote;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "com.belvatia.remote";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    public static final String DEFAULT_SERVER_URL = "http://192.168.0.44:8003";
    public static final String DEFAULT_WORKSPACE = "C:\\Users\\Administrateur\\Desktop\\m6";

}
