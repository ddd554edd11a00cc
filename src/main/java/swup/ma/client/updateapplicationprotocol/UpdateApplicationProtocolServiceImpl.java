package swup.ma.client.updateapplicationprotocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.ApplicationFile;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateApplication;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateApplicationHolder;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of the service.
 */
public class UpdateApplicationProtocolServiceImpl implements UpdateApplicationProtocolService {

    // Logger
    private static LoggerInterface aLogger = LoggingHandler.createLogger();

    @Override
    public List<UpdateFileAction> calculateUpdateActions(final File pInstalledUpdateApplicationFile,
            final File pServerUpdateApplicationFile, final ManifestService pManifestService) throws FileNotFoundException,
            IOException {
        // A set collapses duplicate actions, so the returned list has no defined order.
        final Set<UpdateFileAction> vUpdateFileActions = new HashSet<>();
        UpdateApplication vInstalledUpdateApplication = null;
        UpdateApplication vServerUpdateApplication = null;
        // create Gson object for parsing Json
        final Gson vGson = new GsonBuilder().create();
        // Get UpdateApplication of server
        try (Reader vJsonReader = new FileReader(pServerUpdateApplicationFile)) {
            // The server manifest is read first because the fallback for the installed one copies
            // its name. Its parse errors are rethrown as IOException, so a broken server file
            // aborts the whole calculation.
            vServerUpdateApplication = vGson.fromJson(vJsonReader, UpdateApplicationHolder.class)
                    .getUpdateApplication();
        } catch (final JsonSyntaxException | JsonIOException vE) {
            throw new IOException("Could not parse JSON file: " + vE.getMessage(), vE);
        }
        // Get UpdateApplication of Device.
        try (Reader vJsonReader = new FileReader(pInstalledUpdateApplicationFile)) {
            // A missing installed file throws FileNotFoundException and broken JSON a Gson exception,
            // which land in the catch below. Both are therefore treated as nothing installed.
            vInstalledUpdateApplication = vGson.fromJson(vJsonReader, UpdateApplicationHolder.class)
                    .getUpdateApplication();
        } catch (final IOException | JsonSyntaxException | JsonIOException vException) {
            // The installed file could not be read or parsed.
            // don't crash, just report this and continue as if nothing is installed and delete the file.
            aLogger.debug(
                    "Could not parse installed Update application file, deleting this file and make a full update of the "
                            + "application");
            aLogger.trace(vException);
            pInstalledUpdateApplicationFile.delete();
            // The placeholder takes the server name so the name check passes. Its file list is
            // empty, so every server file becomes a download. A server version equal to
            // "EMPTY_VERSION" would still yield no actions.
            vInstalledUpdateApplication = new UpdateApplication(vServerUpdateApplication.getName(), "EMPTY_VERSION",
                    new ArrayList<>());
        }
        // The name tag in the manifest must match between installed files and the one on server.
        if (!vInstalledUpdateApplication.getName().equals(vServerUpdateApplication.getName())) {
            // return empty list, but do not throw exception.
            return Collections.emptyList();
        }
        // No actions if the versions match
        if (vInstalledUpdateApplication.getVersion().equals(vServerUpdateApplication.getVersion())) {
            // Matching versions mean no actions at all, even if the file lists differ.
            return Collections.emptyList();
        }
        // Whether a file is identical depends on ApplicationFile equality. Removing matches from
        // this set leaves only files absent on the server.
        final Set<ApplicationFile> vInstalledApplicationFilesSet = new HashSet<>();
        vInstalledApplicationFilesSet.addAll(vInstalledUpdateApplication.getApplicationFiles());

        // Paths are captured before the loop removes entries. A later server file still sees every
        // originally installed path.
        final Set<String> vInstallationPaths = vInstalledApplicationFilesSet.stream().map(ApplicationFile::getRelativeInstallPath)
                .collect(Collectors.toSet());

        int vIdenticalFiles = 0;
        for (final ApplicationFile vApplicationFile : vServerUpdateApplication.getApplicationFiles()) {
            // Iterate through all files and check if they are present on device
            if (vInstalledApplicationFilesSet.contains(vApplicationFile)) {
                vIdenticalFiles++;
                // remove identical files from the installed files set
                vInstalledApplicationFilesSet.remove(vApplicationFile);
            } else {
                // When the download target matches an installed path, those installed entries are
                // dropped. For example, lib/a.jar changing on the server gives one DOWNLOAD and no
                // DELETE for lib/a.jar.
                vUpdateFileActions.add(new UpdateFileAction(vApplicationFile, UpdateFileAction.FileAction.DOWNLOAD_FILE));
                // if an installed file has the same installPath, the download replaces it
                if (vInstallationPaths.contains(vApplicationFile.getRelativeInstallPath())) {
                    // drop installed files with this installPath so they get no delete action.
                    vInstalledApplicationFilesSet.removeIf(
                            vInstalledApplicationFile -> vInstalledApplicationFile.getRelativeInstallPath()
                                    .equals(vApplicationFile.getRelativeInstallPath()));
                }
            }
        }
        aLogger.debug("Found " + vIdenticalFiles + " identical files.");
        // Whatever is left was installed but is neither on the server nor replaced by a download
        // at its path.
        vInstalledApplicationFilesSet
                .forEach(vApplicationFile -> vUpdateFileActions.add(new UpdateFileAction(vApplicationFile,
                        UpdateFileAction.FileAction.DELETE_FILE)));

        return new ArrayList<>(vUpdateFileActions);
    }

