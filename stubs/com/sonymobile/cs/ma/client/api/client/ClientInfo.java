// Stand-in for the maker's client API: what the client tells of itself.
package com.sonymobile.cs.ma.client.api.client;

/**
 * The client that is updated.
 */
public class ClientInfo {

    private final String aUpdateApplicationName;
    private final ClientVersion aVersion;
    private final String aExecName;
    private final boolean aUsingGUI;

    /**
     * @param pUpdateApplicationName the name of the update application on the server
     * @param pVersion the installed version
     * @param pExecName the client's executable
     * @param pUsingGUI true if the client has a GUI
     */
    public ClientInfo(String pUpdateApplicationName, ClientVersion pVersion, String pExecName, boolean pUsingGUI) {
        aUpdateApplicationName = pUpdateApplicationName;
        aVersion = pVersion;
        aExecName = pExecName;
        aUsingGUI = pUsingGUI;
    }

    /** @return the name of the update application on the server */
    public String getUpdateApplicationName() {
        return aUpdateApplicationName;
    }

    /** @return the installed version */
    public ClientVersion getVersion() {
        return aVersion;
    }

    /** @return the client's executable */
    public String getExecName() {
        return aExecName;
    }

    /** @return true if the client has a GUI */
    public boolean isUsingGUI() {
        return aUsingGUI;
    }
}
