// Stand-in for the maker's client API: the client's service that downloads and verifies files.
package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

/**
 * Downloads manifests and the files they name, and verifies them.
 */
public interface ManifestService {

    /**
     * Downloads a manifest.
     *
     * @param pUrl the manifest's URL
     * @param pTarget the file to write
     * @param pLastModified the last-modified time of the last download, -1 if unknown
     * @return the new last-modified time, -1 if unknown
     * @throws IOException if the download fails; FileNotFoundException if there is no manifest
     */
    long downloadManifestFile(URL pUrl, Path pTarget, long pLastModified) throws IOException;

    /**
     * Downloads a file and verifies its size, MD5 checksum and signature.
     *
     * @param pFileDownloaderFactory the client's downloads
     * @param pName the file's name
     * @param pUrl the file's URL
     * @param pSize the expected size
     * @param pTarget the file to write
     * @param pMd5Checksum the expected MD5 checksum, in hex
     * @param pSha256Signature the Base64 SHA256withRSA signature
     * @param pPublicKeyPath the public key
     * @param pProgressMonitor the progress monitor
     * @throws IOException if the download fails or the file is not verified
     */
    void downloadFile(FileDownloaderFactory pFileDownloaderFactory, String pName, URL pUrl, long pSize, File pTarget,
        String pMd5Checksum, String pSha256Signature, Path pPublicKeyPath, ProgressMonitor pProgressMonitor)
        throws IOException;

    /**
     * Verifies the signature of a manifest.
     *
     * @param pManifest the manifest
     * @param pSha256Signature its Base64 SHA256withRSA signature
     * @param pPublicKeyPath the public key
     * @throws IOException if the manifest is not verified
     */
    void verifyManifest(File pManifest, String pSha256Signature, Path pPublicKeyPath) throws IOException;
}
