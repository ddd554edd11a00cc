// Stand-in for the maker's client API: what an update does with one file.
package com.sonymobile.cs.ma.client.api.updateapplicationprotocol;

import java.util.Objects;

/**
 * A download or a delete of a file. Equal when file and action are.
 */
public class UpdateFileAction {

    /**
     * What is done with the file.
     */
    public enum FileAction {
        /** The file is downloaded. */
        DOWNLOAD_FILE,
        /** The file is deleted. */
        DELETE_FILE
    }

    private final ApplicationFile aApplicationFile;
    private final FileAction aFileAction;

    /**
     * @param pApplicationFile the file
     * @param pFileAction what is done with it
     */
    public UpdateFileAction(ApplicationFile pApplicationFile, FileAction pFileAction) {
        aApplicationFile = pApplicationFile;
        aFileAction = pFileAction;
    }

    /** @return the file */
    public ApplicationFile getApplicationFile() {
        return aApplicationFile;
    }

    /** @return what is done with it */
    public FileAction getFileAction() {
        return aFileAction;
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof UpdateFileAction
            && Objects.equals(aApplicationFile, ((UpdateFileAction) pOther).aApplicationFile)
            && aFileAction == ((UpdateFileAction) pOther).aFileAction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(aApplicationFile, aFileAction);
    }
}
