/*
 * Boots one OSGi host the first time any test in the JVM runs and reuses it for every later test,
 * while each test points the update preferences, the app data folder and the public key path at
 * its own temporary folder. Before each test the public half of the shared RSA pair is written as
 * PEM and configure sets the client info again; after each test the update switches that tests may
 * set are cleared. The helpers build manifest JSON, sign it with the private half and place files
 * under a server folder that the file scheme reads. Tests then publish, check and update through
 * the handler's updater.
 */
package swup.ma.client;

import clienthost.ClientHost;

import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.ma.client.api.UpdateApplicationHandlerService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationRestarter;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationUpdater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the bundle once in Equinox through the client stand-in and gives each test its own update
 * folder, app data folder and key.
 */
abstract class BundleTest {

    /**
     * Static, so one framework serves all subclasses and tests; JUnit makes a new instance per
     * test, and only the first configureClient creates it.
     */
    private static ClientHost aHost;
    /**
     * Set once as client.root, which ClientHost turns into osgi.install.area; install paths in
     * paths.tmp are resolved against it.
     */
    static Path aRoot;
    /**
     * One pair for the whole run: sign uses the private half and every test writes the public half
     * to its own public.pem, so signatures verify in any test.
     */
    private static KeyPair aKeys;

    @TempDir
    Path aDir;
    /**
     * Records restarter callbacks in call order; a thread-safe list because an update can run on a
     * pool thread, as in the concurrent update test.
     */
    final List<String> aRestarts = new CopyOnWriteArrayList<>();

    @BeforeEach
    void configureClient() throws Exception {
        // Set before every test because aDir differs each time; ClientHost's SecurityService reads
        // client.publickey on each call, so the new path takes effect without restarting.
        System.setProperty("uac.appdata", aDir.resolve("appdata").toString());
        System.setProperty("application.update/scheme", "file");
        System.setProperty("application.update/host", aDir.resolve("server").toString());
        System.setProperty("client.publickey", aDir.resolve("public.pem").toString());
        if (aHost == null) {
            aKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            aRoot = Files.createTempDirectory("client-root");
            // Must precede the ClientHost constructor, which reads client.root when it builds the
            // framework config.
            System.setProperty("client.root", aRoot.toString());
            aHost = new ClientHost();
        }
        // MIME Base64 of the X.509 key between PEM lines; HostManifestService strips the header
        // lines and all whitespace before decoding.
        Files.writeString(aDir.resolve("public.pem"), "-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(aKeys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        aHost.configure();
    }

    @AfterEach
    void resetPreferences() {
        // Only these switches are set by tests; clearing them keeps one test's setting from
        // leaking into later tests on the shared host.
        for (String vKey : List.of("download", "apply", "version.check", "version.check.interval")) {
            System.clearProperty("application.update/" + vKey);
        }
    }

    static ClientHost host() {
        return aHost;
    }

    static UpdateApplicationHandlerService handler() {
        return aHost.getService(UpdateApplicationHandlerService.class);
    }

    static UpdateApplicationProtocolService protocol() {
        return aHost.getService(UpdateApplicationProtocolService.class);
    }

    static ApplicationUpdater updater() {
        // Throws NoSuchElementException if the handler offers no updater.
        return handler().getApplicationUpdater().orElseThrow();
    }

    boolean update() throws Exception {
        // A progress monitor that ignores every task.
        return update((pName, pWork, pCancelable) -> { });
    }

    boolean update(ProgressMonitor pProgressMonitor) throws IOException {
        // Each callback appends its own name, so tests can assert both the order and the absence
        // of restarts; "update" is the task name handed to the updater.
        return updater().update(new ApplicationRestarter() {
            @Override
            public void aboutToLaunchUpdate() {
                aRestarts.add("aboutToLaunchUpdate");
            }

            @Override
            public void shutdownForRestart() {
                aRestarts.add("shutdownForRestart");
            }
        }, pProgressMonitor, "update");
    }

    Path appData(String pPath) {
        return aDir.resolve("appdata").resolve(pPath);
    }

    Path server(String pPath) {
        return aDir.resolve("server/client/update-application/windows").resolve(pPath);
    }

    static String entry(String pInstallPath, String pDownloadName, long pSize, String pMd5, String pSignature) {
        // Values are inserted unescaped, so none may contain a quote or backslash.
        return String.format("{\"relativeInstallPath\": \"%s\", \"relativeDownloadUrl\": \"files/%s\", "
            + "\"sizeInBytes\": %d, \"md5Checksum\": \"%s\", \"sha256Signature\": \"%s\"}", pInstallPath,
            pDownloadName, pSize, pMd5, pSignature);
    }

    static String manifest(String pName, String pVersion, String pSignature, String... pEntries) {
        return "{\"updateApplication\": {\"name\": \"" + pName + "\", \"version\": \"" + pVersion
            + "\", \"sha256Signature\": \"" + pSignature + "\", \"applicationFiles\": ["
            + String.join(", ", pEntries) + "]}}";
    }

    /** Puts a signed file on the server and gives its manifest entry. */
    String serve(String pInstallPath, String pDownloadName, String pContent) throws Exception {
        // Size is the UTF-8 byte count, e.g. "application" gives 11.
        byte[] vContent = pContent.getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(server("files"));
        Files.write(server("files/" + pDownloadName), vContent);
        // Lowercase hex MD5 of exactly the bytes written to the server.
        return entry(pInstallPath, pDownloadName, vContent.length,
            HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(vContent)), sign(vContent));
    }

    /** Puts the signed manifest of the client on the server. */
    void publish(String pVersion, String... pEntries) throws Exception {
        Files.createDirectories(server("manifest.json").getParent());
        // The signature covers the manifest text with an empty signature value; the verifier
        // blanks the quoted signature to rebuild these exact bytes, so both calls must produce
        // identical text apart from it.
        String vBlank = manifest("client", pVersion, "", pEntries);
        Files.writeString(server("manifest.json"),
            manifest("client", pVersion, sign(vBlank.getBytes(StandardCharsets.UTF_8)), pEntries));
    }

    private static String sign(byte[] pContent) throws Exception {
        // Standard Base64 without line breaks, matching the decoder used for verification.
        Signature vSignature = Signature.getInstance("SHA256withRSA");
        vSignature.initSign(aKeys.getPrivate());
        vSignature.update(pContent);
        return Base64.getEncoder().encodeToString(vSignature.sign());
    }
}
