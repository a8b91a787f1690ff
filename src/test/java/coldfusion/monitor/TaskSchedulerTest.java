/*
 * Tests the metric documents that the agent's TaskScheduler sends to the datastore, with one agent
 * shared by every test in the class. startAgent sets esflushinterval to 1 and the
 * coldfusion.monitor.metrics.interval property before it creates the agent. JUnit may run the
 * tests in any order, and one of them calls stopMonitoring, so each test calls connect first.
 * query and count search only the index named by getLatestNonRequestIndex, with bool filters built
 * by has and after; twoMetricsAfter waits for two documents with a system field newer than a given
 * time.
 */
package coldfusion.monitor;

import static coldfusion.monitor.TestDatastore.await;
import static coldfusion.monitor.TestDatastore.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.module.MonitoringServiceImpl;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.server.CFService;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;


import org.junit.BeforeClass;
import org.junit.Test;

public class TaskSchedulerTest {
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Never stopped by this class; it lives for the whole JVM.
     */
    static MonitoringServiceImpl agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        TestDatastore.serverRoot();
        ConfigMap settings = new ConfigMap();
        settings.put("esflushinterval", 1);
        TestDatastore.writeSettings(settings);
        System.setProperty("coldfusion.monitor.metrics.interval", "1000");
        agent = new MonitoringServiceImpl(CFService.getFile("neo-monitoring.xml"));
        ServiceFactory.setMonitoringService(agent);
        agent.start();
    }

    static void connect() throws Exception {
        ESDetails es = new ESDetails();
        es.setElasticSearchHost("127.0.0.1");
        es.setElsaticSearchPort(TestDatastore.port());
        agent.intializeNodeWithEs(es, 8500);
    }

    static JsonNode query(String api, String... filters) {
        String index = "/" + MonitoringServiceUtils.getLatestNonRequestIndex() + api;
        try {
            // The filters are joined into one bool filter array; with no filters the array is
            // empty and every document matches, which is how count() counts all documents.
            return JSON.readTree(http("POST", index, "{\"query\":{\"bool\":{\"filter\":[" + String.join(",", filters) + "]}}}"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long count(String... filters) {
        // Gives -1 when the response holds no count, as happens before the index exists.
        return query("/_count", filters).path("count").asLong(-1);
    }

    static String has(String field) {
        return "{\"exists\":{\"field\":\"" + field + "\"}}";
    }

    static String after(long t) {
        return "{\"range\":{\"time_stamp\":{\"gt\":" + t + "}}}";
    }

    static boolean twoMetricsAfter(long t) throws Exception {
        await(() -> count(after(t), has("system")) >= 2, 30000);
        // await gives up quietly after 30 seconds, so the count is checked again to give the
        // result.
        return count(after(t), has("system")) >= 2;
    }

    static JsonNode systemInfo() throws Exception {
        return JSON.readTree(http("GET", "/system_info/_doc/" + Configuration.INSTANCE.getInstanceId(), null)).path("_source");
    }

    @Test
    public void metricsArriveUntilMonitoringStops() throws Exception {
        http("DELETE", "/system_info", null);
        connect();
        JsonNode info = systemInfo();
        // The saved total must equal what the utils report now.
        assertEquals(agent.getMonitoringServiceUtils().getSystemTotalMemory(), info.path("total_system_memory").asLong());
        TaskScheduler.INSTANCE.updateStaticMetrics();
        // Rewriting the static metrics must give system_info a newer time_stamp.
        assertTrue(systemInfo().path("time_stamp").asLong() > info.path("time_stamp").asLong());
        long t = System.currentTimeMillis();
        assertTrue(twoMetricsAfter(t));
        JsonNode doc = query("/_search", after(t), has("system")).path("hits").path("hits").path(0).path("_source");
        assertEquals(Configuration.INSTANCE.getInstanceId(), doc.path("instance_id").asText());
        JsonNode system = doc.path("system");
        double cpu = system.path("system_cpu_load").asDouble(-1);
        assertTrue(cpu >= 0 && cpu <= 100000 && system.path("jvm_cpu_load").asDouble(-1) >= 0);
        // without earlier ticks the load is measured over an interval that a busy thread fills
        Thread busy = new Thread(() -> { while (!Thread.interrupted()) { } });
        busy.start();
        assertTrue(agent.getMonitoringServiceUtils().getSystemCPUUsage(null) > 0);
        busy.interrupt();
        // free memory is the available memory now, give or take a tenth of the total
        long free = system.path("free_system_memory").asLong(), total = info.path("total_system_memory").asLong();
        // Integer division sets the tolerance: a total of 8,000,000,000 allows the two free
        // readings to differ by less than 800,000,000.
        assertTrue(Math.abs(free - agent.getMonitoringServiceUtils().getSystemFreeMemory()) < total / 10);
        assertTrue(doc.path("network").has("byte_received"));
        assertTrue(doc.path("memory").path("heap_used").asLong() > 0);

        agent.stopMonitoring();
        // The 1.5-second sleep gives a bulk queued before the stop time to land under the
        // one-second flush. After that, the count must not grow during the 3-second wait.
        Thread.sleep(1500);
        long stopped = count();
        await(() -> count() > stopped, 3000);
        assertEquals(stopped, count());
    }

    @Test
    public void explicitCollectionIsReported() throws Exception {
        connect();
        String cause = "{\"term\":{\"gc_cause.keyword\":\"System.gc()\"}}";
        // count is -1 before any document exists; max turns that into 0, so the first matching
        // document counts as an increase.
        long before = Math.max(0, count(cause));
        // The JVM reports an explicit collection with the cause System.gc(), and the agent's
        // document must carry that cause together with gc_name.
        System.gc();
        await(() -> count(cause) > before, 30000);
        assertTrue(count(cause, has("gc_name")) > before);
    }

    @Test
    public void memoryFiguresFollowMemoryPoolSetting() throws Exception {
        connect();
        for (boolean on : new boolean[] {false, true}) {
            // Writes the monitor_settings document, and initializeSettings then reads it. New
            // metric documents must carry memory.heap_used only when memory_pool_metrics is true.
            http("PUT", "/misc_data/_doc/monitor_settings",
                    "{\"monitoring_enabled\":true,\"basic_monitoring\":{\"memory_pool_metrics\":" + on + "}}");
            Configuration.INSTANCE.initializeSettings();
            long t = System.currentTimeMillis();
            assertTrue(twoMetricsAfter(t));
            assertEquals(on, count(after(t), has("memory.heap_used")) > 0);
        }
    }
}
