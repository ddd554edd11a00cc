package swup.ma.client.updateapplicationhandler;

/**
 * Error codes that the update application handler logs with its warnings.
 */
public final class UpdateErrorCodes {

    /** The update check failed. */
    public static final String EC_B3_001 = "EC_B3_001";

    /** Applying an update failed. */
    public static final String EC_B3_006 = "EC_B3_006";

    private UpdateErrorCodes() {
    }
}
