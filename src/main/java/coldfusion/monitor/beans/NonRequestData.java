/*
 * Write-only bean for one sample of instance-wide metrics; each section is a runtime Struct
 * written under the names system, network and memory.
 */
package coldfusion.monitor.beans;

import coldfusion.runtime.Struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One sample of instance-wide (non-request) metrics. Sections that were not collected are left
 * out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NonRequestData {

    @JsonProperty("instance_id")
    private String instanceId;

    @JsonProperty("time_stamp")
    private long timeStamp;

    @JsonProperty("system")
    private Struct systemData;

    @JsonProperty("network")
    private Struct networkMetrics;

    @JsonProperty("memory")
    private Struct memoryMetrics;

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setSystemData(Struct systemData) {
        this.systemData = systemData;
    }

    public void setNetworkMetrics(Struct networkMetrics) {
        this.networkMetrics = networkMetrics;
    }

    public void setMemoryMetrics(Struct memoryMetrics) {
        this.memoryMetrics = memoryMetrics;
    }
}
