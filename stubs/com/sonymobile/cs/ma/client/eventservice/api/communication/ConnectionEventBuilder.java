// Stand-in for the maker's event service API: creates connection events.
package com.sonymobile.cs.ma.client.eventservice.api.communication;

/**
 * Creates connection events.
 */
public final class ConnectionEventBuilder {

    private ConnectionEventBuilder() {
    }

    /**
     * @return an online event
     */
    public static OnlineEvent createOnlineEvent() {
        return new OnlineEvent();
    }

    /**
     * @param pCause why the server was not reached
     * @return an offline event
     */
    public static OfflineEvent createOfflineEvent(OfflineEvent.Cause pCause) {
        return new OfflineEvent(pCause);
    }
}
