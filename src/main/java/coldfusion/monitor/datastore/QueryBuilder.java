/*
 * Builds the JSON body for a stored search template from parallel key and value lists, and runs a
 * query through the datastore client, folding an empty response into null.
 */
package coldfusion.monitor.datastore;

import coldfusion.monitor.es.ElasticSearchClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bodies for stored search templates and the call that runs them.
 */
public class QueryBuilder {

    /**
     * A search template request: {"id":templateId,"params":{keys[i]:values[i],...}}.
     */
    public static String getQuery(String templateId, List<String> keys, List<String> values) {
        Map<String, Object> params = new LinkedHashMap<>();
        // The keys drive the loop: extra values are ignored, too few throw
        // IndexOutOfBoundsException, and a repeated key keeps its first position with the last
        // value.
        for (int i = 0; i < keys.size(); i++) {
            params.put(keys.get(i), values.get(i));
        }
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("id", templateId);
        query.put("params", params);
        return JSONConverter.toJson(query);
    }

    /**
     * Runs a search template against the index. A failed search gives null.
     */
    public static String _makeQuery(String index, String query, String filterPath) {
        String response = ElasticSearchClient.INSTANCE.query(index, query, filterPath);
        // An empty string is treated like no response, so callers need only one null check.
        if (response == null || response.isEmpty()) {
            return null;
        }
        return response;
    }
}
