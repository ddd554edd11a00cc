// Stand-in for the maker's preferences library: a typed preference key with its default.
package com.sonymobile.cs.osgi.preferences;

/**
 * A preference key, named by its qualifier and key, with a default value.
 *
 * @param <T> the type of the value
 */
public class PreferenceKey<T> {

    /**
     * Where a preference is stored.
     */
    public enum ScopeType {
        /** The defaults scope. */
        DEFAULT
    }

    private final String aName;
    private final T aDefaultValue;

    /**
     * Creates a key.
     *
     * @param pQualifier the qualifier the key belongs to
     * @param pKey the key within the qualifier
     * @param pDefaultValue the default value
     * @param pScopeType the scope of the value
     */
    public PreferenceKey(String pQualifier, String pKey, T pDefaultValue, ScopeType pScopeType) {
        aName = pQualifier + "/" + pKey;
        aDefaultValue = pDefaultValue;
    }

    /**
     * @return the name "qualifier/key"
     */
    public String getName() {
        return aName;
    }

    /**
     * @return the default value
     */
    public T getDefaultValue() {
        return aDefaultValue;
    }
}
