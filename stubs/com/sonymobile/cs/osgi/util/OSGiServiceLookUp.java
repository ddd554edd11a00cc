// Stand-in for the maker's OSGi utility library: looks up a service.
package com.sonymobile.cs.osgi.util;

/**
 * Looks up services.
 */
public interface OSGiServiceLookUp {

    /**
     * @param <T> the service type
     * @param pClass the service interface
     * @return the service, or null when none is registered
     */
    <T> T getService(Class<T> pClass);
}
