/*
 * Bean that JSONConverter.toInstanceHeartBeatList builds from each element of a heartbeat
 * response; it carries only the tracking flag and has no setter.
 */
package coldfusion.monitor.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An instance's heartbeat document as read back from instance-heartbeat. Fields the agent does
 * not know are ignored.
 */
public class InstanceHeartbeat {

    // Tracking counts as on unless the document says otherwise.
    @JsonProperty("traking_enabled")
    private boolean trakingEnabled = true;

    public boolean isTrakingEnabled() {
        return trakingEnabled;
    }
}
