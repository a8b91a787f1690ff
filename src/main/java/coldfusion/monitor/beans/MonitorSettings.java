/*
 * Jackson-mapped settings bean whose nested BasicMonitoring mirrors the basic_monitoring section;
 * Configuration reads it to decide whether monitoring runs.
 */
package coldfusion.monitor.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Monitoring switches kept in the datastore document misc_data/_doc/monitor_settings.
 * A fresh bean has monitoring off and memory pool metrics on.
 */
public class MonitorSettings {

    @JsonProperty("monitoring_enabled")
    private boolean monitoringEnabled;

    /**
     * Created eagerly, so a document without basic_monitoring keeps memory pool metrics on and
     * getBasicMonitoring is not null for a fresh bean.
     */
    @JsonProperty("basic_monitoring")
    private BasicMonitoring basicMonitoring = new BasicMonitoring();

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public void setMonitoringEnabled(boolean monitoringEnabled) {
        this.monitoringEnabled = monitoringEnabled;
    }

    public BasicMonitoring getBasicMonitoring() {
        return basicMonitoring;
    }

    public static class BasicMonitoring {

        @JsonProperty("memory_pool_metrics")
        private boolean memoryPoolMetrics = true;

        public boolean isMemoryPoolMetrics() {
            return memoryPoolMetrics;
        }
    }
}
