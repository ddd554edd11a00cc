// Stand-in for the maker's preferences library: the listener of merge reports.
package com.sonymobile.cs.osgi.preferences;

/**
 * Told where a set value differs from a default that is stored.
 */
public interface PreferenceMergeListener {

    /**
     * Reports a merge.
     *
     * @param pReport what was merged
     */
    void reportMerge(String pReport);
}
