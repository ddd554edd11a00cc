// Stand-in for the maker's preferences library: defaults in memory, set values from system properties.
package com.sonymobile.cs.osgi.preferences;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the stored defaults. A system property named "qualifier/key" sets a value over its default.
 */
public class PreferenceStorage {

    private final Map<String, Object> aDefaults = new ConcurrentHashMap<>();

    /**
     * Stores the default of a key.
     *
     * @param pKey the key
     */
    public void setDefault(PreferenceKey<?> pKey) {
        aDefaults.put(pKey.getName(), pKey.getDefaultValue());
    }

    /**
     * @param pKey the key
     * @return the value set for the key, or null when none is set
     */
    public String getSetValue(PreferenceKey<?> pKey) {
        return System.getProperty(pKey.getName());
    }

    private String getValue(PreferenceKey<?> pKey) {
        String vSetValue = getSetValue(pKey);
        return vSetValue != null ? vSetValue : Objects.toString(aDefaults.get(pKey.getName()), null);
    }

    /**
     * @param pKey the key
     * @return the value of the key, or null when it has none
     */
    public String getStringValue(PreferenceKey<String> pKey) {
        return getValue(pKey);
    }

    /**
     * @param pKey the key
     * @return the value of the key
     */
    public boolean getBooleanValue(PreferenceKey<Boolean> pKey) {
        return Boolean.parseBoolean(getValue(pKey));
    }

    /**
     * @param pKey the key
     * @return the value of the key
     */
    public long getLongValue(PreferenceKey<Long> pKey) {
        return Long.parseLong(getValue(pKey));
    }

    /**
     * @param pKey the key
     * @return the value of the key
     */
    public int getIntegerValue(PreferenceKey<Integer> pKey) {
        return Integer.parseInt(getValue(pKey));
    }
}
