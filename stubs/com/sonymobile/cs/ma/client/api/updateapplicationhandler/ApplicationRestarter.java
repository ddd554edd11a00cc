// Stand-in for the maker's client API: the client's side of applying an update.
package com.sonymobile.cs.ma.client.api.updateapplicationhandler;

/**
 * Told when the updater is launched and the client must shut down.
 */
public interface ApplicationRestarter {

    /**
     * Called before the updater is launched.
     */
    void aboutToLaunchUpdate();

    /**
     * Called after the updater was launched: the client shuts down so it can be updated.
     */
    void shutdownForRestart();
}
