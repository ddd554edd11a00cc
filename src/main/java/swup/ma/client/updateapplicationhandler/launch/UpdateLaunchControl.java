package swup.ma.client.updateapplicationhandler.launch;

import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationRestarter;

import java.io.File;

/**
 * Helps the UpdateApplicationHandler starts the update action.
 *
 */
public class UpdateLaunchControl {
    private final UpdateLaunchConfig aConfig;
    private final String aDownloadPath;
    private final ApplicationRestarter aApplicationRestarter;

    /**
     * Creates an UpdateLaunch instance to administrate launch of external updater during application update.
     *
     * @param pConfig The configuration of the launch. This needs to be provided reliably as no extra tests are done of
     * this data.
     * @param pDownloadPath the folder containing the downloaded update files, including the updater executable.
     * @param pApplicationRestarter the instance of the application restarter that will be used to trigger
     *          update activities and restart of the application.
     */
    public UpdateLaunchControl(UpdateLaunchConfig pConfig, String pDownloadPath,
                               ApplicationRestarter pApplicationRestarter) {
        aConfig = pConfig;
        aDownloadPath = pDownloadPath;
        aApplicationRestarter = pApplicationRestarter;
    }


    /**
     * Launches external application, shuts down the running client
     */
    public void launchUpdaterAndShutdown() {
        File vDownloadFolder = new File(aDownloadPath);

        UpdateExecutableLauncher vUpdateLauncher = new UpdateExecutableLauncher(aConfig.getExecutableRootPath(),
                                                                                aConfig.getExecutableName());

        aApplicationRestarter.aboutToLaunchUpdate();
        vUpdateLauncher.launchUpdater(vDownloadFolder, aConfig.isQuiet());
        aApplicationRestarter.shutdownForRestart();
    }
}
