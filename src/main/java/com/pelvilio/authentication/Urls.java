/*
 * Holds the server base address in a mutable static field and builds each endpoint URL from it at
 * call time, so changes affect every later URL.
 */
package com.pelvilio.authentication;

import com.pelvilio.authentication.util.On4TodayPreferences;

public class Urls {
    public static String SERVER = "https://portal.example";

    public static String getLoginUrl() {
        return SERVER + "/device/auth/";
    }

    public static String getJsonUrl() {
        return SERVER + "/applications/";
    }

    public static String getLogcatUrl() {
        return SERVER + "/applications/";
    }

    public static String getBundleUrl() {
        return SERVER + "/app-files/";
    }

    public static void setServerAddress(String address) {
        SERVER = address;
    }

    /**
     * Reloads the config file first, then reads SERVER, passing the current value as the second
     * argument.
     */
    public static void refresh() {
        On4TodayPreferences.getInstance().readFromConfigFile();
        SERVER = On4TodayPreferences.getInstance().getAsString(On4TodayPreferences.SERVER, SERVER);
    }
}
