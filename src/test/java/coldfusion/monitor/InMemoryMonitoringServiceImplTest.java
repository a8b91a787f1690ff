/*
 * Tests InMemoryMonitoringServiceImpl the way the activator drives it: each test builds and starts
 * a new service, registers it with ServiceFactory and stops it afterwards. The cases check that
 * monitoring refuses to start while the datastore client is initialized, and cover the on/off
 * flags and the status map. They also cover memory tracking over application and session scopes,
 * the idle host's statistics and the request load derived from them, and the scheduler's repeat,
 * replace and cancel behavior. TimingRequestMonitor, SoftCache and the scope trackers are
 * process-wide, so state set in one test can be seen by the next.
 */
package coldfusion.monitor;

import static org.junit.Assert.*;

import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.inmemory.TimingRequestMonitor;
import coldfusion.monitor.inmemory.module.InMemoryMonitoringServiceImpl;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.InMemoryMonitoringServiceException;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;
import coldfusion.server.ServiceFactory;
import coldfusion.util.SoftCache;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InMemoryMonitoringServiceImplTest {
    private long builtAfter;
    private InMemoryMonitoringServiceImpl svc;

    @Before
    public void startAsActivatorDoes() throws Exception {
        // Taken before construction so the reported server start time has a lower bound.
        builtAfter = System.currentTimeMillis();
        InMemoryMonitoringServiceImpl service = new InMemoryMonitoringServiceImpl();
        service.start();
        ServiceFactory.setInMemoryMonitoringService(service);
        // Read back from ServiceFactory so the tests use the registered instance, as host code
        // would.
        svc = (InMemoryMonitoringServiceImpl) ServiceFactory.getInMemoryMonitoringService();
    }

    @After
    public void stopAsActivatorDoes() throws Exception {
        ServiceFactory.getInMemoryMonitoringService().stop();
    }

    @Test
    public void startRefusedBesideDatastoreClientThenStartsStopsAndReportsStatus() throws Exception {
        // Kept so the test can show a refused start leaves the state-change time untouched;
        // assertSame compares the very same object.
        Object changedAt = svc.getMonitorStatus().get("STATECHANGEDAT");
        ElasticSearchClient.INSTANCE.initialize(TestDatastore.settings());
        try {
            assertTrue(ElasticSearchClient.INSTANCE.isInitialized());
            try {
                // Monitoring must be refused while the datastore client is initialized; fail fires
                // if no exception is thrown.
                svc.startMonitoring();
                fail("started beside the datastore client");
            } catch (InMemoryMonitoringServiceException expected) {
            }
            assertFalse(svc.isMonitoringEnabled() || SoftCache.isStatsEnabled() || TimingRequestMonitor.INSTANCE.isLoaded());
            assertSame(changedAt, svc.getMonitorStatus().get("STATECHANGEDAT"));
        } finally {
            // Closing the client here is what lets the start below succeed.
            ElasticSearchClient.INSTANCE.closeConnection();
        }

        // before gives an upper bound for the server start time and a lower bound for the new
        // state-change time.
        long before = System.currentTimeMillis();
        svc.startMonitoring();
        assertTrue(svc.isMonitoringEnabled() && SoftCache.isStatsEnabled() && TimingRequestMonitor.INSTANCE.isLoaded());
        svc.enableMemoryMonitoring();
        svc.enableProfiling();
        Map status = svc.getMonitorStatus();
        assertEquals(List.of(true, true, true), flags(status));
        assertTrue(((Date) status.get("STATECHANGEDAT")).getTime() >= before);
        assertEquals(InetAddress.getLocalHost().getHostAddress(), status.get("SERVERIPADDRESS"));
        long started = ((Date) status.get("SERVERSTARTTIME")).getTime();
        // The start time must lie between construction of the service and this start.
        assertTrue(started >= builtAfter && started <= before);
        assertEquals(Locale.getDefault().getLanguage(), status.get("SERVERLOCALE"));

        svc.stopMonitoring();
        assertEquals(List.of(false, false, false), flags(svc.getMonitorStatus()));
        assertFalse(SoftCache.isStatsEnabled());

        // stop() unloads the timing monitor; the next start loads it again and requests are timed
        svc.stop();
        assertFalse(TimingRequestMonitor.INSTANCE.isLoaded());
        svc.startMonitoring();
        assertTrue(svc.isMonitoringEnabled() && TimingRequestMonitor.INSTANCE.isLoaded());
        TimingRequestMonitor.INSTANCE.recordRequest("/shop/cart.cfm", 30);
        // One recorded request gives one hit for its path.
        assertEquals(Map.of("/shop/cart.cfm", 1L), svc.getHitCountStats());
        svc.resetStats(); // the host's timing monitor outlives this service
    }

    private static List<Object> flags(Map status) {
        return List.of(status.get("ISENABLED"), status.get("ISMEMORYMONITORINGENABLED"), status.get("ISPROFILINGENABLED"));
    }

    @Test
    public void memoryTrackingFollowsServerApplicationAndLiveSessionScopes() {
        ApplicationScopeTracker.putApplicationScope("shop", new ApplicationScope());
        SessionTracker.putSession("shop", "live", new SessionScope(3_600_000));
        // A negative timeout leaves this session expired, so only the live session counts as
        // active.
        SessionTracker.putSession("shop", "gone", new SessionScope(-1)); // past its timeout
        // The expected summary has one scope of each kind tracked: the server scope, shop and the
        // live session.
        Map on = Map.of("enabled", true, "server_scopes_tracked", 1, "application_scopes_tracked", 1,
                "session_scopes_tracked", 1);

        assertEquals(1, svc.getActiveSessionCount("shop"));
        assertEquals(List.of(Map.of("app_name", "shop", "session_id", "live")), svc.getAllActiveSessions());

        svc.disableMemoryMonitoring(); // the new scopes have no tracker yet
        svc.enableMemoryMonitoring();
        assertEquals(on, svc.getMemoryUtilizationSummary());
        svc.disableMemoryMonitoring();
        assertEquals(Map.of("enabled", false, "server_scopes_tracked", 0, "application_scopes_tracked", 0,
                "session_scopes_tracked", 0), svc.getMemoryUtilizationSummary());
        svc.enableMemoryMonitoring(); // existing trackers are reloaded
        assertEquals(on, svc.getMemoryUtilizationSummary());
    }

    @Test
    public void statsOfTheIdleHostAndResets() throws Exception {
        Runtime rt = Runtime.getRuntime();
        long total;
        Map jvm;
        // Repeats the read until total memory is the same before and after it, so a heap resize in
        // between cannot break the sum check.
        do {
            total = rt.totalMemory();
            jvm = svc.getJVMMemoryStats();
        } while (total != rt.totalMemory());
        assertEquals(total, (Long) jvm.get("USEDMEMORY") + (Long) jvm.get("FREEMEMORY"));

        Map beat = svc.getHeartBeat();
        assertEquals(Map.of("req_queued", 0, "req_running", 0), svc.getRequestQueueStats());
        // The fields have different types: queue counts are Integer, the timeout is Long and the
        // error count is Double. List equality compares each element with its type.
        assertEquals(List.of(0, 0, 0L, 0.0), List.of(beat.get("req_queued"), beat.get("req_running"),
                beat.get("req_timeout"), beat.get("ALLREQERRORCOUNT")));
        long uptime = (Long) beat.get("SERVERUPTIME");
        assertTrue(uptime >= 0 && uptime <= System.currentTimeMillis() - builtAfter);
        assertTrue((Long) beat.get("FREEMEMORY") > 0 && (Long) beat.get("USEDMEMORY") > 0);
        assertEquals(Map.of("throttled_requests", 0L, "throttle_bytes", 0L), svc.getCurrentThrottleStats());
        assertEquals(Map.of("hits", 0L, "misses", 0L), svc.getQueryCacheStats());
        assertEquals(Map.of("hits", 0L, "misses", 0L), svc.getTemplateCacheStats());
        assertEquals(Map.of("cfthread_queued", 0, "cfthread_running", 0), svc.getCFThreadQueueStats());
        assertEquals(0, svc.getLoggedInUserCount() + svc.getActiveThreadCount());
        assertEquals(List.of(), svc.getDbPoolStats());
        svc.resetDbPoolStats(); // no pools on the idle host

        // one finished request: load over the interval set, average time, hits; resetStats clears them
        svc.startMonitoring();
        // With this interval, one request gives a load of 1 / 1,000,000 × 1000 = 0.001, that is,
        // requests per second over an interval counted in milliseconds.
        svc.setInterval(1_000_000);
        TimingRequestMonitor.INSTANCE.recordRequest("/index.cfm", 40);
        beat = svc.getHeartBeat();
        assertEquals(0.001, (Double) beat.get("REQPERSEC"), 1e-9);
        // The average of a single 40 ms request is 40.
        assertEquals(40.0, (Double) beat.get("AVGTIME"), 1e-9);
        assertEquals(0.001, svc.getRequestLoad(), 1e-9);
        assertEquals(40.0, svc.getAverageResponseTime(), 1e-9);
        assertEquals(Map.of("/index.cfm", 1L), svc.getHitCountStats());
        svc.resetStats();
        beat = svc.getHeartBeat();
        // After the reset, load and average report 0.0 instead of being left out of the heartbeat.
        assertEquals(0.0, beat.get("REQPERSEC"));
        assertEquals(0.0, beat.get("AVGTIME"));
        assertEquals(Map.of(), svc.getHitCountStats());
    }

    @Test
    public void scheduledTaskRepeatsUntilReplacedOrCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Set<String> threads = ConcurrentHashMap.newKeySet();
        Runnable task = () -> {
            threads.add(Thread.currentThread().getName());
            runs.incrementAndGet();
        };
        // Repeats every 50 ms; the set of thread names shows every run happens on the thread named
        // scheduler.
        svc.scheduleTask(task, 50);
        TestDatastore.await(() -> runs.get() >= 3, 30_000);
        assertTrue(runs.get() >= 3);
        assertEquals(Set.of("scheduler"), threads);

        svc.scheduleTask(task, 3_600_000); // replaces the 50 ms chain
        int n = runs.get();
        Thread.sleep(400);
        // At most one run that had already been queued may still land after the replacement.
        assertTrue(runs.get() <= n + 1);

        svc.scheduleTask(task, 50);
        // n + 4 allows for that stray run while still requiring at least three new ones.
        TestDatastore.await(() -> runs.get() >= n + 4, 30_000);
        assertTrue(runs.get() >= n + 4);
        svc.cancelTask(task);
        int m = runs.get();
        Thread.sleep(400);
        // Cancelling stops the chain, with the same allowance of one run already under way.
        assertTrue(runs.get() <= m + 1);
    }
}
