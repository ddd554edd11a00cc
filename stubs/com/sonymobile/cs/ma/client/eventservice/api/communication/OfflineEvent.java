// Stand-in for the maker's event service API: the server was not reached.
package com.sonymobile.cs.ma.client.eventservice.api.communication;

/**
 * The server was not reached; the type names the cause.
 */
public class OfflineEvent extends AbstractConnectionEvents {

    /**
     * Why the server was not reached.
     */
    public enum Cause {
        /** The connection failed. */
        Connection_Lost
    }

    /**
     * @param pCause why the server was not reached
     */
    public OfflineEvent(Cause pCause) {
        super("Offline (" + pCause + ")");
    }
}
