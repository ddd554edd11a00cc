// Stand-in for the maker's client API: checks for and applies updates.
package com.sonymobile.cs.ma.client.api.updateapplicationhandler;

import com.sonymobile.cs.generic.progress.ProgressMonitor;

import java.io.IOException;

/**
 * Checks for and applies updates of the client.
 */
public interface ApplicationUpdater {

    /**
     * @return true while an update runs
     */
    boolean isBusy();

    /**
     * @param pBlockingFiles names of files that cannot be updated now
     * @return the status of the updates
     */
    UpdateStatus checkForNewVersion(String... pBlockingFiles);

    /**
     * Downloads the update and launches the updater.
     *
     * @param pApplicationRestarter told of the launch
     * @param pProgressMonitor told of the download
     * @param pUpdateJobMessage the message of the download
     * @return true if the updater was launched
     * @throws IOException if the download fails
     */
    boolean update(ApplicationRestarter pApplicationRestarter, ProgressMonitor pProgressMonitor,
        String pUpdateJobMessage) throws IOException;
}
