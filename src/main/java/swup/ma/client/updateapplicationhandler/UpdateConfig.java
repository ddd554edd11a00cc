package swup.ma.client.updateapplicationhandler;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.PostUpdateAction;

import java.util.ArrayList;

import swup.ma.client.updateapplicationhandler.launch.UpdateLaunchConfig;

/**
 * Collection of needed information to perform an update operation.
 */
public class UpdateConfig
{
    //The URL to use to download all files
    private String aUpdateApplicationBaseURL;
    //Manifest file for update detection
    private String aUpdateApplicationManifestURL;
    //The path to the folder containing all downloaded files
    private String aDownloadPath;
    //Path of the application root folder
    private String aApplicationRootPath;
    //Path of the applications standard user rights folder
    private String aStandardUserAccessPath;
    //Path of the installed update application metadata file
    private String aInstalledUpdateApplicationManifestPath;
    //Configuration for the second OSGi instance (Launcher)
    private UpdateLaunchConfig aLaunchConfig;
    //PostUpdateActions performed after the second OSGi instance has been stopped
    private Iterable<PostUpdateAction> aPostUpdateActions;
    //Version of the applications, that want to update
    private String aApplicationVersion;
    //Path to the temporary directory
    private String aTempPath;
    //Downloader factory to provide downloads and check offline
    private FileDownloaderFactory aDownloaderFactory;

    /**
     * Initialize a UpdateConfig object.
     *
     * @param pVersion
     *            of the application saved in the application itself
     */
    public UpdateConfig(final String pVersion)
    {
        // The version is fixed here and has no setter; isValid rejects a null version. The
        // post-update list starts empty, so isValid passes and performUpdate runs no actions when
        // none are set.
        aApplicationVersion = pVersion;

        //Initialize list for postupdate actions
        aPostUpdateActions = new ArrayList<>();
    }

