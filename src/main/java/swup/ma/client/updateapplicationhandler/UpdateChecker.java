/*
 * Decides whether a different application version is published. It downloads the server manifest
 * into a temporary file, reads the version through the protocol service and compares it with the
 * local version. Between calls it keeps two pieces of state: the last-modified value returned by
 * the download, which is passed back on the next request, and a flag set by the latest comparison
 * that short-circuits plain checks. When blocking file names are given, it computes file actions
 * between the installed and remote manifests. If any DOWNLOAD_FILE action's path contains one of
 * the names, it reports UPDATE_BLOCKED. Both services are looked up at construction and are null
 * when no bundle context exists.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.UpdateStatus;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;
import com.sonymobile.cs.osgi.util.OSGiServiceLookUpUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

class UpdateChecker {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    /**
     * -1 means no modification time is known yet. It is passed to every download until an update
     * is found, and a returned -1 leaves the previous value in place.
     */
    private long aRemoteVersionFileLastModified = -1;

    protected final String aServerManifestURL;
    /**
     * Set by the latest comparison. While it is true, a call without blocking files returns
     * UPDATE_AVAILABLE with no network access.
     */
    private boolean aUpdateFound;
    private final String aTempPath;
    private final ManifestService aManifestService;
    private final UpdateApplicationProtocolService aUpdateApplicationProtocolService;

    UpdateChecker(String pServerManifestURL, String pTempPath) {
        aServerManifestURL = pServerManifestURL;
        aUpdateFound = false;
        aTempPath = pTempPath;
        // Without a bundle context, both services stay null.
        BundleContext vBundleContext = OSGiServiceLookUpUtil.getBundleContextFromClass(getClass());
        aUpdateApplicationProtocolService = vBundleContext != null ? new OSGiServiceLookUpUtil(getClass())
            .getService(UpdateApplicationProtocolService.class) : null;
        aManifestService = vBundleContext != null
            ? new OSGiServiceLookUpUtil(getClass())
                .getService(ManifestService.class)
            : null;
    }

    UpdateStatus checkForApplicationUpdates(UpdateConfig pUpdateConfig, String... pBlockingFiles) {
        UACommunicationConfiguration vUACommunicationConfiguration =
            new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService());
        // This is checked before the cached flag, so disabling the preference turns even a known
        // update into NO_UPDATE.
        if (!vUACommunicationConfiguration.isVersionCheckEnabled()) {
            aLogger.info("Version check disabled. Will not check for updates");
            return UpdateStatus.NO_UPDATE;
        }
        // Once an update has been found, later calls without blocking files return at once. Calls
        // with blocking files download the whole manifest again and check them.
        if (aUpdateFound && pBlockingFiles.length == 0) {
            return UpdateStatus.UPDATE_AVAILABLE;
        }
        Path vManifestPath = null;
        try {
            // The file gets a generated name in the configured temp directory. The finally block
            // deletes it on every exit path.
            vManifestPath = Files.createTempFile(new File(aTempPath).toPath(), null, null);
            // Example: the first call passes -1. If the service returns 1000, the field becomes
            // 1000 and the next call passes 1000.
            long vNewLastModified = aManifestService.downloadManifestFile(getManifestURL(), vManifestPath,
                aUpdateFound ? -1 : aRemoteVersionFileLastModified);
            if (vNewLastModified != -1) {
                aRemoteVersionFileLastModified = vNewLastModified;
            }
            // A zero-length download is read as no update. It leaves aUpdateFound unchanged.
            if (vManifestPath.toFile().length() == 0) {
                return UpdateStatus.NO_UPDATE;
            }
            String vRemoteVersion = getVersionFromManifest(vManifestPath);
            // The flag is assigned before the blocking test because isBlocked reads it.
            aUpdateFound = isVersionUpdated(vRemoteVersion, pUpdateConfig.getApplicationVersion());
            // Being blocked takes precedence over being available.
            if (isBlocked(pUpdateConfig, vManifestPath, pBlockingFiles)) {
                return UpdateStatus.UPDATE_BLOCKED;
            }
            if (aUpdateFound) {
                return UpdateStatus.UPDATE_AVAILABLE;
            }
            return UpdateStatus.NO_UPDATE;
        } catch (IOException pIOEx) {
            // IO errors are logged and fall through to NO_UPDATE. aUpdateFound keeps whatever
            // value it was last given.
            aLogger.warn(UpdateErrorCodes.EC_B3_001, "Update check failed due to IO exception: " + pIOEx.getMessage() , pIOEx);
        } finally {
            try {
                if (vManifestPath != null) {
                    Files.delete(vManifestPath);
                }
            } catch (IOException vIOException) {
                // A failed delete is only logged and does not change the status being returned.
                aLogger.warn("Failed to delete temporary manifest file", vIOException);
            }
        }
        return UpdateStatus.NO_UPDATE;
    }

    boolean isVersionUpdated(String pRemoteClientVersion, String pLocalClientVersion) {
        aLogger.debug("Version check, server version " + pRemoteClientVersion);
        aLogger.debug("Version check, local version " + pLocalClientVersion);
        // The comparison is case-insensitive equality, not ordering. Any difference counts as an
        // update, including an older remote version, and so does a null local version. Example:
        // local 1.2.0 with remote 1.1.9 gives true, while local 1.2.0 with remote 1.2.0 gives
        // false.
        if (pLocalClientVersion == null || !pLocalClientVersion.equalsIgnoreCase(pRemoteClientVersion)) {
            return true;
        }
        return false;
    }

    URL getManifestURL() throws MalformedURLException {
        return new URL(aServerManifestURL);
    }

    String getVersionFromManifest(Path pManifestPath) throws IOException {
        return aUpdateApplicationProtocolService.getVersionFromManifest(pManifestPath);
    }

    /**
     * 
     * @param pUpdateConfig update configuration
     * @param pManifestPath the path to the downloaded manifest
     * @param pBlockingFiles filenames that should only be blocked if they contain an update
     * 
     * @return true if any of the blocking files is going to be downloaded by the update
     */
    private boolean isBlocked(UpdateConfig pUpdateConfig, Path pManifestPath, String... pBlockingFiles)
        throws IOException {
        boolean vBlocked = false;
        if (aUpdateFound && pBlockingFiles.length > 0) {
            // The protocol service decides one action per file by comparing the installed manifest
            // with the downloaded one.
            List<UpdateFileAction> vUpdateActions = aUpdateApplicationProtocolService.calculateUpdateActions(
                new File(pUpdateConfig.getInstalledUpdateApplicationManifestPath()), pManifestPath.toFile(),
                aManifestService);
            for (UpdateFileAction updateFileAction : vUpdateActions) {
                List<String> vBlockingList = Arrays.asList(pBlockingFiles);
                // Matching is a case-insensitive substring test on the relative install path, so
                // the name app.jar matches lib/myapp.jar. Only DOWNLOAD_FILE actions count; other
                // actions on a listed file do not block.
                if (vBlockingList.stream()
                    .anyMatch(pUnupdateable -> updateFileAction.getApplicationFile().getRelativeInstallPath()
                        .toLowerCase().contains(pUnupdateable.toLowerCase()) && updateFileAction.getFileAction()
                            .equals(UpdateFileAction.FileAction.DOWNLOAD_FILE))) {
                    vBlocked = true;
                    break;
                }
            }
        }
        return vBlocked;
    }

}
