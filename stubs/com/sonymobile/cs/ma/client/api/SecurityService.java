// Stand-in for the maker's client API: the client's security settings.
package com.sonymobile.cs.ma.client.api;

import java.nio.file.Path;

/**
 * Gives the client's keys.
 */
public interface SecurityService {

    /**
     * @return the file of the public key that verifies signatures
     */
    Path getPublicKeyPath();
}
