// Stand-in for the maker's client API: the service that reads and compares update manifests.
package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.ApplicationFile;
import com.sonymobile.cs.ma.client.api.updateapplicationprotocol.UpdateFileAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads and compares update manifests.
 */
public interface UpdateApplicationProtocolService {

    /**
     * @param pInstalledUpdateApplicationFile the installed manifest
     * @param pServerUpdateApplicationFile the server's manifest
     * @param pManifestService the manifest service
     * @return the actions that bring the installed files to the server's
     * @throws FileNotFoundException if a manifest is missing
     * @throws IOException if a manifest cannot be read
     */
    List<UpdateFileAction> calculateUpdateActions(File pInstalledUpdateApplicationFile,
        File pServerUpdateApplicationFile, ManifestService pManifestService) throws FileNotFoundException, IOException;

    /**
     * @param pUpdateApplicationFile the manifest
     * @param pPublicKeyPath the public key
     * @param pManifestService the manifest service
     * @throws IOException if the manifest is not verified
     */
    void verifyManifest(File pUpdateApplicationFile, Path pPublicKeyPath, ManifestService pManifestService)
        throws IOException;

    /**
     * @param pUpdateFileActions the actions
     * @return the bytes to download
     */
    long getDownloadSize(List<UpdateFileAction> pUpdateFileActions);

    /**
     * @param pUpdateFileActions the actions
     * @return the number of downloads
     */
    long getDownloadFiles(List<UpdateFileAction> pUpdateFileActions);

    /**
     * @param pUpdateFileActions the actions
     * @return the number of deletes
     */
    long getDeletedFiles(List<UpdateFileAction> pUpdateFileActions);

    /**
     * @param pRelativePath a relative path
     * @return its file name
     * @throws UnsupportedEncodingException if the name cannot be decoded
     */
    String getFilename(String pRelativePath) throws UnsupportedEncodingException;

    /**
     * @param pApplicationFile a file
     * @return the folder of its install path
     */
    String getFilepath(ApplicationFile pApplicationFile);

    /**
     * @param pBaseUrl the base URL
     * @param pRelativeUrl a URL relative to it
     * @return the joined URL
     * @throws MalformedURLException if the result is no URL
     */
    URL getFullUrl(String pBaseUrl, String pRelativeUrl) throws MalformedURLException;

    /**
     * @param pManifestFile the manifest
     * @return its version
     * @throws IOException if it cannot be read
     */
    String getVersionFromManifest(Path pManifestFile) throws IOException;
}
