/*
 * After an update, replaces the installed update-application manifest with the temporary copy, if
 * that copy exists. Both paths come from the UpdateConfig.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PostUpdateCleaner {
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    private final UpdateConfig aConfig;

    /**
     * Constructs a {@link PostUpdateCleaner}.
     * 
     * @param pConfig the configuration.
     */
    PostUpdateCleaner(UpdateConfig pConfig) {
        this.aConfig = pConfig;
    }

    void moveUpdateApplicationFile() throws IOException {
        Path vTmpInstallPath = new File(aConfig.getTmpInstalledUpdateApplicationManifestPath()).toPath().normalize();
        // When the temporary file is absent, the method only logs and the installed manifest stays
        // as it is.
        if (vTmpInstallPath.toFile().exists()) {
            Path vInstallPath = new File(aConfig.getInstalledUpdateApplicationManifestPath()).toPath().normalize();
            aLogger.info(
                "Updating the Update application manifest file, source: " + vTmpInstallPath + ", target: " + vInstallPath);
            // REPLACE_EXISTING lets the move succeed when an installed manifest is already there.
            // Other failures reach the caller as IOException.
            Files.move(vTmpInstallPath, vInstallPath, StandardCopyOption.REPLACE_EXISTING);
        } else {
            aLogger.debug("No temporary Update application manifest file to move...");
        }
    }
}
