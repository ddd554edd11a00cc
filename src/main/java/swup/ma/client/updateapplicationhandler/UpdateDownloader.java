package swup.ma.client.updateapplicationhandler;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.bytes.ByteUtils;
import com.sonymobile.cs.generic.charset.StandardCharset;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.BytesToProgress;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;
import com.sonymobile.cs.ma.client.eventservice.api.AbstractEvent;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.AbstractConnectionEvents;
import com.sonymobile.cs.ma.client.eventservice.api.communication.ConnectionEventBuilder;
import com.sonymobile.cs.ma.client.eventservice.api.communication.OfflineEvent;
import com.sonymobile.cs.osgi.util.OSGiServiceLookUp;
import com.sonymobile.cs.osgi.util.OSGiServiceLookUpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Downloader to download files and save file paths to a temporary file for installation.
 */
public class UpdateDownloader
{
    /** To log UpdateApplication related important events */
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    ///File to the UpdateApplication
    private final File aInstalledUpdateApplicationFile;
    /// URL of the manifest file for update detection.
    private final String aUpdateApplicationManifestURL;
    //The folder to save all downloaded files
    private final File aDownloadFolder;
    //Application standard user access folder to install updates
    private final File aStandardUserAccessFolder;
    //Application root folder to install updates
    private final File aApplicationRootFolder;
    //The URL to use to download all files
    private final String aBaseDownloadUrl;
    //File to store communicated update application data
    private final File aTmpServerUpdateApplicationFile;
    //Update application reading service
    private final UpdateApplicationProtocolService aUpdateApplicationProtocolService;
    //File with public key
    private final Path aPublicKeyPath;

    /** PATH_FILE_NAME file name of the temporary file */
    protected static final String PATH_FILE_NAME = "paths.tmp";

    /// Progress monitor to control progress
    protected final ProgressMonitor aProgressMonitor;

    /**
     * Manifest Service
     */
    protected final ManifestService aManifestService;

    /**
     * Factory for data downloader
     */
    private final FileDownloaderFactory aFileDownloaderFactory;

    /**
     * Constructor.
     *
     * @param pFileDownloaderFactory
     *            downloader factory
     * @param pInstalledUpdateApplicationFile
     *            in application
     * @param pUpdateApplicationManifestURL
     *            URL of the manifest file on the server
     * @param pTmpServerUpdateApplicationFile
     *            new file to compare with the installed file
     * @param pDownloadFolder
     *            folder to save all downloaded files
     * @param pStandardUserAccessFolder
     *            is the standard user access folder to install updates
     * @param pApplicationRootFolder
     *            is the application root folder to install updates
     * @param pBaseDownloadUrl
     *            is the Url to download updates
     * @param pProgressMonitor
     *            progress monitor used to report progress
     * @param pPublicKeyPath
     *            the path to the file containing the public key to verify file signatures.
     */
    UpdateDownloader(final FileDownloaderFactory pFileDownloaderFactory, final String pUpdateApplicationManifestURL,
            final File pInstalledUpdateApplicationFile, final File pTmpServerUpdateApplicationFile,
            final File pDownloadFolder, final File pStandardUserAccessFolder, final File pApplicationRootFolder,
            final String pBaseDownloadUrl, final ProgressMonitor pProgressMonitor, final Path pPublicKeyPath)
    {
        super();
        aFileDownloaderFactory = pFileDownloaderFactory;
        aProgressMonitor = pProgressMonitor;
        // ManifestService and UpdateApplicationProtocolService are looked up once here, so both
        // must already be registered when the downloader is built. EventService, by contrast, is
        // looked up on every postEvent.
        aManifestService = new OSGiServiceLookUpUtil(FrameworkUtil.getBundle(this.getClass()).getBundleContext())
        .getService(ManifestService.class);

        aUpdateApplicationManifestURL = pUpdateApplicationManifestURL;
        aInstalledUpdateApplicationFile = pInstalledUpdateApplicationFile;
        aTmpServerUpdateApplicationFile = pTmpServerUpdateApplicationFile;
        aDownloadFolder = pDownloadFolder;
        aApplicationRootFolder = pApplicationRootFolder;
        aStandardUserAccessFolder = pStandardUserAccessFolder;
        aBaseDownloadUrl = pBaseDownloadUrl;

        final OSGiServiceLookUpUtil vOsgiServiceLookupUtil = new OSGiServiceLookUpUtil(
                FrameworkUtil.getBundle(this.getClass()).getBundleContext());
        aUpdateApplicationProtocolService = vOsgiServiceLookupUtil.getService(UpdateApplicationProtocolService.class);
        aPublicKeyPath = pPublicKeyPath;
    }

