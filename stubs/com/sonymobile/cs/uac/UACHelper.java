// Stand-in for the maker's user access library: the app data folder from a setting, the temp folder.
package com.sonymobile.cs.uac;

import java.io.File;

/**
 * Gives the folders a standard user may write to. The app data folder is the system property
 * "uac.appdata", by default ".swup" in the user's home.
 */
public final class UACHelper {

    private static final UACHelper INSTANCE = new UACHelper();

    private UACHelper() {
    }

    /**
     * @return the helper
     */
    public static UACHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @return the app data folder
     */
    public String getAppDataPath() {
        return System.getProperty("uac.appdata", System.getProperty("user.home") + File.separator + ".swup");
    }

    /**
     * @return the temp folder
     */
    public String getTempPath() {
        return System.getProperty("java.io.tmpdir");
    }
}
