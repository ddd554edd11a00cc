// Stand-in for the maker's event service API: the base of all events.
package com.sonymobile.cs.ma.client.eventservice.api;

/**
 * An event posted on the client's event bus.
 */
public abstract class AbstractEvent {
}
