/*
 * Runs the download-and-apply cycle behind a lock supplied by the caller, and answers version
 * checks through an UpdateChecker built from the configured manifest URL and temp path. update
 * checks the download preference, builds an UpdateDownloader over the configured paths and the
 * security service's public key, and pre-downloads the manifest. It then fetches updates and, if
 * applying is enabled, launches the external updater and shuts down. isBusy reports whether any
 * thread holds the lock, including holders outside this class that share it.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.ma.client.api.SecurityService;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationRestarter;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.UpdateStatus;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;
import com.sonymobile.cs.osgi.util.OSGiServiceLookUpUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.FrameworkUtil;

import swup.ma.client.updateapplicationhandler.launch.UpdateLaunchConfig;
import swup.ma.client.updateapplicationhandler.launch.UpdateLaunchControl;

class ApplicationUpdaterImpl implements ApplicationUpdater {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    private final UpdateConfig aUpdateConfig;
    private final UpdateChecker aUpdateChecker;
    /**
     * Supplied by the caller and possibly shared. update only proceeds when tryLock succeeds on
     * it.
     */
    private ReentrantLock aLock;
    /**
     * Looked up on the first update and reused after that.
     */
    private SecurityService aSecurityService;

    ApplicationUpdaterImpl(UpdateConfig pUpdateConfig, ReentrantLock pLock) {
        aUpdateConfig = pUpdateConfig;
        aUpdateChecker =
            new UpdateChecker(aUpdateConfig.getUpdateApplicationManifestURL(), aUpdateConfig.getTempPath());
        aLock = pLock;
    }

    @Override
    public boolean isBusy() {
        return aLock.isLocked();
    }

    @Override
    public synchronized UpdateStatus checkForNewVersion(String... pBlockingFiles) {
        return aUpdateChecker.checkForApplicationUpdates(aUpdateConfig, pBlockingFiles);
    }

    @Override
    public boolean update(ApplicationRestarter pApplicationRestarter, ProgressMonitor pProgressMonitor,
        String pUpdateJobMessage) throws IOException {
        boolean vUpdateApplied = false;
        UACommunicationConfiguration vUACommunicationConfiguration =
            new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService());
        SecurityService vSecurityService = getSecurityService();
        // tryLock returns at once instead of waiting, so a second caller gets false rather than
        // queuing behind a running update.
        if (aLock.tryLock()) {
            try {
                if (!vUACommunicationConfiguration.isDownloadEnabled()) {
                    aLogger.debug("Skipping download of updates since it is disabled.");
                    // Returning inside the try still runs the finally block, so the lock is
                    // released.
                    return false;
                }
                UpdateDownloader vUpdateDownloader = new UpdateDownloader(aUpdateConfig.getFileDownloaderFactory(),
                    aUpdateConfig.getUpdateApplicationManifestURL(),
                    new File(aUpdateConfig.getInstalledUpdateApplicationManifestPath()),
                    new File(aUpdateConfig.getTmpInstalledUpdateApplicationManifestPath()),
                    new File(aUpdateConfig.getDownloadPath()), new File(aUpdateConfig.getStandardUserAccessPath()),
                    new File(aUpdateConfig.getApplicationRootPath()), aUpdateConfig.getUpdateApplicationBaseURL(),
                    pProgressMonitor, vSecurityService.getPublicKeyPath());
                // If preDownloadManifest reports false, the method returns false without fetching
                // any updates.
                if (vUpdateDownloader.preDownloadManifest()) {
                    vUpdateApplied = performUpdate(vUpdateDownloader, pApplicationRestarter,
                        vUACommunicationConfiguration.isApplyEnabled(), pUpdateJobMessage);
                }
            } finally {
                // Unlocking in finally stops the lock staying held when the downloader throws. The
                // IOException still reaches the caller.
                aLock.unlock();
            }
        } else {
            aLogger.debug("Skipping update since another update is already in progress");
        }
        return vUpdateApplied;
    }

    private boolean performUpdate(UpdateDownloader pUpdateDownloader, ApplicationRestarter pApplicationRestarter,
        boolean pApplyEnabled, String pUpdateJobMessage) throws IOException {
        // There are three outcomes. No updates gives false. Updates with apply enabled launch the
        // updater and give true. Updates with apply disabled give false.
        if (!pUpdateDownloader.getUpdates(pUpdateJobMessage)) {
            aLogger.debug("No updates could be found for current application");
        } else if (pApplyEnabled) {
            aLogger.debug("Launching updater");
            launchUpdate(pApplicationRestarter);
            return true;
        } else {
            aLogger.debug("Skipping apply updates since it is disabled");
        }
        return false;
    }

    /**
     * The launcher receives the download path and the restarter. The method returns true to its
     * caller only after launchUpdaterAndShutdown has returned.
     */
    private void launchUpdate(ApplicationRestarter pApplicationRestarter) {
        UpdateLaunchConfig vLaunchConfig = aUpdateConfig.getUpdateLaunchConfig();
        UpdateLaunchControl vUpdateControl =
            new UpdateLaunchControl(vLaunchConfig, aUpdateConfig.getDownloadPath(), pApplicationRestarter);
        vUpdateControl.launchUpdaterAndShutdown();
    }

    private SecurityService getSecurityService() {
        // The bundle context comes from the bundle that loaded this class. A null result is stored
        // but looked up again on the next call.
        if (aSecurityService == null) {
            aSecurityService =
                new OSGiServiceLookUpUtil(FrameworkUtil.getBundle(getClass()).getBundleContext())
                    .getService(SecurityService.class);
        }
        return aSecurityService;
    }
}