    /**
     * Downloads the manifest file defining the files to be updated and verifies it.
     *
     *
     * @return true if an update should be performed, false if no update metadata file found or its
     *         download failed
     * @throws IOException
     *                     if something went wrong
     */
    boolean preDownloadManifest() throws IOException
    {
        try
        {
            // The server manifest is written to the temporary file, which getUpdates later
            // compares against the installed file.
            aManifestService.downloadManifestFile(new URL(aUpdateApplicationManifestURL),
                    aTmpServerUpdateApplicationFile.toPath(),
                    -1L);

            //New file downloadable -> online
            postEvent(ConnectionEventBuilder.createOnlineEvent());
        }
        catch (final FileNotFoundException vFileNotFoundException)
        {
            // FileNotFoundException is a subclass of IOException, so its catch must come first or
            // the code does not compile. A missing manifest returns false and posts no connection
            // event.
            aLogger.debug("There's no manifest file at the given URL: " + aUpdateApplicationManifestURL,
                    vFileNotFoundException);
            return false;
        }
        catch (final IOException vIOException)
        {
            //Download failed
            aLogger.debug("Exception when trying to download manifest, going offline", vIOException);
            //Offline
            postEvent(ConnectionEventBuilder
                    .createOfflineEvent(OfflineEvent.Cause.Connection_Lost));
            return false;
        }
        // This is reached only after a successful download.
        aUpdateApplicationProtocolService.verifyManifest(aTmpServerUpdateApplicationFile, aPublicKeyPath,
                aManifestService);
        return true;
    }

    /**
     * Download Update Application data files and fill the temporary update properties file.
     *
     * @param pUpdateJobMessage
     *            the message to be displayed when reporting progress on this job
     *
     * @return true if something was downloaded and an an update should be performed.
     * @throws IOException if something went wrong
     */
    boolean getUpdates(final String pUpdateJobMessage) throws IOException
    {
        //Create if missing
        if (!aDownloadFolder.exists() && !aDownloadFolder.mkdirs())
        {
            // A failed mkdirs is only logged. Opening paths.tmp in a missing folder then throws
            // FileNotFoundException, which takes the offline-and-cleanup path below.
            aLogger.info("Failed to create download folder: " + aDownloadFolder.getAbsolutePath());
        }

        aLogger.debug("Checking for application updates using Application update...");

        //Set of actions to perform for the update
        final List<UpdateFileAction> vUpdateActions;
        try
        {
            // An empty action list means nothing to download or delete. The temporary manifest is
            // then removed and false is returned without posting any event.
            vUpdateActions = aUpdateApplicationProtocolService.calculateUpdateActions(aInstalledUpdateApplicationFile,
                    aTmpServerUpdateApplicationFile, aManifestService);
            if (vUpdateActions.isEmpty())
            {
                //Nothing to do
                aLogger.info("No updated files found.");
                //Nothing changed, delete tmp file
                deleteTmpManifest();
                return false;
            }

            //Report beginning of download job in terms of progress monitoring
            initializeProgress(aUpdateApplicationProtocolService.getDownloadSize(vUpdateActions), pUpdateJobMessage);

            //DEBUG info
            final long vDownloadedFiles = aUpdateApplicationProtocolService.getDownloadFiles(vUpdateActions);
            final long vDeletedFiles = aUpdateApplicationProtocolService.getDeletedFiles(vUpdateActions);
            if (vDownloadedFiles > 0)
            {
                aLogger.info(vDownloadedFiles + " files will be downloaded.");
            }

            if (vDeletedFiles > 0)
            {
                aLogger.info(vDeletedFiles + " files will be deleted, if they exist.");
            }

            // The online event and true are reached only after every action has run and paths.tmp
            // is closed.
            downloadUpdateFiles(aUpdateApplicationProtocolService, vUpdateActions);
        }
        catch (final IOException vIOException)
        {
            //Error, set offline event
            postEvent(ConnectionEventBuilder
                    .createOfflineEvent(OfflineEvent.Cause.Connection_Lost));
            //If uncertain, delete tmp file, to provide correct meta data
            deleteTmpManifest();
            // Any IOException, including one from a single file download, posts offline, removes
            // the temporary manifest and is rethrown unchanged.
            throw vIOException;
        }

        //Successfully set online event
        postEvent(ConnectionEventBuilder.createOnlineEvent());

        return true;
    }

