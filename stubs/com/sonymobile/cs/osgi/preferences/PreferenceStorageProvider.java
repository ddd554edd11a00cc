// Stand-in for the maker's preferences library: hands out the one preference storage.
package com.sonymobile.cs.osgi.preferences;

/**
 * Gives the preference storage.
 */
public final class PreferenceStorageProvider {

    private static final PreferenceStorage STORAGE = new PreferenceStorage();

    private PreferenceStorageProvider() {
    }

    /**
     * @return the preference storage
     */
    public static PreferenceStorage getStorageService() {
        return STORAGE;
    }
}
