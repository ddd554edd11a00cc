package swup.ma.client.updateapplicationhandler;

import com.sonymobile.cs.osgi.preferences.PreferenceKey;

/**
 * Properties of the application update protocol.
 */
public final class UpdateProperties
{

    /**
     * All keys share this qualifier together with their own key name. Download, apply and version
     * check all default to enabled. The default port 443 is the standard https port, so changing
     * the scheme alone leaves a port that fits only https.
     */
    private static final String QUALIFIER = "application.update";

    /**
     * Enables the functionality of downloading a new update application version and metadata if available on the
     * server.
     */
    public static final PreferenceKey<Boolean> UPDATE_APPLICATION_DOWNLOAD =
            new PreferenceKey<Boolean>(QUALIFIER, "download", true, PreferenceKey.ScopeType.DEFAULT);

    /**
     * Enables the functionality of applying/installing the downloaded update.
     */
    public static final PreferenceKey<Boolean> APPLY_UPDATE =
            new PreferenceKey<Boolean>(QUALIFIER, "apply", true, PreferenceKey.ScopeType.DEFAULT);

    /**
     * Enables version check of the current update application against the version available on the server.
     */
    public static final PreferenceKey<Boolean> VERSION_CHECK =
            new PreferenceKey<Boolean>(QUALIFIER, "version.check", true, PreferenceKey.ScopeType.DEFAULT);

    /** Interval used for the version check. */
    public static final PreferenceKey<Long> VERSION_CHECK_INTERVAL =
            new PreferenceKey<Long>(QUALIFIER, "version.check.interval", 15L, PreferenceKey.ScopeType.DEFAULT);

    /** Maximum number of simultaneous connections to the server. */
    public static final PreferenceKey<Integer> MAX_NBR_SERVER_CONNECTIONS =
            new PreferenceKey<Integer>(QUALIFIER, "max.nbr.connections", 10, PreferenceKey.ScopeType.DEFAULT);

    /** Scheme used when forming the server Url: http/https */
    public static final PreferenceKey<String> SCHEME =
            new PreferenceKey<String>(QUALIFIER, "scheme", "https", PreferenceKey.ScopeType.DEFAULT);

    /** Host used when forming the server Url */
    public static final PreferenceKey<String> HOST =
            new PreferenceKey<String>(QUALIFIER, "host", "updates.vendor.example", PreferenceKey.ScopeType.DEFAULT);

    /** Port used when forming the server Url */
    public static final PreferenceKey<Integer> PORT =
            new PreferenceKey<Integer>(QUALIFIER, "port", 443, PreferenceKey.ScopeType.DEFAULT);

    /** Time to wait when creating a connection before a timeout exception will be sent. */
    public static final PreferenceKey<Integer> CONNECT_TIMEOUT =
            new PreferenceKey<Integer>(QUALIFIER, "connect.timeout", 45000, PreferenceKey.ScopeType.DEFAULT);

    /** Time to wait when reading from a connection before a timeout exception will be sent. */
    public static final PreferenceKey<Integer> READ_TIMEOUT =
            new PreferenceKey<Integer>(QUALIFIER, "read.timeout", 180000, PreferenceKey.ScopeType.DEFAULT);

    /**
     * Constructor.
     */
    private UpdateProperties()
    {
        // empty
    }
}
