/*
 * Builds the UpdateConfig for one client from three sources: the per-user data and temp paths from
 * UACHelper, the install location of the running Eclipse platform, and the scheme and host
 * preferences read through UACommunicationConfiguration. The update-application URL has the form
 * base/<update application name>/update-application/<os tag>, and the manifest URL appends
 * /manifest.json to it. Post-update actions are the PostUpdateAction services found at the moment
 * createConfig runs.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.ma.client.api.client.ClientInfo;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.PostUpdateAction;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;
import com.sonymobile.cs.osgi.util.OSGiServiceLookUpUtil;
import com.sonymobile.cs.uac.UACHelper;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

import swup.ma.client.updateapplicationhandler.launch.UpdateLaunchConfig;

public final class ApplicationUpdateConfigBuilder {

    private ApplicationUpdateConfigBuilder() {
    }

    public static UpdateConfig createConfig(ClientInfo pClientInfo, FileDownloaderFactory pFileDownloaderFactory) {
        String vStandardUserAccessPath = UACHelper.getInstance().getAppDataPath();
        String vApplicationRootPath = getApplicationRootPath();
        UpdateConfig vUpdateConfig = new UpdateConfig(pClientInfo.getVersion().getVersion());
        vUpdateConfig
            .setInstalledUpdateApplicationManifestPath(vStandardUserAccessPath + "/settings/update-application.json");
        vUpdateConfig.setDownloadPath(vStandardUserAccessPath + "/updates");
        vUpdateConfig.setApplicationRootPath(vApplicationRootPath);
        vUpdateConfig.setStandardUserAccessPath(vStandardUserAccessPath);
        vUpdateConfig.setTempPath(UACHelper.getInstance().getTempPath());
        UACommunicationConfiguration vUACommunicationConfiguration = new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService());
        String vUpdateApplicationBaseUrl = vUACommunicationConfiguration.getUpdateApplicationUrl(
            pClientInfo.getUpdateApplicationName(), getOSTag());
        vUpdateConfig.setUpdateApplicationBaseURL(vUpdateApplicationBaseUrl);
        vUpdateConfig.setUpdateApplicationManifestURL(vUpdateApplicationBaseUrl + "/manifest.json");
        List<PostUpdateAction> vActions = new OSGiServiceLookUpUtil(ApplicationUpdateConfigBuilder.class).getServices(PostUpdateAction.class);
        vUpdateConfig.setPostUpdateActions(vActions);
        vUpdateConfig.setFileDownloaderFactory(pFileDownloaderFactory);
        // The third argument is true when the client runs without a GUI.
        UpdateLaunchConfig vUpdateLaunchConfig = new UpdateLaunchConfig(vApplicationRootPath,
            pClientInfo.getExecName(), !pClientInfo.isUsingGUI());
        vUpdateConfig.setUpdateLaunchConfig(vUpdateLaunchConfig);
        return vUpdateConfig;
    }

    private static String getApplicationRootPath() {
        Location vInstallLocation = Platform.getInstallLocation();
        // The path part of the install URL is turned into a file path. Any literal file:/ inside
        // it is replaced by plugins, and normalization then collapses . and .. segments.
        return new File(vInstallLocation.getURL().getPath().replaceAll("file:/", "plugins")).toPath().normalize()
            .toString();
    }

    private static String getOSTag() {
        // Any OS name containing MAC, compared in upper case, maps to macosx. Every other name,
        // and a missing property, maps to windows.
        String vOsName = System.getProperty("os.name");
        if (vOsName == null) {
            return "windows";
        }
        vOsName = vOsName.toUpperCase(Locale.ROOT);
        return vOsName.contains("MAC") ? "macosx" : "windows";
    }
}
