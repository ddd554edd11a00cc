// Stand-in for the client program that loads the bundle: runs it in Equinox, provides the host services, drives its jobs.
package clienthost;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.api.SecurityService;
import com.sonymobile.cs.ma.client.api.UpdateApplicationHandlerService;
import com.sonymobile.cs.ma.client.api.client.ClientInfo;
import com.sonymobile.cs.ma.client.api.client.ClientVersion;
import com.sonymobile.cs.ma.client.api.updateapplicationhandler.ApplicationRestarter;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.AbstractConnectionEvents;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts Equinox with the bundles on the class path and the product bundle (system property
 * "client.bundle"), registers the client's ManifestService, SecurityService and EventService, sets
 * the client info from system properties and runs the commands url, interval, check [blocking
 * names], update and post-update.
 */
public final class ClientHost {

    private static final List<String> COMMANDS = List.of("url", "interval", "check", "update", "post-update");

    /** The client's restarter prints the calls it gets. */
    private static final ApplicationRestarter RESTARTER = new ApplicationRestarter() {
        @Override
        public void aboutToLaunchUpdate() {
            System.out.println("restarter: aboutToLaunchUpdate");
        }

        @Override
        public void shutdownForRestart() {
            System.out.println("restarter: shutdownForRestart");
        }
    };

    /** The client's progress monitor prints the tasks it is told of. */
    private static final ProgressMonitor PROGRESS_MONITOR = (pName, pTotalWork, pCancelable) -> System.out
        .println("progress: " + pName + ", " + pTotalWork + " units");

    private final Framework aFramework;

    /**
     * Starts the framework and the bundles and sets the client info.
     *
     * @throws Exception if the framework or a bundle does not start
     */
    public ClientHost() throws Exception {
        String vBundle = System.getProperty("client.bundle", "target/swup.ma.client.updateapplicationhandler.jar");
        String vImports;
        try (JarFile vJarFile = new JarFile(vBundle)) {
            vImports = vJarFile.getManifest().getMainAttributes().getValue(Constants.IMPORT_PACKAGE);
        }
        Map<String, String> vConfig = new HashMap<>();
        // As in an Equinox launch, the framework properties such as osgi.os are system properties.
        vConfig.put("osgi.framework.useSystemProperties", "true");
        vConfig.put(Constants.FRAMEWORK_STORAGE, System.getProperty("java.io.tmpdir") + "/clienthost-osgi");
        vConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        vConfig.put("osgi.install.area", new File(System.getProperty("client.root", ".")).toURI().toString());
        // The stand-in packages that the bundle imports come from this class path.
        vConfig.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
            Arrays.stream(ManifestElement.parseHeader(Constants.IMPORT_PACKAGE, vImports))
                .map(ManifestElement::getValue).filter(pName -> pName.startsWith("com.sony"))
                .collect(Collectors.joining(",")));
        aFramework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(vConfig);
        aFramework.start();
        try {
            BundleContext vContext = aFramework.getBundleContext();
            vContext.registerService(ManifestService.class, new HostManifestService(), null);
            vContext.registerService(SecurityService.class,
                () -> Paths.get(System.getProperty("client.publickey", "public.pem")), null);
            vContext.registerService(EventService.class, pEvent -> System.out.println("event: "
                + (pEvent instanceof AbstractConnectionEvents ? ((AbstractConnectionEvents) pEvent).getType() : pEvent)),
                null);
            List<Bundle> vBundles = new ArrayList<>();
            for (URL vManifest : Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF"))) {
                if (!"jar".equals(vManifest.getProtocol())) {
                    continue;
                }
                JarURLConnection vJar = (JarURLConnection) vManifest.openConnection();
                String vName = vJar.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
                // The framework's own jar is the system bundle.
                if (vName != null && !vName.split(";")[0].equals(aFramework.getSymbolicName())) {
                    vBundles.add(vContext.installBundle(vJar.getJarFileURL().toString()));
                }
            }
            Bundle vProduct = vContext.installBundle(new File(vBundle).toURI().toString());
            vBundles.add(vProduct);
            aFramework.adapt(FrameworkWiring.class).resolveBundles(vBundles);
            for (Bundle vInstalled : vBundles) {
                if (vInstalled.getState() == Bundle.RESOLVED && vInstalled.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                    vInstalled.start(Bundle.START_ACTIVATION_POLICY);
                }
            }
            // Started again on its own, so that a bundle that did not resolve tells why.
            vProduct.start();
            configure();
        } catch (Exception pEx) {
            stop();
            throw pEx;
        }
    }

    /**
     * Sets the client info from the system properties client.name, client.version, client.exec and
     * client.gui.
     */
    public void configure() {
        ClientInfo vClientInfo = new ClientInfo(System.getProperty("client.name", "client"),
            new ClientVersion(System.getProperty("client.version", "1.0")),
            System.getProperty("client.exec", "client.exe"),
            Boolean.parseBoolean(System.getProperty("client.gui", "true")));
        getService(UpdateApplicationHandlerService.class).setClientInfo(vClientInfo, new FileDownloaderFactory() {
        });
    }

    /**
     * @return the context of the system bundle
     */
    public BundleContext getBundleContext() {
        return aFramework.getBundleContext();
    }

    /**
     * @param <T> the service type
     * @param pClass the service interface
     * @return the service
     */
    public <T> T getService(Class<T> pClass) {
        return getBundleContext().getService(getBundleContext().getServiceReference(pClass));
    }

    /**
     * Stops the framework.
     *
     * @throws Exception if it does not stop
     */
    public void stop() throws Exception {
        aFramework.stop();
        aFramework.waitForStop(10000);
    }

    /**
     * Runs a command and prints its result.
     *
     * @param pCommand the command
     * @param pArguments the blocking file names of check
     * @throws IOException if an update fails
     */
    public void run(String pCommand, String... pArguments) throws IOException {
        UpdateApplicationHandlerService vService = getService(UpdateApplicationHandlerService.class);
        switch (pCommand) {
            case "url" -> System.out.println("url: " + vService.getApplicationUpdateUrl().orElse(null));
            case "interval" -> System.out.println("interval: " + vService.getPeriodicUpdateInterval());
            case "check" -> System.out.println("check: "
                + vService.getApplicationUpdater().orElseThrow().checkForNewVersion(pArguments));
            case "update" -> System.out.println("update: " + vService.getApplicationUpdater().orElseThrow()
                .update(RESTARTER, PROGRESS_MONITOR, "Downloading the update"));
            case "post-update" -> {
                vService.performUpdate();
                System.out.println("post-update: done");
            }
            default -> throw new IllegalArgumentException("Unknown command " + pCommand + ", not one of " + COMMANDS);
        }
    }

    /**
     * Starts the client and runs the commands given, in order; the words after check up to the next
     * command are its blocking file names.
     *
     * @param pArgs the commands
     * @throws Exception if the client fails
     */
    public static void main(String[] pArgs) throws Exception {
        ClientHost vHost = new ClientHost();
        try {
            for (int vIndex = 0; vIndex < pArgs.length; vIndex++) {
                int vEnd = vIndex + 1;
                while (vEnd < pArgs.length && !COMMANDS.contains(pArgs[vEnd])) {
                    vEnd++;
                }
                try {
                    vHost.run(pArgs[vIndex], Arrays.copyOfRange(pArgs, vIndex + 1, vEnd));
                } catch (IOException pEx) {
                    System.out.println(pArgs[vIndex] + " failed: " + pEx);
                }
                vIndex = vEnd - 1;
            }
        } finally {
            vHost.stop();
        }
    }
}
