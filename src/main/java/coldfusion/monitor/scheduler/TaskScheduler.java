/*
 * Drives periodic collection of host metrics through the registered monitoring agent. start first
 * writes one system-information document for this instance, then schedules collectMetrics on a
 * single daemon thread with a fixed delay, which is 10000 ms unless the system property sets
 * another value. Each run fills a NonRequestData from the agent and hands it to the datastore
 * client. A run does this only while an agent is registered, monitoring is enabled and the client
 * is initialized. Both paths pass the shared sysInfo object to the agent, and reinitialise may
 * swap that object at any moment.
 */
package coldfusion.monitor.scheduler;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.beans.NonRequestData;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.module.MonitoringServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects the non-request metrics: the static system figures once per start (one document per
 * instance in SYSTEM_INFO_INDEX) and, every interval, a NonRequestData for the non-request index.
 */
public enum TaskScheduler {
    INSTANCE;

    static final String SYSTEM_INFO_INDEX = "system_info";
    static final String INTERVAL_PROPERTY = "coldfusion.monitor.metrics.interval";

    private Logger logger = CFLogs.MONITOR_LOG;
    /**
     * Decided once, when the enum is built: a vendor string containing ibm in any case gives ibm,
     * and every other vendor gives oracle.
     */
    private final String jvm = System.getProperty("java.vendor").toLowerCase().contains("ibm") ? "ibm" : "oracle";
    // The agent's oshi SystemInfo, kept between runs; the agent replaces it through reinitialise.
    private volatile Object sysInfo;
    /**
     * Non-null only between start and stop; both methods are synchronized, so a restart cannot
     * leave two schedules running.
     */
    private ScheduledExecutorService executor;

    public synchronized void start() {
        // Stopping first makes start repeatable, because a second call cancels the earlier
        // schedule before it creates a new one.
        stop();
        updateStaticMetrics();
        long interval = Long.getLong(INTERVAL_PROPERTY, 10000L);
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "monitor-metrics");
            t.setDaemon(true);
            return t;
        });
        // An initial delay of 0 runs the first collection at once. The fixed delay is counted from
        // the end of each run, so a slow run postpones the next one instead of overlapping it.
        executor.scheduleWithFixedDelay(this::collectMetrics, 0, interval, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a collection in progress and drops the pending run.
            executor.shutdownNow();
            executor = null;
        }
    }

    public void updateStaticMetrics() {
        MonitoringServiceImpl agent = getAgent();
        if (agent == null) {
            return;
        }
        try {
            Struct system = new Struct();
            agent.updateSystemInfo(system, sysInfo);
            String instanceId = Configuration.INSTANCE.getInstanceId();
            system.put("instance_id", instanceId);
            system.put("time_stamp", System.currentTimeMillis());
            // The document id is the instance id, so each start overwrites this instance's earlier
            // system document instead of adding another.
            ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.toJson(system), SYSTEM_INFO_INDEX + "/_doc/" + instanceId);
        } catch (Exception ex) {
            logger.error("Failed to collect system information", ex);
        }
    }

    public void reinitialise(Object sysInfo) {
        this.sysInfo = sysInfo;
    }

    public String getJvm() {
        return jvm;
    }

    private void collectMetrics() {
        // An exception must not escape, or the executor drops the schedule.
        try {
            MonitoringServiceImpl agent = getAgent();
            if (agent == null || !Configuration.INSTANCE.isMonitoringEnabled() || !ElasticSearchClient.INSTANCE.isInitialized()) {
                return;
            }
            NonRequestData nrd = new NonRequestData();
            nrd.setInstanceId(Configuration.INSTANCE.getInstanceId());
            nrd.setTimeStamp(System.currentTimeMillis());
            agent.updateOtherSystemMetrics(nrd, sysInfo);
            agent.updateNetworkMetrics(nrd, sysInfo);
            agent.updateMemoryStat(nrd, sysInfo);
            ElasticSearchClient.INSTANCE.submit(nrd);
        } catch (Throwable t) {
            logger.error("Failed to collect system metrics", t);
        }
    }

    private MonitoringServiceImpl getAgent() {
        MonitoringService service = ServiceFactory.getMonitoringService();
        if (service instanceof MonitoringServiceImpl) {
            return (MonitoringServiceImpl) service;
        }
        logger.warn("No monitoring agent registered; system metrics are not collected");
        // Callers skip their work on null. The warning is logged on every call made without an
        // agent, including each scheduled run.
        return null;
    }
}
