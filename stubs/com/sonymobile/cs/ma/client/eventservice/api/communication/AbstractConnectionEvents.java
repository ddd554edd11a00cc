// Stand-in for the maker's event service API: the base of connection events.
package com.sonymobile.cs.ma.client.eventservice.api.communication;

import com.sonymobile.cs.ma.client.eventservice.api.AbstractEvent;

/**
 * An event that tells whether the server is reached.
 */
public abstract class AbstractConnectionEvents extends AbstractEvent {

    private final String aType;

    /**
     * @param pType the type of the event
     */
    protected AbstractConnectionEvents(String pType) {
        aType = pType;
    }

    /**
     * @return the type of the event
     */
    public String getType() {
        return aType;
    }
}
