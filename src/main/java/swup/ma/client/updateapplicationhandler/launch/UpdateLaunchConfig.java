package swup.ma.client.updateapplicationhandler.launch;

/**
 * Class to give the UpdateLaunchControl class the knowledge it needs to perform it's duty.
 *
 */
public class UpdateLaunchConfig {
    private final boolean aQuietRestart;
    private final String aExecutableName;
    private final String aExecutableRootPath;

    /**
     * Instantiates an update launch configuration control class.
     *
     * @param pExecutableRootPath the standalone installation folder.
     * @param pExecutableName the name of the main app executable (file).
     * @param pIsQuiet {@code true} if the application shall be launched by the updater without user interaction.
     */
    public UpdateLaunchConfig(String pExecutableRootPath, String pExecutableName, boolean pIsQuiet) {
        this.aExecutableName = pExecutableName;
        this.aExecutableRootPath = pExecutableRootPath;
        this.aQuietRestart = pIsQuiet;
    }

    /**
     * Checks if the configuration demands a silent install.
     *
     * @return {@code true} if installation shall be silent.
     */
    public boolean isQuiet() {
        return aQuietRestart;
    }

    /**
     * Gets the name of the executable to shutdown to update to include changed files.
     *
     * @return the name of the executable, including file extension.
     */
    public String getExecutableName() {
        return aExecutableName;
    }

    /**
     * Gets the path to where the executable is located. The path shall only lead to the folder of the executable.
     * This means the path shall not contain, for example, file extension, or the name of the executable.
     */
    public String getExecutableRootPath() {
        return aExecutableRootPath;
    }
}
