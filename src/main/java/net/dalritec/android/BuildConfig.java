package net.dalritec.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.dalritec.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.2.10";
    public static final int VERSION_CODE = 12;
    public static final String APP_NAMESPACE = "net.dalritec.android";
    public static final String DEFAULT_GATEWAY_BASE_URL = "https://gateway.example";
    public static final String APP_PACKAGE_NAME = "net.dalritec.android";
    public static final String PUSHLAB_LAN_ADDRESS = "";
    public static final boolean REALTIME_BACKGROUND_NOTIFICATIONS = true;
    public static final String FIREBASE_PROJECT_ID = "";
    public static final String FIREBASE_API_KEY = "";
    public static final String FIREBASE_APP_ID = "";
    public static final String FIREBASE_SENDER_ID = "";
    public static final int TARGET_SDK_CONTRACT = 34;
}
