// Stand-in for the maker's client API: a file of an update manifest (Gson model).
package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

import java.util.Objects;

/**
 * A file that a manifest names. Two files are equal when all their fields are.
 */
public class ApplicationFile {

    private String relativeInstallPath;
    private String relativeDownloadUrl;
    private long sizeInBytes;
    private String md5Checksum;
    private String sha256Signature;
    private boolean applytoStandardUserArea;

    /** @return the install path, relative to the install folder */
    public String getRelativeInstallPath() {
        return relativeInstallPath;
    }

    /** @return the download URL, relative to the manifest's folder */
    public String getRelativeDownloadUrl() {
        return relativeDownloadUrl;
    }

    /** @return the size */
    public long getSizeInBytes() {
        return sizeInBytes;
    }

    /** @return the MD5 checksum, in hex */
    public String getMd5Checksum() {
        return md5Checksum;
    }

    /** @return the Base64 SHA256withRSA signature */
    public String getSha256Signature() {
        return sha256Signature;
    }

    /** @return true if the file goes to the standard user's folder, not the install folder */
    public boolean isApplytoStandardUserArea() {
        return applytoStandardUserArea;
    }

    @Override
    public boolean equals(Object pOther) {
        if (!(pOther instanceof ApplicationFile)) {
            return false;
        }
        ApplicationFile vOther = (ApplicationFile) pOther;
        return Objects.equals(relativeInstallPath, vOther.relativeInstallPath)
            && Objects.equals(relativeDownloadUrl, vOther.relativeDownloadUrl) && sizeInBytes == vOther.sizeInBytes
            && Objects.equals(md5Checksum, vOther.md5Checksum)
            && Objects.equals(sha256Signature, vOther.sha256Signature)
            && applytoStandardUserArea == vOther.applytoStandardUserArea;
    }

    @Override
    public int hashCode() {
        return Objects.hash(relativeInstallPath, relativeDownloadUrl, sizeInBytes, md5Checksum, sha256Signature,
            applytoStandardUserArea);
    }
}
