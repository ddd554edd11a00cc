// Stand-in for the maker's client API: the version of the client.
package com.sonymobile.cs.ma.client.api.client;

/**
 * A client version.
 */
public class ClientVersion {

    private final String aVersion;

    /**
     * @param pVersion the version text
     */
    public ClientVersion(String pVersion) {
        aVersion = pVersion;
    }

    /**
     * @return the version text
     */
    public String getVersion() {
        return aVersion;
    }
}
