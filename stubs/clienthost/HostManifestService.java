// Stand-in for the client program's ManifestService: downloads over file: and http: URLs and verifies what it gets.
package clienthost;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.ma.client.api.ManifestService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Downloads manifests and files, and checks their sizes, MD5 checksums and SHA256withRSA signatures
 * against a PEM public key.
 */
public class HostManifestService implements ManifestService {

    @Override
    public long downloadManifestFile(URL pUrl, Path pTarget, long pLastModified) throws IOException {
        URLConnection vConnection = pUrl.openConnection();
        if (pLastModified != -1) {
            vConnection.setIfModifiedSince(pLastModified);
        }
        Files.createDirectories(pTarget.toAbsolutePath().getParent());
        try (InputStream vInput = vConnection.getInputStream()) {
            Files.copy(vInput, pTarget, StandardCopyOption.REPLACE_EXISTING);
        }
        long vLastModified = vConnection.getLastModified();
        return vLastModified == 0 ? -1 : vLastModified;
    }

    @Override
    public void downloadFile(FileDownloaderFactory pFileDownloaderFactory, String pName, URL pUrl, long pSize,
        File pTarget, String pMd5Checksum, String pSha256Signature, Path pPublicKeyPath,
        ProgressMonitor pProgressMonitor) throws IOException {
        downloadManifestFile(pUrl, pTarget.toPath(), -1);
        byte[] vContent = Files.readAllBytes(pTarget.toPath());
        if (vContent.length != pSize) {
            throw new IOException(pName + " has " + vContent.length + " bytes, not " + pSize);
        }
        try {
            String vMd5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(vContent));
            if (!vMd5.equalsIgnoreCase(pMd5Checksum)) {
                throw new IOException("MD5 checksum of " + pName + " does not match");
            }
        } catch (GeneralSecurityException pEx) {
            throw new IOException(pEx);
        }
        verify(pName, vContent, pSha256Signature, pPublicKeyPath);
    }

    @Override
    public void verifyManifest(File pManifest, String pSha256Signature, Path pPublicKeyPath) throws IOException {
        // The signature is taken over the manifest with its own signature value blank.
        String vBlanked = Files.readString(pManifest.toPath()).replace("\"" + pSha256Signature + "\"", "\"\"");
        verify(pManifest.getName(), vBlanked.getBytes(StandardCharsets.UTF_8), pSha256Signature, pPublicKeyPath);
    }

    private static void verify(String pName, byte[] pContent, String pSha256Signature, Path pPublicKeyPath)
        throws IOException {
        String vKey = Files.readString(pPublicKeyPath).replaceAll("-----[A-Z ]+-----|\\s", "");
        try {
            Signature vSignature = Signature.getInstance("SHA256withRSA");
            vSignature.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(vKey))));
            vSignature.update(pContent);
            if (pSha256Signature == null || !vSignature.verify(Base64.getDecoder().decode(pSha256Signature))) {
                throw new IOException("Signature of " + pName + " does not match");
            }
        } catch (GeneralSecurityException | IllegalArgumentException pEx) {
            throw new IOException("Signature of " + pName + " cannot be checked", pEx);
        }
    }
}
