/*
 * Wraps one shared Jackson ObjectMapper for the monitoring code. toJson writes beans and maps. The
 * read methods parse a datastore response with readTree, walk to the wanted node and map it with
 * toBean. readTree and toBean log unreadable input and turn it into a missing node or null, so
 * callers only check for null and never catch Jackson exceptions. getClusterQuery builds a search
 * body for group_config_data with Jackson's node API.
 */
package coldfusion.monitor.datastore;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.beans.Cluster;
import coldfusion.monitor.beans.Group;
import coldfusion.monitor.beans.InstanceHeartbeat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON for the datastore: writes beans and maps, reads datastore responses into beans.
 * Fields a bean does not know are ignored when reading.
 */
public enum JSONConverter {
    INSTANCE;

    /**
     * Static and shared by every caller; it is configured here before any use and is not
     * reconfigured afterwards.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Logger logger = CFLogs.MONITOR_LOG;

    /**
     * Null when the object cannot be written as JSON.
     */
    public static String toJson(Object obj) {
        try {
            // Maps become JSON objects, and beans use their @JsonProperty names and inclusion
            // rules.
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            INSTANCE.logger.error("Could not convert to JSON: " + obj, e);
            return null;
        }
    }

    /**
     * The _source of a get-document response mapped to the class; null when there is no
     * document or the response cannot be read.
     */
    public Object getNode(String json, Class<?> cls) {
        // A response without an object _source goes through toBean's object check and gives null.
        return toBean(readTree(json).path("_source"), cls);
    }

    /**
     * Follows the path (field names, or indexes for arrays) into the response, then maps the
     * given field of each element of the array found there. Null when the response cannot be
     * read; empty when the path leads to no elements.
     */
    public List<InstanceHeartbeat> toInstanceHeartBeatList(String json, List<Object> path, String field) {
        JsonNode node = readTree(json);
        // Keeps an unreadable response (null) apart from a readable one with no matching elements
        // (empty list).
        if (node.isMissingNode()) {
            return null;
        }
        for (Object step : path) {
            // Integer steps index arrays and any other step is a field name; a step that misses
            // gives a missing node, and later steps stay missing.
            node = step instanceof Integer ? node.path((Integer) step) : node.path(String.valueOf(step));
        }
        List<InstanceHeartbeat> list = new ArrayList<>();
        // A missing node or scalar yields nothing here and an object yields its field values, so
        // only a path ending at an array or object gives elements.
        for (JsonNode element : node) {
            InstanceHeartbeat heartbeat = (InstanceHeartbeat) toBean(element.path(field), InstanceHeartbeat.class);
            // Elements whose field is absent or not an object are skipped, so the list can be
            // shorter than the array.
            if (heartbeat != null) {
                list.add(heartbeat);
            }
        }
        return list;
    }

    public Cluster toClusterObject(String searchResponse) {
        return (Cluster) firstHit(searchResponse, Cluster.class);
    }

    public Group toGroupObject(String searchResponse) {
        return (Group) firstHit(searchResponse, Group.class);
    }

    /**
     * Search body for group_config_data: the group whose "instances" array holds the instance id.
     * The exact id is matched whether "instances" is mapped as keyword or as text with a keyword
     * sub-field.
     */
    public String getClusterQuery(String instanceId) {
        ObjectNode body = MAPPER.createObjectNode();
        // One hit is enough, because firstHit reads only the first.
        body.put("size", 1);
        ObjectNode bool = body.putObject("query").putObject("bool");
        ArrayNode should = bool.putArray("should");
        // A term on the keyword sub-field matches the whole stored id, not single analyzed words.
        should.addObject().putObject("term").put("instances.keyword", instanceId);
        // "instances" itself only where it has no keyword sub-field, i.e. is a keyword; as text it
        // would match single words of other ids ("web1_cfusion_8500" in "app-web1_cfusion_8500").
        ObjectNode asKeyword = should.addObject().putObject("bool");
        asKeyword.putArray("filter").addObject().putObject("term").put("instances", instanceId);
        asKeyword.putArray("must_not").addObject().putObject("exists").put("field", "instances.keyword");
        // Requires one of the two clauses to match, so a document matching neither is not
        // returned.
        bool.put("minimum_should_match", 1);
        return toJson(body);
    }

    // The _source of the first hit of a search response, or null.
    private Object firstHit(String searchResponse, Class<?> cls) {
        // Steps on a missing node stay missing, so an empty hit list or an unreadable response
        // still reaches toBean and gives null.
        return toBean(readTree(searchResponse).path("hits").path("hits").path(0).path("_source"), cls);
    }

    private JsonNode readTree(String json) {
        // Null or empty input counts as no response and is not logged, unlike unreadable text.
        if (json == null || json.isEmpty()) {
            return MAPPER.missingNode();
        }
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            logger.error("Could not read JSON response", e);
            // A missing node lets callers' path chains run on without null checks.
            return MAPPER.missingNode();
        }
    }

    // Null unless the node is a JSON object that maps to the class.
    private Object toBean(JsonNode node, Class<?> cls) {
        // Rejects missing nodes, JSON null, scalars and arrays, so callers get null rather than a
        // mapping exception.
        if (!node.isObject()) {
            return null;
        }
        try {
            return MAPPER.treeToValue(node, cls);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            logger.error("Could not map JSON to " + cls.getSimpleName(), e);
            return null;
        }
    }
}
