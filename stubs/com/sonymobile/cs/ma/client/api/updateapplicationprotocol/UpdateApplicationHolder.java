// Stand-in for the maker's client API: the root of an update manifest (Gson model).
package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

/**
 * Holds the update application of a manifest: {"updateApplication": {...}}.
 */
public class UpdateApplicationHolder {

    private UpdateApplication updateApplication;

    /** @return the update application */
    public UpdateApplication getUpdateApplication() {
        return updateApplication;
    }
}
