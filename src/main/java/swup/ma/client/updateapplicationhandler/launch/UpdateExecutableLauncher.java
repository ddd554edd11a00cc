package swup.ma.client.updateapplicationhandler.launch;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinUser;

import java.io.File;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import swup.ma.client.updateapplicationhandler.UpdateErrorCodes;
import swup.ma.client.updateapplicationhandler.UpdateManager;

/**
 * Class to start the external application
 *
 */
class UpdateExecutableLauncher {

    private static LoggerInterface aLogger =  LoggingHandler.createLogger();
    private final String aExecutableName;
    private final String aExecutablePath;

    /**
     * Creates an instance of this class
     *
     * @param pExecutablePath the full path (on disk) to the application's installation dir
     * @param pExecutableName the executable's name
     */
    UpdateExecutableLauncher(String pExecutablePath, String pExecutableName) {
        this.aExecutablePath = pExecutablePath;
        this.aExecutableName = pExecutableName;
    }

    /**
     * Launches the external updater application located in the given folder.
     *
     * @param pNewFilesFolder the folder containing the downloaded update files.
     * @param pQuiet {@code true} if the update application should be launched with no interaction.
     */
    public void launchUpdater(File pNewFilesFolder, boolean pQuiet) {
        Bundle vBundle = FrameworkUtil.getBundle(UpdateExecutableLauncher.class);

        if (vBundle.getVersion().getQualifier().equals("qualifier")) {
            aLogger.info("Skipping update due to application being run from Eclipse");
            return;
        }
        try {
            String vUpdateExecutableFullPath =  pNewFilesFolder.getAbsolutePath() + File.separator
                + UpdateManager.UPDATE_EXECUTABLE_FILE_NAME;
            StringBuilder vArguments = new StringBuilder();
            vArguments.append("-execute ");
            vArguments.append("\"" + this.aExecutableName + "\"");
            vArguments.append(" -executepath ");
            vArguments.append("\"" + this.aExecutablePath + "\"");
            vArguments.append(" -clean");

            if (pQuiet) {
                vArguments.append(" -quiet");
            }

            launchUpdate(vUpdateExecutableFullPath, vArguments.toString());
        }

        catch(Throwable pEx) {
            aLogger.warn(UpdateErrorCodes.EC_B3_006,
                    "Top level exception handling executing external executable file.", pEx);
        }
    }

    void launchUpdate(String pFile, String pArgs) {
        String vOsProperty = System.getProperty("osgi.os");

        if (vOsProperty.equals("macosx")) {
            throw new IllegalStateException("OS not supported: " + vOsProperty);
        }
        File vUpdaterExeFile = new File(pFile);
        String vUpdaterExePath = vUpdaterExeFile.getParent();
        System.setProperty("jna.debug_load", "true");
        System.setProperty("jna.dump_memory", "true");
        aLogger.info("jna.library.path: " + vUpdaterExePath);
        aLogger.info("Attempt to load library: shell32");
        Shell32 vShell32 = Shell32.INSTANCE;
        Native.setCallbackExceptionHandler((pCallback, pThrowable) -> aLogger.error(
                "JNA: Callback " + pCallback + " threw the following exception: " + pThrowable.getMessage()));
        String vLpOperation = "open";

        if ("emma-log-viewer".equalsIgnoreCase(System.getProperty("ClientName"))) {
            // this is EMMA log viewer. Need launch the update as administrator
            aLogger.info("Emma Log Viewer. Attempt to launch update as administrator");
            vLpOperation = "runas";
        }
        aLogger.info("Using " + vUpdaterExeFile.getName() + " updater");
        vShell32.ShellExecute(null, vLpOperation, pFile, pArgs, null, WinUser.SW_NORMAL);
    }
}