    /**
     * Delete tmp manifest.
     */
    private void deleteTmpManifest()
    {
        // delete also returns false when the file never existed, so a failure is only logged at
        // debug level.
        if (!aTmpServerUpdateApplicationFile.delete())
        {
            //Error, maybe already deleted
            aLogger.debug("Could not delete temporary Update application file: "
                    + aTmpServerUpdateApplicationFile.toPath().normalize());

        }
    }

    /**
     * Set the parameters to the update string and return a line to save in the tmp file. The update line has the
     * following format: [InstallationFilename]=[DownloadFilename]=[update|delete]=[RelativeFolderPath]=[InstallationPath]
     *
     * @param pRelativeFolderPath
     *            the relative path of the file
     * @param pInstallationPath
     *            the absolute installation path of the file
     * @param pInstallationFilename
     *            the name of the installation file which may be in an archive format
     * @param pDownloadFilename
     *            the name of the downloaded file.
     * @param pIsUpdate
     *            true for update/add, false for delete
     * @return the update line represented by the given parameters.
     */
    private static String getUpdateLine(final String pRelativeFolderPath, final String pInstallationPath,
            final String pInstallationFilename, final String pDownloadFilename, final boolean pIsUpdate)
    {
        // Fields are joined with '=' and not escaped, so a name or path containing '=' would shift
        // the fields. A null argument appears as the text "null". Example: ("bin",
        // "/opt/app/bin/a.jar", "a.jar", "a.jar", true) gives
        // "a.jar=a.jar=update=bin=/opt/app/bin/a.jar".
        final StringBuilder vUpdateLine = new StringBuilder();

        vUpdateLine.append(pInstallationFilename);
        vUpdateLine.append("=");
        vUpdateLine.append(pDownloadFilename);
        vUpdateLine.append("=");

        if (pIsUpdate)
        {
            vUpdateLine.append("update");
        }
        else
        {
            vUpdateLine.append("delete");
        }
        vUpdateLine.append("=");

        vUpdateLine.append(pRelativeFolderPath);
        vUpdateLine.append("=");
        vUpdateLine.append(pInstallationPath);

        return vUpdateLine.toString();
    }


    /**
     * Download all files described in <i>pUpdatedFileActions</i>. For every action, an update line is saved in the
     * file {@link #PATH_FILE_NAME} inside {@link #aDownloadFolder}. This file is used for installing the retrieved files.
     *
     * @param pUpdatedFileActions
     *            Set of update file actions, e.g. download or delete
     * @param pUAService
     *            for calculating
     * @throws IOException
     *                     if something necessary goes wrong
     */
    private void downloadUpdateFiles(final UpdateApplicationProtocolService pUAService,
            final List<UpdateFileAction> pUpdatedFileActions) throws IOException
    {
        //Create temporary file for storing file paths
        try (final FileOutputStream vFOS = new FileOutputStream(new File(aDownloadFolder, PATH_FILE_NAME)))
        {
            //Download every file
            performFileAction(pUAService, pUpdatedFileActions, vFOS);
        }
    }

