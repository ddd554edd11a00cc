/*
 * Starts the bundle by first loading preference defaults from the keys declared on
 * UpdateProperties, then registering the handler singleton and a new protocol service instance
 * with the OSGi registry. The context passed to start is kept in a static field so other classes
 * can reach it through getBundleContext. That field stays null until start has run.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.ma.client.api.UpdateApplicationHandlerService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.osgi.preferences.PreferenceDefaults;
import com.sonymobile.cs.osgi.preferences.PreferenceKey;
import com.sonymobile.cs.osgi.preferences.PreferenceKeyScanner;
import com.sonymobile.cs.osgi.preferences.PreferenceMergeListener;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;

import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import swup.ma.client.updateapplicationprotocol.UpdateApplicationProtocolServiceImpl;

public class Activator implements BundleActivator {
    private static BundleContext aContext;
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    public void start(BundleContext pContext) throws Exception {
        aContext = pContext;

        // Messages from the defaults loader about merged values go to the info log.
        PreferenceMergeListener vPrefMergeListener = aLogger::info;
        try {
            PreferenceKeyScanner vPreferenceKeyScanner = new PreferenceKeyScanner(UpdateProperties.class);
            List<PreferenceKey<?>> vList = vPreferenceKeyScanner.getList();
            PreferenceDefaults vPreferenceDefaults =
                new PreferenceDefaults(PreferenceStorageProvider.getStorageService(), vPrefMergeListener);
            vPreferenceDefaults.addDefaults(vList);
        } catch (IllegalArgumentException | IllegalAccessException pEx) {
            // A failure while reading the key declarations is only logged. The services below are
            // still registered, just without the defaults.
            aLogger.info("Failed to initiate default properties: " + pEx.getMessage());
            aLogger.trace(pEx);
        }
        // Registered with no properties. Because the handler is a singleton, callers going through
        // the registry reach the same object that getInstance returns.
        pContext.registerService(UpdateApplicationHandlerService.class,
            UpdateApplicationHandlerServiceImpl.getInstance(), null);
        pContext.registerService(UpdateApplicationProtocolService.class, new UpdateApplicationProtocolServiceImpl(), null);
    }

    /**
     * Services registered in start are left to the framework, which unregisters a bundle's
     * services when the bundle stops.
     */
    public void stop(BundleContext pContext) throws Exception {
    }

    public static BundleContext getBundleContext() {
        return aContext;
    }
}
