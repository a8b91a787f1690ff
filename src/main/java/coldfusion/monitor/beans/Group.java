/*
 * Read-only bean mapped from a group_config_data hit, binding the JSON names group_id and
 * group_name to its two fields.
 */
package coldfusion.monitor.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A group of instances as stored in group_config_data.
 */
public class Group {

    @JsonProperty("group_id")
    private String groupId;

    @JsonProperty("group_name")
    private String groupName;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