    /**
     * Performs download or delete action.
     * @param pUAService             for calculating
     * @param pUpdatedFileActions    Set of update file actions, e.g. download or delete
     * @param pFOS                   file output stream to write meta data to
     * @throws IOException           if something necessary goes wrong
     */
    private void performFileAction(final UpdateApplicationProtocolService pUAService,
        final List<UpdateFileAction> pUpdatedFileActions,
        final FileOutputStream pFOS) throws IOException
    {
        //Download every file
        for (final UpdateFileAction vAction : pUpdatedFileActions)
        {
            // paths.tmp is truncated on opening and rewritten here in action order. A line is
            // written only after its download has finished. If a download throws, the file holds
            // lines for the earlier actions only, and try-with-resources still closes it.
            String vInstallationProperty = "";
            final String vInstallationFilename = pUAService.getFilename(vAction.getApplicationFile().getRelativeInstallPath());
            final String vDownloadFilename = pUAService.getFilename(vAction.getApplicationFile().getRelativeDownloadUrl());

            // Delete actions download nothing; they only record a line with the delete flag.
            if (vAction.getFileAction().equals(UpdateFileAction.FileAction.DELETE_FILE))
            {
                vInstallationProperty = getUpdateLine(pUAService.getFilepath(vAction.getApplicationFile()),
                        getAbsoluteInstallFilePath(pUAService, vAction),
                        vInstallationFilename,
                        vDownloadFilename,
                        false);
            }
            else
            {
                //File has to be downloaded, do it!
                final File vLocalFile = new File(aDownloadFolder.getAbsolutePath(), vDownloadFilename);
                // The manifest's size, MD5 checksum and SHA-256 signature are handed over with the
                // public key. An IOException from this call ends the whole loop.
                aManifestService.downloadFile(aFileDownloaderFactory, vInstallationFilename,
                        pUAService.getFullUrl(aBaseDownloadUrl, vAction.getApplicationFile().getRelativeDownloadUrl()),
                        vAction.getApplicationFile().getSizeInBytes(),
                        vLocalFile,
                        vAction.getApplicationFile().getMd5Checksum(),
                        vAction.getApplicationFile().getSha256Signature(),
                        aPublicKeyPath,
                        aProgressMonitor);

                aLogger.info("File '" + vDownloadFilename + "' was downloaded.");

                // The line records the download file name, even when the executable is renamed
                // just below.
                vInstallationProperty = getUpdateLine(pUAService.getFilepath(vAction.getApplicationFile()),
                    getAbsoluteInstallFilePath(pUAService, vAction),
                    vInstallationFilename,
                    vDownloadFilename,
                    true);

                //Update executables are moved to their installation file name in the download folder
                checkUpdateExecutableMove(vInstallationFilename, vLocalFile);
            }

            aLogger.debug("Installation property: " + vInstallationProperty);
            // There is one line per action, ended by a single "\n" and encoded as ISO-8859-1.
            pFOS.write(ByteUtils.stringToBytes(vInstallationProperty + "\n", -1,
                StandardCharset.ISO_8859_1_CHARSET, false));
        }
    }

