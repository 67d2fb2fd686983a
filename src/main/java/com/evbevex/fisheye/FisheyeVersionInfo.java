/*
 * Exposes fixed release and build constants, a build stamp read once from a classpath resource at
 * class initialization, and license details fetched from the shared AppConfig on each call.
 */
package com.evbevex.fisheye;

import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Version and build information.
 * It's effectively just a property bag.
 * 
 */
public class FisheyeVersionInfo {

    //CHECKSTYLE:OFF

    public static final String RELEASE_NUM = "4.5.3";
    public static final String BUILD_DATE = "2018-03-21";
    public static final String BUILD_NUMBER = "20180321104931";

    public static final String BUILD_STAMP_FILE = "buildstamp.txt";

    public static final String BUILD_STAMP = readBuildStamp();

    public FisheyeVersionInfo() {
    }

    public String getReleaseNum() {
        return RELEASE_NUM;
    }

    public String getBuildDate() {
        return BUILD_DATE;
    }

    public String getBuildNumber() {
        return BUILD_NUMBER;
    }

    public LicenseInfo getLicense() {
        return AppConfig.getsConfig().getLicense();
    }

    /**
     * Reaches the license through the nested config object rather than through the getLicense path
     * used above.
     */
    public String getSid() {
        return AppConfig.getsConfig().getConfig().getLicense().getSID();
    }

    /**
     * Returns null when buildstamp.txt is not on the classpath or reading fails, so BUILD_STAMP
     * may be null. Otherwise it returns the whole resource, decoded with the platform default
     * charset and trimmed of surrounding whitespace.
     */
    private static String readBuildStamp() {
        try {            
            InputStream is = FisheyeVersionInfo.class.getClassLoader().getResourceAsStream(BUILD_STAMP_FILE);
            if (is == null) {
                return null;
            }
            Reader in = new InputStreamReader(is);
            if (in == null) {
                return null;
            }
            return IOHelper.copyReaderToString(in).trim();            
            
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
