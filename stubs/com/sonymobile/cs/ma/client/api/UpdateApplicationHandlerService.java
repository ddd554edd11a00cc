// Stand-in for the maker's client API: the update service that the bundle publishes.
package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.ma.client.api.client.ClientInfo;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;

import java.net.URL;
import java.util.Optional;

/**
 * Checks for, downloads and applies updates of the client.
 */
public interface UpdateApplicationHandlerService {

    /**
     * Configures the updates of the client.
     *
     * @param pClientInfo the client
     * @param pFileDownloaderFactory the client's downloads
     */
    void setClientInfo(ClientInfo pClientInfo, FileDownloaderFactory pFileDownloaderFactory);

    /**
     * @return the updater, empty before the client is set
     * @throws IllegalStateException if the updates are not configured
     */
    Optional<ApplicationUpdater> getApplicationUpdater() throws IllegalStateException;

    /**
     * @return the URL of the update manifest, empty before the client is set
     */
    Optional<URL> getApplicationUpdateUrl();

    /**
     * Runs the post-update actions after an update was installed.
     */
    void performUpdate();

    /**
     * @return the interval of the periodic update check
     */
    long getPeriodicUpdateInterval();
}