    /**
     * Checks, if an update executable was downloaded and, if so, moves it to its installation file name inside the
     * download folder.
     *
     * @param pInstallationFilename
     *            the installation filename from the list of downloaded files
     * @param pLocalFile
     *            the path to the downloaded file
     * @throws IOException
     *                     if the move of the downloaded file fails
     */
    private void checkUpdateExecutableMove(final String pInstallationFilename, final File pLocalFile)
            throws IOException
    {
        // Names are compared exactly and case-sensitively. REPLACE_EXISTING overwrites any earlier
        // copy under the target name. If the download name already equals it, source and target
        // are the same file and the move has no effect.
        if (UpdateManager.UPDATE_EXECUTABLE_FILE_NAME.equals(pInstallationFilename))
        {
            aLogger.debug("Updating " + UpdateManager.UPDATE_EXECUTABLE_FILE_NAME);
            Files.move(pLocalFile.toPath(),
                    Paths.get(aDownloadFolder.getAbsolutePath(), UpdateManager.UPDATE_EXECUTABLE_FILE_NAME),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        if (UpdateManager.UPDATE_EXECUTABLE_X86_FILE_NAME.equals(pInstallationFilename))
        {
            aLogger.debug("Updating " + UpdateManager.UPDATE_EXECUTABLE_X86_FILE_NAME);
            Files.move(pLocalFile.toPath(),
                    Paths.get(aDownloadFolder.getAbsolutePath(), UpdateManager.UPDATE_EXECUTABLE_X86_FILE_NAME),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Get the new a path to the installation file. This method resolves
     * {@link ApplicationFile#isApplytoStandardUserArea()}
     *
     * @param pUAService
     *            to recalc
     * @param pUpdateFileAction
     *            with contains all information to recalc
     * @return the new path to the installation file
     */
    private String getAbsoluteInstallFilePath(final UpdateApplicationProtocolService pUAService,
            final UpdateFileAction pUpdateFileAction)
    {
        // Files flagged for the standard user area go under that folder; all others go under the
        // application root.
        final File vInstallFolder =  pUpdateFileAction.getApplicationFile().isApplytoStandardUserArea() ?
                aStandardUserAccessFolder : aApplicationRootFolder;

        final String vRelativeFilePath = pUpdateFileAction.getApplicationFile().getRelativeInstallPath();

        // normalize drops "." segments and resolves "..". Example: root "/opt/app" with
        // "lib/../bin/x.jar" gives "/opt/app/bin/x.jar".
        return Paths.get(vInstallFolder.getPath(), vRelativeFilePath).normalize().toString();
    }

    /**
     * Initialize progress reporting for this update download job.
     *
     * @param pSize
     *            the overall size of all files to download
     * @param pUpdateJobMessage
     *            the message describing this job to be displayed when reporting progress
     */
    private void initializeProgress(final long pSize, final String pUpdateJobMessage)
    {
        aLogger.debug("The total size of the update is: " + pSize);

        int vWorkUnits = BytesToProgress.bytesToWorkUnits(pSize);

        // Progress is begun once with the total of all downloads, before any file is fetched. Each
        // download then reports against this monitor.
        aProgressMonitor.beginTask(pUpdateJobMessage, vWorkUnits, false);
    }

    /**
     * Post the given event on the event bus.
     *
     * @param pEvent the event that should be posted
     */
    private void postEvent(final AbstractEvent pEvent)
    {
        final EventService vEventService = getEventService();
        // Without a registered EventService the event is dropped silently. Only connection events
        // are logged.
        if (vEventService != null)
        {
            if (pEvent instanceof AbstractConnectionEvents)
            {
                final AbstractConnectionEvents vEvent = (AbstractConnectionEvents)pEvent;
                aLogger.info("Sending " + vEvent.getType() + " Event");
            }
            vEventService.postEvent(pEvent);
        }
    }

    /**
     * Get the EventService through service lookup.
     *
     * @return an {@link EventService} if found, null otherwise
     */
    private EventService getEventService()
    {
        // The lookup runs on each call, so an EventService registered after construction is still
        // found.
        final BundleContext vBundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        final OSGiServiceLookUp vOsGiServiceLookUp = new OSGiServiceLookUpUtil(vBundleContext);
        return vOsGiServiceLookUp.getService(EventService.class);
    }
}
