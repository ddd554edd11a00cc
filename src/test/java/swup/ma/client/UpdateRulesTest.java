/*
 * Covers the switches and failure paths the jobs rely on: the version check and download and apply
 * preferences turned off, blocking file names, a missing server manifest, a file or manifest that
 * fails verification, a second update while one runs, manifests that need no actions, and the
 * protocol helpers that join URLs and take file names. Each test uses the shared host and
 * temporary folders from BundleTest, which also clears the preferences set here.
 */
package swup.ma.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.UpdateStatus;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.AbstractConnectionEvents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The rules and error paths that the jobs rest on.
 */
class UpdateRulesTest extends BundleTest {

    @Test
    void versionCheckOffGivesNoUpdate() throws Exception {
        publish("2.0", serve("bin/app.jar", "app.jar", "application"));
        // Even with a newer version published, the check reports nothing when turned off.
        System.setProperty("application.update/version.check", "false");
        assertEquals(UpdateStatus.NO_UPDATE, updater().checkForNewVersion());
    }

    @Test
    void aBlockingNameThatADownloadMatchesBlocksTheUpdate() throws Exception {
        publish("2.0", serve("bin/App.exe", "App.exe", "application"));
        ApplicationUpdater vUpdater = updater();
        // Names match download file names ignoring case: "app.exe" blocks App.exe, and one match
        // among several names is enough.
        assertEquals(UpdateStatus.UPDATE_BLOCKED, vUpdater.checkForNewVersion("other.dll", "app.exe"));
        assertEquals(UpdateStatus.UPDATE_BLOCKED, vUpdater.checkForNewVersion("app.exe"));
        assertEquals(UpdateStatus.UPDATE_AVAILABLE, updater().checkForNewVersion("other.dll"));
    }

    @Test
    void downloadOffDownloadsNothing() throws Exception {
        publish("2.0", serve("bin/app.jar", "app.jar", "application"));
        System.setProperty("application.update/download", "false");
        // With download off, update gives false before writing anything, so neither the updates
        // nor the settings folder exists.
        assertFalse(update());
        assertFalse(Files.exists(appData("updates")));
        assertFalse(Files.exists(appData("settings")));
    }

    @Test
    void applyOffDownloadsButDoesNotRestart() throws Exception {
        publish("2.0", serve("bin/app.jar", "app.jar", "application"));
        System.setProperty("application.update/apply", "false");
        // Files are downloaded, but without apply the restarter is never called and update gives
        // false.
        assertFalse(update());
        assertTrue(Files.exists(appData("updates/app.jar")));
        assertEquals(List.of(), aRestarts);
    }

    @Test
    void noManifestOnTheServerGivesFalse() throws Exception {
        // The server folder is empty here, and a missing manifest gives false instead of an
        // exception.
        assertFalse(update());
        assertEquals(List.of(), aRestarts);
    }

    @Test
    void aFileOrManifestThatDoesNotMatchFailsTheUpdate() throws Exception {
        List<String> vEvents = new ArrayList<>();
        // Ranking 100 outranks the host's EventService, registered with the default ranking 0, so
        // a lookup of the best EventService gets this recorder.
        ServiceRegistration<?> vRegistration = host().getBundleContext().registerService(EventService.class,
            pEvent -> vEvents.add(((AbstractConnectionEvents) pEvent).getType()),
            new Hashtable<>(Map.of(Constants.SERVICE_RANKING, 100)));
        try {
            publish("2.0", serve("bin/app.jar", "app.jar", "application"));
            // Same 11 bytes as the signed content but a different MD5, so the size check passes
            // and the checksum check fails.
            Files.writeString(server("files/app.jar"), "APPLICATION");
            assertThrows(IOException.class, this::update);
            assertFalse(Files.exists(appData("settings/update-application.json.tmp")));
            // A failed download reports Online then Offline (Connection_Lost).
            assertEquals(List.of("Online", "Offline (Connection_Lost)"), vEvents);

            Path vManifest = server("manifest.json");
            // The signature was made over text containing "2.0", so changing the version breaks
            // manifest verification.
            Files.writeString(vManifest, Files.readString(vManifest).replace("\"2.0\"", "\"3.0\""));
            assertThrows(IOException.class, this::update);
        } finally {
            vRegistration.unregister();
        }
        assertEquals(List.of(), aRestarts);
    }

    @Test
    void aSecondUpdateWhileOneRunsGivesFalse() throws Exception {
        publish("2.0", serve("bin/app.jar", "app.jar", "application"));
        // vStarted tells the test the first update has reached its progress monitor; vRelease
        // holds it there until the test lets go.
        CountDownLatch vStarted = new CountDownLatch(1);
        CountDownLatch vRelease = new CountDownLatch(1);
        CompletableFuture<Boolean> vFirst = CompletableFuture.supplyAsync(() -> {
            try {
                return update((pName, pWork, pCancelable) -> {
                    vStarted.countDown();
                    try {
                        vRelease.await();
                    } catch (InterruptedException pEx) {
                        Thread.currentThread().interrupt();
                    }
                });
            } catch (IOException pEx) {
                // The supplier cannot throw a checked exception, so it is wrapped.
                throw new IllegalStateException(pEx);
            }
        });
        try {
            assertTrue(vStarted.await(10, TimeUnit.SECONDS));
            assertTrue(updater().isBusy());
            // The second update must return false at once while the first is held; the preemptive
            // timeout fails the test if it blocks instead.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> update()));
        } finally {
            // Released in finally so the first update's thread is never left waiting after a
            // failed assertion.
            vRelease.countDown();
        }
        assertTrue(vFirst.get(10, TimeUnit.SECONDS));
        assertFalse(updater().isBusy());
        // Only the first update restarted, once for each callback.
        assertEquals(List.of("aboutToLaunchUpdate", "shutdownForRestart"), aRestarts);
    }

    @Test
    void anotherNameOrTheSameVersionGivesNoActions() throws Exception {
        Path vInstalled = aDir.resolve("installed.json");
        Path vServer = aDir.resolve("server.json");
        Files.writeString(vServer, manifest("client", "2.0", "", entry("lib/a.jar", "a.jar", 1, "a", "s")));
        // A manifest with another name gives no actions even with a lower version.
        Files.writeString(vInstalled, manifest("other", "1.0", ""));
        assertEquals(List.of(), protocol().calculateUpdateActions(vInstalled.toFile(), vServer.toFile(), null));
        // The same version on both sides gives no actions.
        Files.writeString(vInstalled, manifest("client", "2.0", ""));
        assertEquals(List.of(), protocol().calculateUpdateActions(vInstalled.toFile(), vServer.toFile(), null));
    }

    @Test
    void fullUrlJoinsWithOneSlash() throws Exception {
        // Exactly one slash joins base and path, whether either side, or both, carry it.
        assertEquals("http://h/a/f", protocol().getFullUrl("http://h/a/", "/f").toString());
        assertEquals("http://h/a/f", protocol().getFullUrl("http://h/a", "f").toString());
        assertEquals("http://h/a/f", protocol().getFullUrl("http://h/a", "/f").toString());
    }

    @Test
    void filenameIsTheDecodedPartAfterTheLastSlash() throws Exception {
        // The %20 is decoded and the folder part is dropped; a name with no slash is returned
        // whole, decoded.
        assertEquals("my file.jar", protocol().getFilename("lib/my%20file.jar"));
        assertEquals("my file.jar", protocol().getFilename("my%20file.jar"));
    }
}
