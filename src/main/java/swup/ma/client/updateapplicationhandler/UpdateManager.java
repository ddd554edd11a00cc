package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.PostUpdateAction;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Update Manager class that holds the update configuration, performs the post update actions and provides
 * {@link ApplicationUpdater} instances.<br>
 * This class is a singleton, all configurations regarding the downloader to be used and the application to be updated
 * must be set before using the functionality provided by the class.
 */
public final class UpdateManager
{
    /** To log UpdateApplication related important events */
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    //Singleton
    private static UpdateManager aInstance;

    //The current configuration for the App, that want to update
    private UpdateConfig aConfig;

    //A lock to syncronize downloads
    private ReentrantLock aUpdateLock = new ReentrantLock();

    /**
     * name of the updater application which may be updated (latest version for 64 bit environments).
     */
    public static final String UPDATE_EXECUTABLE_FILE_NAME = "Update-x64.exe";

    /** name of normal updater application */
    public static final String UPDATE_EXECUTABLE_X86_FILE_NAME = "Update.exe";

    /**
     * Creates the UpdateManager (singleton).
     */
    private UpdateManager()
    {
    }

    /**
     * Initialize the update manager, set up the application to be updated and the downloader to be used.
     *
     * @param pConfig
     *            The configuration including the downloader to be used and the application to be updated
     */
    public void init(final UpdateConfig pConfig)
    {
        // Validation happens before assignment, so an incomplete config throws and leaves any
        // earlier config in place.
        if (!pConfig.isValid())
        {
            throw new IllegalArgumentException("Incomplete update configuration!");
        }
        aConfig = pConfig;
    }

    /**
     * Perform the post update actions and move the update application file.
     */
    public void performUpdate()
    {
        aLogger.info("Performing update...");
        final PostUpdateCleaner vPostUpdateCleaner = new PostUpdateCleaner(aConfig);
        try
        {
            // Actions run in list order, before the metadata file is moved. An IOException stops
            // the sequence, skipping later actions and the move. It is logged, not rethrown.
            for (PostUpdateAction vPostUpdateAction : aConfig.getPostUpdateActionList())
            {
                vPostUpdateAction.performAction();
            }

            vPostUpdateCleaner.moveUpdateApplicationFile();
        }
        catch (final IOException pIOException)
        {
            aLogger.warn(UpdateErrorCodes.EC_B3_006,
                "The client requested to perform an update application but the metadata file couldn't be replaced: "
                    + pIOException.getMessage(),
                pIOException);
        }
    }

    /**
     * Returns an {@link ApplicationUpdater} instance that has all the required properties for downloading updates.
     *
     * @return {@link ApplicationUpdater}
     */
    public ApplicationUpdater getApplicationUpdater()
    {
        if (aConfig == null)
        {
            throw new IllegalStateException("Application update has to be configured before retrieving an "
                    + ApplicationUpdater.class.getSimpleName()
                    + ".");
        }

        // Every updater returned here receives the same lock instance.
        return new ApplicationUpdaterImpl(aConfig, aUpdateLock);
    }

    /**
     * @return true if initialized
     */
    public boolean isValid()
    {
        if (aConfig != null)
        {
            return true;
        }
        return false;
    }

    /**
     * @return the currently set configuration for the apps, that want to update
     */
    public UpdateConfig getConfig()
    {
        if (aConfig == null)
        {
            throw new IllegalStateException("Application update has not been configured yet.");
        }
        return aConfig;
    }

    /**
     * Returns the instance of this class.
     *
     * @return {@link UpdateManager}
     */
    public static synchronized UpdateManager getInstance()
    {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (aInstance == null)
        {
            aInstance = new UpdateManager();
        }
        return aInstance;
    }
}
