// Stand-in for the maker's HTTP client library: the connection settings it reads.
package com.sonymobile.swup.network.httpclient.api;

/**
 * Settings of connections to a server.
 */
public interface CommunicationConfiguration {

    /** @return true if certificates are pinned */
    boolean isCertificatePinningUsed();

    /** @return the user agent, or null */
    String getUserAgent();

    /** @return the user name */
    String getUsername();

    /** @return the password */
    String getPassword();

    /** @return the read timeout in milliseconds */
    int getSocketTimeout();

    /** @return the connect timeout in milliseconds */
    int getConnectionTimeout();

    /** @return the scheme */
    String getScheme();

    /** @return the host */
    String getHost();

    /** @return the port */
    int getPort();

    /** @return the most connections at once */
    int getMaxNbrConnections();
}
