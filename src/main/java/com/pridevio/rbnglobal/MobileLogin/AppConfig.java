package com.pridevio.rbnglobal.MobileLogin;

public class AppConfig {

    public static String getBaseUrl() {
        return System.getProperty("portal.url", "https://portal.example/");
    }

    public static String getAppPackageName() {
        return "com.pridevio.rbnglobal";
    }

    /**
     * Stand-in: no push service is here, so there is no push registration and the id is empty.
     */
    public static String getGcmId() {
        return "";
    }
}
