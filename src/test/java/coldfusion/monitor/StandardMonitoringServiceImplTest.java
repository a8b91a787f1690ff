/*
 * Checks that the Standard edition's monitoring service is inert. Its lifecycle calls must leave
 * the settings file byte for byte unchanged, and every change must be refused with a
 * FeatureNotAvailableException that names the server_monitoring_and_api feature. Every query must
 * report off, empty or zero.
 */
package coldfusion.monitor;

import static org.junit.Assert.*;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.handler.standard.module.StandardMonitoringServiceImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StandardMonitoringServiceImplTest {

    /**
     * Like Runnable but allowed to throw checked exceptions, so the refused calls can be listed as
     * lambdas.
     */
    interface Change {
        void run() throws Exception;
    }

    /** On the Standard edition the service changes nothing, reads and writes no settings and reports all off. */
    @Test
    public void changesAreRefusedAndEverythingElseIsInert() throws Exception {
        File file = new File(TestDatastore.serverRoot(), "neo-monitoring.xml");
        // The raw bytes are compared, so any rewrite that changes even formatting fails the check.
        byte[] before = Files.readAllBytes(file.toPath());
        StandardMonitoringServiceImpl service = new StandardMonitoringServiceImpl(file);

        service.start();
        service.load();
        service.store();
        service.stop();
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        Change[] changes = {
            () -> service.restart(),
            () -> service.setIsMonitoringServerEnabled(true),
            () -> service.enableMemoryMonitoring(),
            () -> service.enableProfiling(),
            () -> service.setMonitorSettings(new HashMap<>())
        };
        for (Change change : changes) {
            // Each call must throw. Reaching fail means the change went through, and any other
            // exception type escapes the catch and fails the test.
            try {
                change.run();
                fail("change allowed");
            } catch (FeatureNotAvailableException e) {
                assertTrue(e.getMessage().contains(EFRConstants.server_monitoring_and_api));
            }
        }

        assertFalse(service.isMonitoringEnabled());
        assertFalse(service.isMonitoringServerEnabled());
        assertFalse(service.isMonitoringServerRunning());
        assertFalse(service.isMemoryMonitoringEnabled());
        assertFalse(service.isProfilingEnabled());
        assertFalse(service.isMonitoringAdminEnabled());
        Map settings = service.getMonitorSettings();
        assertTrue(settings.isEmpty());
        // The same empty map object must come back on every call.
        assertSame(settings, service.getMonitorSettings());
        assertEquals(0L, service.getJVMMemoryStats().get("USEDMEMORY"));
        assertEquals(0L, service.getJVMMemoryStats().get("FREEMEMORY"));
    }
}
