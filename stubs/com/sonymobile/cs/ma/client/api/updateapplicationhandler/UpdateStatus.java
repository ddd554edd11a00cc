// Stand-in for the maker's client API: the result of an update check.
package com.sonymobile.cs.ma.client.api.updateapplicationhandler;

/**
 * The result of an update check.
 */
public enum UpdateStatus {
    /** No update. */
    NO_UPDATE,
    /** An update can be downloaded. */
    UPDATE_AVAILABLE,
    /** An update would replace a file that cannot be updated now. */
    UPDATE_BLOCKED
}
