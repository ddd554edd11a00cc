// Stand-in for the maker's event service API: the client's event bus.
package com.sonymobile.cs.ma.client.eventservice.api;

/**
 * Posts events to the client.
 */
public interface EventService {

    /**
     * @param pEvent the event to post
     */
    void postEvent(AbstractEvent pEvent);
}
