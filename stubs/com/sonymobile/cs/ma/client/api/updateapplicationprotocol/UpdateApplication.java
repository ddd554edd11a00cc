// Stand-in for the maker's client API: the content of an update manifest (Gson model).
package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

import java.util.List;

/**
 * A named, versioned and signed list of files.
 */
public class UpdateApplication {

    private String name;
    private String version;
    private String sha256Signature;
    private List<ApplicationFile> applicationFiles;

    /**
     * @param pName the name
     * @param pVersion the version
     * @param pApplicationFiles the files
     */
    public UpdateApplication(String pName, String pVersion, List<ApplicationFile> pApplicationFiles) {
        name = pName;
        version = pVersion;
        applicationFiles = pApplicationFiles;
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /** @return the version */
    public String getVersion() {
        return version;
    }

    /** @return the Base64 SHA256withRSA signature of the manifest, taken with this value blank */
    public String getSha256Signature() {
        return sha256Signature;
    }

    /** @return the files */
    public List<ApplicationFile> getApplicationFiles() {
        return applicationFiles;
    }
}
