package com.welviren.player;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.welviren.player";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "1.0.14";
    public static final String API_BASE_URL = System.getProperty("player.apiBaseUrl", "http://192.168.1.37:4000/api");
    public static final String WS_URL = System.getProperty("player.wsUrl", "http://192.168.1.37:4000");
}
