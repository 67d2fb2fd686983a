package com.evbevex.fisheye.config;

import com.evbevex.fisheye.AppConfig;

/**
 * Settings derived from config.xml.
 */
public class ConfigUtil {
    /** The time zone of users who set none: the server's. */
    public static String getDefaultTimezone() {
        // Gives a zone ID such as "Europe/London", not an offset.
        return AppConfig.getsConfig().getTimezone().getID();
    }
}
