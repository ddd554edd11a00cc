/*
 * Provides HTTP client settings and the update feature switches from the preference storage given
 * to the constructor. Each getter reads the storage at call time, except the base URL, which is
 * built once from scheme and host. Credentials are fixed empty strings, the user agent is null,
 * and certificate pinning is always reported as on.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonymobile.cs.osgi.preferences.PreferenceStorage;
import com.sonymobile.swup.network.httpclient.api.CommunicationConfiguration;

public class UACommunicationConfiguration implements CommunicationConfiguration {

    private final String aUpdateApplicationBaseUrl;

    private PreferenceStorage aPreferenceStore;

    public UACommunicationConfiguration(PreferenceStorage pPreferenceStorage) {
        aPreferenceStore = pPreferenceStorage;
        aUpdateApplicationBaseUrl = aPreferenceStore.getStringValue(UpdateProperties.SCHEME) + "://"
            + aPreferenceStore.getStringValue(UpdateProperties.HOST);
    }

    public String getUpdateApplicationUrl(String pFeature, String pOs) {
        return aUpdateApplicationBaseUrl + "/" + pFeature + "/update-application/" + pOs;
    }

    @Override
    public boolean isCertificatePinningUsed() {
        return true;
    }

    public boolean isDownloadEnabled() {
        // Checked in ApplicationUpdaterImpl.update before anything is downloaded.
        return aPreferenceStore.getBooleanValue(UpdateProperties.UPDATE_APPLICATION_DOWNLOAD);
    }

    public boolean isApplyEnabled() {
        // Checked after updates are fetched. When false, the updater is not launched.
        return aPreferenceStore.getBooleanValue(UpdateProperties.APPLY_UPDATE);
    }

    public boolean isVersionCheckEnabled() {
        // Checked by UpdateChecker before it uses its cached result, so turning this off makes
        // every check report NO_UPDATE.
        return aPreferenceStore.getBooleanValue(UpdateProperties.VERSION_CHECK);
    }

    public long getPeriodicVersionCheckInterval() {
        // Passed unchanged to UpdateApplicationHandlerServiceImpl.getPeriodicUpdateInterval. Its
        // unit is whatever the preference stores.
        return aPreferenceStore.getLongValue(UpdateProperties.VERSION_CHECK_INTERVAL);
    }

    @Override
    public String getUserAgent() {
        return null;
    }

    @Override
    public String getUsername() {
        return "";
    }

    @Override
    public int getSocketTimeout() {
        return aPreferenceStore.getIntegerValue(UpdateProperties.READ_TIMEOUT);
    }

    @Override
    public String getScheme() {
        return aPreferenceStore.getStringValue(UpdateProperties.SCHEME);
    }

    @Override
    public int getPort() {
        return aPreferenceStore.getIntegerValue(UpdateProperties.PORT);
    }

    @Override
    public String getPassword() {
        return "";
    }

    @Override
    public String getHost() {
        return aPreferenceStore.getStringValue(UpdateProperties.HOST);
    }

    @Override
    public int getConnectionTimeout() {
        return aPreferenceStore.getIntegerValue(UpdateProperties.CONNECT_TIMEOUT);
    }

    @Override
    public int getMaxNbrConnections() {
        return aPreferenceStore.getIntegerValue(UpdateProperties.MAX_NBR_SERVER_CONNECTIONS);
    }
}