    /**
     * Check, whether this configuration is valid.
     *
     * @return true, if object is valid, otherwise false
     */
    public boolean isValid()
    {
        // All eleven fields must be non-null. Empty strings still pass. UpdateManager.init refuses
        // a config for which this returns false. aPostUpdateActions can only be null after
        // setPostUpdateActions(null).
        if ((aUpdateApplicationBaseURL != null)
            && (aUpdateApplicationManifestURL != null)
            && (aDownloadPath != null)
            && (aInstalledUpdateApplicationManifestPath != null)
            && (aLaunchConfig != null)
            && (aPostUpdateActions != null)
            && (aApplicationVersion != null)
            && (aTempPath != null)
            && (aDownloaderFactory != null)
            && (aStandardUserAccessPath != null)
            && (aApplicationRootPath != null))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the version of the application, that want to update.
     *
     * @return application version
     */
    public String getApplicationVersion()
    {
        return aApplicationVersion;
    }

    /**
     * Set the update base URL the downloader should call to retrieve all needed files.
     *
     * @param pUpdateApplicationURL
     *            to download additional files from server
     */
    public void setUpdateApplicationBaseURL(final String pUpdateApplicationURL)
    {
        // Setters here do no checking; a missing value only shows up through isValid.
        aUpdateApplicationBaseURL = pUpdateApplicationURL;
    }

    /**
     * Returns the base update URL to download all necessary files.
     *
     * @return Update Application base URL
     */
    public String getUpdateApplicationBaseURL()
    {
        return aUpdateApplicationBaseURL;
    }

    /**
     * Set URL of the manifest file for update detection.
     *
     * @param pUpdateApplicationManifestURL
     *            to update manifest file
     */
    public void setUpdateApplicationManifestURL(final String pUpdateApplicationManifestURL)
    {
        aUpdateApplicationManifestURL = pUpdateApplicationManifestURL;
    }

    /**
     * Returns URL of the manifest file for update detection.
     *
     * @return Update Application manifest URL
     */
    public String getUpdateApplicationManifestURL()
    {
        return aUpdateApplicationManifestURL;
    }

    /**
     * Set the folder to save all downloaded files the downloader should call to retrieve all needed files.
     *
     * @param pDownloadPath
     *            path to the folder, where downloaded files are saved.
     */
    public void setDownloadPath(final String pDownloadPath)
    {
        aDownloadPath = pDownloadPath;
    }

    /**
     * Returns the folder to save all downloaded files.
     *
     * @return path to the download folder.
     */
    public String getDownloadPath()
    {
        return aDownloadPath;
    }

    /**
     * Set the path to the folder, that the update file is installed.
     *
     * @param pApplicationRootPath
     *            to application folder.
     */
    public void setApplicationRootPath(final String pApplicationRootPath)
    {
        aApplicationRootPath = pApplicationRootPath;
    }

    /**
     * Returns the path to the folder, that the update file is installed.
     *
     * @return to application path.
     */
    public String getApplicationRootPath()
    {
        return aApplicationRootPath;
    }

    /**
     * Set the path to the standard user access folder, that files are installed with standard user rights.
     *
     * @param pStandardUserAccessPath
     *            to standard user access folder.
     */
    public void setStandardUserAccessPath(final String pStandardUserAccessPath)
    {
        aStandardUserAccessPath = pStandardUserAccessPath;
    }

    /**
     * Returns the path to the standard user access folder, that files are installed with standard user rights.
     *
     * @return standard user access path.
     */
    public String getStandardUserAccessPath()
    {
        return aStandardUserAccessPath;
    }

    /**
     * Sets the path to the temporary directory.
     *
     * @param pTempPath
     *            to directory
     */
    public void setTempPath(final String pTempPath)
    {
        aTempPath = pTempPath;
    }

    /**
     * Returns the temporary directory.
     *
     * @return path to directory
     */
    public String getTempPath()
    {
        return aTempPath;
    }

    /**
     * Set the path of the installed metadata file.
     *
     * @param pInstalledUpdateApplicationManifestPath
     *            to the metadata file
     */
    public void setInstalledUpdateApplicationManifestPath(final String pInstalledUpdateApplicationManifestPath)
    {
        aInstalledUpdateApplicationManifestPath = pInstalledUpdateApplicationManifestPath;
    }

    /**
     * Returns the path to the installed metadata file.
     *
     * @return path to the metadata file
     */
    public String getInstalledUpdateApplicationManifestPath()
    {
        return aInstalledUpdateApplicationManifestPath;
    }

    /**
     * Returns the path to the temporary copy of the installed metadata file (installed path with ".tmp" appended).
     *
     * @return path to the temporary metadata file
     */
    public String getTmpInstalledUpdateApplicationManifestPath()
    {
        // String concatenation never gives null here. With no installed path set, the result is
        // "null.tmp". Example: "/opt/app/meta.xml" gives "/opt/app/meta.xml.tmp".
        return getInstalledUpdateApplicationManifestPath() + ".tmp";
    }

    /**
     * Set configuration for the second OSGi instance.
     *
     * @param pLaunchConfig
     *            launch configuration
     */
    public void setUpdateLaunchConfig(final UpdateLaunchConfig pLaunchConfig)
    {
        aLaunchConfig = pLaunchConfig;
    }

    /**
     * Returns configuration for the second OSGi instance.
     * @return Launch Configuration
     */
    UpdateLaunchConfig getUpdateLaunchConfig()
    {
        // This getter is package-private, unlike the others, so only classes in this package read
        // the launch configuration.
        return aLaunchConfig;
    }

    /**
     * Returns actions for operations to be performed after the second OSGi instance has been stopped.
     *
     * @return actions after update application
     */
    public Iterable<PostUpdateAction> getPostUpdateActionList()
    {
        return aPostUpdateActions;
    }

    /**
     * Set actions to be executed after the second OSGi instance has been stopped.
     *
     * @param pAction
     *            post update operations
     */
    public void setPostUpdateActions(final Iterable<PostUpdateAction> pAction)
    {
        // This replaces the default empty list rather than adding to it. The reference is stored
        // as given, so later changes to that iterable are seen when performUpdate iterates it.
        aPostUpdateActions = pAction;
    }

    /**
     * Set downloader factory.
     *
     * @param pFileDownloaderFactory
     *            downloader factory
     */
    public void setFileDownloaderFactory(final FileDownloaderFactory pFileDownloaderFactory)
    {
        aDownloaderFactory = pFileDownloaderFactory;
    }

    /**
     * Returns downloader factory.
     * @return file downloader factory
     */
    public FileDownloaderFactory getFileDownloaderFactory()
    {
        return aDownloaderFactory;
    }
}