    @Override
    public void verifyManifest(final File pUpdateApplicationFile, final Path pPublicKeyPath,
            final ManifestService pManifestService) throws IOException {
        // create Gson object for parsing Json
        final Gson vGson = new GsonBuilder().create();
        // Get UpdateApplication from the file.
        try (Reader vJsonReader = new FileReader(pUpdateApplicationFile)) {
            final UpdateApplication vUpdateApplication =
                    vGson.fromJson(vJsonReader, UpdateApplicationHolder.class).getUpdateApplication();
            // The signature comes from the manifest's own JSON, and the manifest service checks it
            // against the whole file.
            pManifestService.verifyManifest(pUpdateApplicationFile, vUpdateApplication.getSha256Signature(), pPublicKeyPath);
        } catch (final JsonSyntaxException | JsonIOException vE) {
            throw new IOException("Could not parse JSON file: " + vE.getMessage(), vE);
        }
    }

    @Override
    public long getDownloadSize(final List<UpdateFileAction> pUpdateFileActions) {
        // Only DOWNLOAD_FILE actions count. An empty list gives 0.
        return pUpdateFileActions.stream().filter(UpdateApplicationProtocolServiceImpl::isDownloadAction)
                .mapToLong(vUpdateFileAction -> vUpdateFileAction.getApplicationFile().getSizeInBytes()).sum();
    }

    @Override
    public long getDownloadFiles(final List<UpdateFileAction> pUpdateFileActions) {
        return pUpdateFileActions.stream().filter(UpdateApplicationProtocolServiceImpl::isDownloadAction).count();
    }

    @Override
    public long getDeletedFiles(final List<UpdateFileAction> pUpdateFileActions) {
        return pUpdateFileActions.stream().filter(UpdateApplicationProtocolServiceImpl::isDeleteAction).count();
    }

    @Override
    public String getFilename(final String pRelativePath) throws UnsupportedEncodingException {
        final int vLastSlashIndex = pRelativePath.lastIndexOf("/");
        if (vLastSlashIndex == -1) {
            return URLDecoder.decode(pRelativePath, StandardCharsets.UTF_8.name());
        }
        // The part after the last slash is URL-decoded: "lib/my%20file.jar" gives "my file.jar". A
        // path with no slash is decoded whole.
        return URLDecoder.decode(pRelativePath.substring(vLastSlashIndex + 1), StandardCharsets.UTF_8.name());
    }

    @Override
    public String getFilepath(final ApplicationFile pApplicationFile) {
        final String vRelativeInstallPath = pApplicationFile.getRelativeInstallPath();

        final int vLastSlashIndex = vRelativeInstallPath.lastIndexOf("/");
        if (vLastSlashIndex == -1) {
            return "";
        }
        // "lib/x/a.jar" gives "lib/x". A path with no slash gives "".
        return vRelativeInstallPath.substring(0, vLastSlashIndex);
    }

    @Override
    public URL getFullUrl(final String pBaseUrl, final String pRelativeUrl) throws MalformedURLException {
        String vRelativeUrl = pRelativeUrl;
        if (pBaseUrl.endsWith("/") && pRelativeUrl.startsWith("/")) {
            // if both ends in slash remove one of them.
            vRelativeUrl = pRelativeUrl.substring(1);
        } else if (!pBaseUrl.endsWith("/") && !pRelativeUrl.startsWith("/")) {
            // If neither end with slash, add one of them
            vRelativeUrl = "/" + vRelativeUrl;
        }
        return new URL(pBaseUrl + vRelativeUrl);
    }

    @Override
    public String getVersionFromManifest(final Path pManifestFile) throws IOException {
        // create Gson object for parsing Json
        final Gson vGson = new GsonBuilder().create();
        // Get UpdateApplication from the manifest file.
        try (Reader vJsonReader = Files.newBufferedReader(pManifestFile)) {
            final UpdateApplication vUpdateApplication =
                    vGson.fromJson(vJsonReader, UpdateApplicationHolder.class).getUpdateApplication();
            return vUpdateApplication.getVersion();
        } catch (final JsonSyntaxException | JsonIOException vE) {
            throw new IOException("Could not parse JSON file: " + vE.getMessage(), vE);
        }
    }

    private static boolean isDownloadAction(final UpdateFileAction pUpdateFileAction) {
        if (pUpdateFileAction.getFileAction() == UpdateFileAction.FileAction.DOWNLOAD_FILE) {
            return true;
        }
        return false;
    }

    private static boolean isDeleteAction(final UpdateFileAction pUpdateFileAction) {
        if (pUpdateFileAction.getFileAction() == UpdateFileAction.FileAction.DELETE_FILE) {
            return true;
        }
        return false;
    }
}
