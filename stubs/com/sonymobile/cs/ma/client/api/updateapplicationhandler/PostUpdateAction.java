// Stand-in for the maker's client API: an action registered to run after an update.
package com.sonymobile.cs.ma.client.api.updateapplicationhandler;

import java.io.IOException;

/**
 * Runs after an update was installed.
 */
public interface PostUpdateAction {

    /**
     * @throws IOException if the action fails
     */
    void performAction() throws IOException;
}
