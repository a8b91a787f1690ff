/*
 * Runs the bundle Activator inside a real Felix framework whose cache is wiped on first init, and
 * checks the whole lifecycle. start must publish a MonitoringServiceImpl under the
 * MonitoringService name, register it and an in-memory service with ServiceFactory, load the
 * settings file and start the multicast listener. stop must withdraw the registration and shut
 * both services down. The server root and its settings file come from TestDatastore.serverRoot.
 */
package coldfusion.monitor;

import static org.junit.Assert.*;

import coldfusion.monitor.activator.Activator;
import coldfusion.monitor.inmemory.module.InMemoryMonitoringServiceImpl;
import coldfusion.monitor.module.MonitoringServiceImpl;
import coldfusion.server.InMemoryMonitoringService;
import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class ActivatorTest {

    private static boolean listening() {
        // The listener is detected by thread name alone, so any thread with that name anywhere in
        // the JVM counts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("monitor-multicast-listener"));
    }

    /** Bundle start and stop in a framework made as the host makes it, on the example settings file. */
    @Test
    public void startRegistersLoadsAndStartsServicesStopUndoesIt() throws Exception {
        File root = TestDatastore.serverRoot();
        Framework framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, new File(root, "felix-cache").getAbsolutePath(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            String name = MonitoringService.class.getName();
            // The registry is empty before start, so the reference found afterwards can only come
            // from the activator.
            assertNull(context.getServiceReference(name));
            Activator activator = new Activator();
            activator.start(context);

            ServiceReference<?> ref = context.getServiceReference(name);
            assertNotNull(ref);
            MonitoringService agent = (MonitoringService) context.getService(ref);
            assertTrue(agent instanceof MonitoringServiceImpl);
            assertSame(agent, ServiceFactory.getMonitoringService());
            // Balances the getService call, since OSGi counts each use of a service by a bundle.
            context.ungetService(ref);
            // Loaded from the settings file: the first load gives the instance a uuid and writes it back.
            String uuid = Configuration.INSTANCE.getUuid();
            assertTrue(uuid != null && !uuid.isEmpty());
            assertTrue(Files.readString(new File(root, "neo-monitoring.xml").toPath()).contains(uuid));
            assertTrue(listening());
            InMemoryMonitoringService inMemory = ServiceFactory.getInMemoryMonitoringService();
            assertTrue(inMemory instanceof InMemoryMonitoringServiceImpl);
            ((InMemoryMonitoringServiceImpl) inMemory).startMonitoring();
            assertTrue(inMemory.isMonitoringEnabled());

            activator.stop(context);
            assertNull(context.getServiceReference(name));
            // Both services are stopped: the agent left its multicast group, in-memory monitoring is off.
            assertFalse(listening());
            assertFalse(inMemory.isMonitoringEnabled());
        } finally {
            framework.stop();
            // The bounded wait keeps a framework that hangs on shutdown from blocking the test run
            // forever.
            framework.waitForStop(10000);
        }
    }
}
