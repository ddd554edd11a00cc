/*
 * Runs each job of the update handler once through the shared host: service registration and
 * stored defaults at bundle start, the manifest URL from the client info, the version check, a
 * full update with restart, the post-update step, the check interval and the protocol service's
 * comparison of two manifests. Tests publish signed files into their server folder and then read
 * what the handler wrote under the app data folder.
 */
package swup.ma.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonymobile.cs.ma.client.api.UpdateApplicationHandlerService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.PostUpdateAction;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.UpdateStatus;
import com.sonymobile.cs.osgi.preferences.PreferenceKey;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * One test for each job: bundle start, configure, check, update, post-update, interval and the
 * protocol service.
 */
class UpdateJobsTest extends BundleTest {

    @Test
    void bundleStartRegistersBothServicesAndStoresTheDefaults() {
        BundleContext vContext = host().getBundleContext();
        assertNotNull(vContext.getServiceReference(UpdateApplicationHandlerService.class));
        assertNotNull(vContext.getServiceReference(UpdateApplicationProtocolService.class));
        // Read from DEFAULT scope with a fallback of 0, so getting 443 shows bundle start stored
        // the port default.
        assertEquals(443, PreferenceStorageProvider.getStorageService()
            .getIntegerValue(new PreferenceKey<>("application.update", "port", 0, PreferenceKey.ScopeType.DEFAULT)));
    }

    @Test
    void clientInfoGivesTheManifestUrlAndAnUpdater() throws Exception {
        // Scheme and host come from the per-test properties; the path below them is fixed by the
        // handler.
        assertEquals(new URL("file://" + aDir + "/server/client/update-application/windows/manifest.json").toString(),
            handler().getApplicationUpdateUrl().orElseThrow().toString());
        assertTrue(handler().getApplicationUpdater().isPresent());
    }

    @Test
    void checkFindsANewerVersion() throws Exception {
        publish("2.0", serve("bin/app.jar", "app.jar", "application"));
        // Version 2.0 is newer than the client version 1.0 that configure sets by default.
        assertEquals(UpdateStatus.UPDATE_AVAILABLE, updater().checkForNewVersion());
        // A truncated manifest makes the check report NO_UPDATE rather than throw.
        Files.writeString(server("manifest.json"), "{\"updateApplication\": {");
        assertEquals(UpdateStatus.NO_UPDATE, updater().checkForNewVersion());
    }

    @Test
    void updateDownloadsTheFilesWritesThePathsAndRestarts() throws Exception {
        // The second file is downloaded as updater.bin but installs as Update-x64.exe, which shows
        // the install name decides where it lands.
        publish("2.0", serve("bin/app.jar", "app.jar", "application"), serve("Update-x64.exe", "updater.bin", "updater"));
        assertTrue(update());
        assertEquals("application", Files.readString(appData("updates/app.jar")));
        assertEquals("updater", Files.readString(appData("updates/Update-x64.exe")));
        // The download name is not left behind as a file.
        assertFalse(Files.exists(appData("updates/updater.bin")));
        // Each line joins file name, download name, the task name passed to update, the install
        // folder (empty for a file at the root) and the absolute install path under aRoot;
        // compared as sets because line order is not asserted.
        assertEquals(Set.of("app.jar=app.jar=update=bin=" + aRoot.resolve("bin/app.jar"),
            "Update-x64.exe=updater.bin=update==" + aRoot.resolve("Update-x64.exe")),
            Set.copyOf(Files.readAllLines(appData("updates/paths.tmp"))));
        // The server manifest is kept as .tmp until post-update promotes it.
        assertTrue(Files.exists(appData("settings/update-application.json.tmp")));
        assertEquals(List.of("aboutToLaunchUpdate", "shutdownForRestart"), aRestarts);
    }

    @Test
    void postUpdateRunsTheActionsAndMovesTheManifest() throws Exception {
        List<String> vRun = new ArrayList<>();
        // Registered in the system bundle context and removed in finally, so later tests on the
        // shared host do not run it.
        ServiceRegistration<?> vRegistration =
            host().getBundleContext().registerService(PostUpdateAction.class, () -> vRun.add("action"), null);
        Files.createDirectories(appData("settings"));
        // Stands for a manifest left by an earlier update.
        Files.writeString(appData("settings/update-application.json.tmp"), "new manifest");
        try {
            host().configure();
            handler().performUpdate();
        } finally {
            vRegistration.unregister();
        }
        // The action ran once, and the .tmp manifest replaced the installed one.
        assertEquals(List.of("action"), vRun);
        assertEquals("new manifest", Files.readString(appData("settings/update-application.json")));
        assertFalse(Files.exists(appData("settings/update-application.json.tmp")));
    }

    @Test
    void intervalComesFromThePreference() {
        // 15 is the default; the property is read on each call and cleared after the test.
        assertEquals(15, handler().getPeriodicUpdateInterval());
        System.setProperty("application.update/version.check.interval", "30");
        assertEquals(30, handler().getPeriodicUpdateInterval());
    }

    @Test
    void protocolServiceCalculatesDownloadsDeletesAndReplacedPaths() throws Exception {
        Path vInstalled = aDir.resolve("installed.json");
        Path vServer = aDir.resolve("server.json");
        // Traced: a.jar keeps checksum "a" so gets no action, b.jar changes from b1 to b2 so is
        // downloaded, c.jar is gone so is deleted, d.jar is new so is downloaded.
        Files.writeString(vInstalled, manifest("client", "1.0", "", entry("app/a.jar", "a.jar", 1, "a", "s"),
            entry("lib/b.jar", "b.jar", 1, "b1", "s"), entry("lib/c.jar", "c.jar", 1, "c", "s")));
        Files.writeString(vServer, manifest("client", "2.0", "", entry("app/a.jar", "a.jar", 1, "a", "s"),
            entry("lib/b.jar", "b.jar", 1, "b2", "s"), entry("lib/d.jar", "d.jar", 1, "d", "s")));
        Set<String> vActions = protocol().calculateUpdateActions(vInstalled.toFile(), vServer.toFile(), null).stream()
            .map(pAction -> pAction.getFileAction() + " " + pAction.getApplicationFile().getMd5Checksum())
            .collect(Collectors.toSet());
        assertEquals(Set.of("DOWNLOAD_FILE b2", "DOWNLOAD_FILE d", "DELETE_FILE c"), vActions);
        // An unreadable installed manifest counts as none, so all three server files are to be
        // downloaded.
        Files.writeString(vInstalled, "{\"updateApplication\": {\"name\": \"client\"");
        assertEquals(3, protocol().getDownloadFiles(
            protocol().calculateUpdateActions(vInstalled.toFile(), vServer.toFile(), null)));
    }
}
