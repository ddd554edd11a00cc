/*
 * Exposes the update machinery as an OSGi service backed by the UpdateManager singleton.
 * setClientInfo has to run first: it builds the UpdateConfig, keeps its manifest URL, and
 * initializes the manager. Until the manager reports itself valid, the Optional getters return
 * empty. performUpdate forwards to the manager without that validity check.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.ma.client.api.UpdateApplicationHandlerService;
import com.sonymobile.cs.ma.client.api.client.ClientInfo;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

/**
 * A single instance, created with the class. Activator registers that instance.
 */
class UpdateApplicationHandlerServiceImpl implements UpdateApplicationHandlerService {

    private static LoggerInterface aLogger = LoggingHandler.createLogger();
    private static final UpdateApplicationHandlerServiceImpl
        INSTANCE = new UpdateApplicationHandlerServiceImpl();
    /**
     * Holds the manifest URL from the latest setClientInfo call. Before that call it is empty,
     * which URL parsing rejects.
     */
    private String aApplicationUpdateUrl;

    private UpdateApplicationHandlerServiceImpl() {
        aApplicationUpdateUrl = "";
    }

    @Override
    public void setClientInfo(ClientInfo pClientInfo, FileDownloaderFactory pFileDownloaderFactory) {
        UpdateManager vUpdateManager = UpdateManager.getInstance();
        // Each call builds a new config, records its manifest URL and passes the config to init.
        UpdateConfig vUpdateConfig = ApplicationUpdateConfigBuilder
            .createConfig(pClientInfo, pFileDownloaderFactory);
        aApplicationUpdateUrl = vUpdateConfig.getUpdateApplicationManifestURL();
        vUpdateManager.init(vUpdateConfig);
    }

    @Override
    public Optional<ApplicationUpdater> getApplicationUpdater() throws IllegalStateException {
        UpdateManager vUpdateManager = UpdateManager.getInstance();
        if (!vUpdateManager.isValid()) {
            return Optional.empty();
        }
        return Optional.of(vUpdateManager.getApplicationUpdater());
    }

    @Override
    public Optional<URL> getApplicationUpdateUrl() {
        UpdateManager vUpdateManager = UpdateManager.getInstance();
        if (!vUpdateManager.isValid()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new URL(aApplicationUpdateUrl));
        } catch (MalformedURLException pEx) {
            // A malformed URL is only logged at debug level and gives an empty result, just as an
            // invalid manager does.
            aLogger.debug("Invalid update url", pEx);
        }
        return Optional.empty();
    }

    @Override
    public void performUpdate() {
        UpdateManager vUpdateManager = UpdateManager.getInstance();
        vUpdateManager.performUpdate();
    }

    static synchronized UpdateApplicationHandlerServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public long getPeriodicUpdateInterval() {
        // A new configuration is built on each call, so the interval reflects the current
        // preference value.
        UACommunicationConfiguration vUACommunicationConfiguration =
            new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService());
        return vUACommunicationConfiguration.getPeriodicVersionCheckInterval();
    }
}
