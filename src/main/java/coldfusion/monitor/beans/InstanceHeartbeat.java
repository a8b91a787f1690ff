package coldfusion.monitor.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An instance's heartbeat document as read back from instance-heartbeat. Fields the agent does
 * not know are ignored.
 */
public class InstanceHeartbeat {

    @JsonProperty("instance_id")
    private String instanceId;

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("host")
    private String host;

    @JsonProperty("name")
    private String name;

    @JsonProperty("port")
    private String port;

    @JsonProperty("display_name")
    private String displayName;

    @JsonProperty("es_host")
    private String esHost;

    @JsonProperty("es_port")
    private int esPort;

    // Tracking counts as on unless the document says otherwise.
    @JsonProperty("traking_enabled")
    private boolean trakingEnabled = true;

    @JsonProperty("monitoring_enabled")
    private boolean monitoringEnabled;

    @JsonProperty("cluster_id")
    private String clusterId;

    @JsonProperty("group_id")
    private String groupId;

    public String getInstanceId() {
        return instanceId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public String getPort() {
        return port;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEsHost() {
        return esHost;
    }

    public int getEsPort() {
        return esPort;
    }

    public boolean isTrakingEnabled() {
        return trakingEnabled;
    }

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getGroupId() {
        return groupId;
    }
}
