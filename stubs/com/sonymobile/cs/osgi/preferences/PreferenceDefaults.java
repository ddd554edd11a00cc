// Stand-in for the maker's preferences library: stores the defaults of preference keys.
package com.sonymobile.cs.osgi.preferences;

import java.util.List;

/**
 * Stores the defaults of keys in a storage and reports set values that differ from them.
 */
public class PreferenceDefaults {

    private final PreferenceStorage aStorage;
    private final PreferenceMergeListener aListener;

    /**
     * Creates the defaults of a storage.
     *
     * @param pStorage the storage
     * @param pListener told where a set value differs from a default
     */
    public PreferenceDefaults(PreferenceStorage pStorage, PreferenceMergeListener pListener) {
        aStorage = pStorage;
        aListener = pListener;
    }

    /**
     * Stores the defaults of the keys.
     *
     * @param pKeys the keys
     */
    public void addDefaults(List<PreferenceKey<?>> pKeys) {
        for (PreferenceKey<?> vKey : pKeys) {
            aStorage.setDefault(vKey);
            String vSetValue = aStorage.getSetValue(vKey);
            String vDefault = String.valueOf(vKey.getDefaultValue());
            if (vSetValue != null && !vSetValue.equals(vDefault)) {
                aListener.reportMerge(vKey.getName() + " is set to " + vSetValue + ", default " + vDefault);
            }
        }
    }
}
