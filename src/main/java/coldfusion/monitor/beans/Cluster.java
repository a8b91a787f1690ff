/*
 * Read-only bean that Jackson fills from a search hit's _source; only id and name are bound, and
 * other fields are skipped by the converter.
 */
package coldfusion.monitor.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A cluster of instances as stored in cluster_config_data.
 */
public class Cluster {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
