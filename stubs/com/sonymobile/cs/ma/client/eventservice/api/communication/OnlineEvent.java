// Stand-in for the maker's event service API: the server was reached.
package com.sonymobile.cs.ma.client.eventservice.api.communication;

/**
 * The server was reached.
 */
public class OnlineEvent extends AbstractConnectionEvents {

    /**
     * Creates the event.
     */
    public OnlineEvent() {
        super("Online");
    }
}
