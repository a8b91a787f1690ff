/*
 * Datastore operations the monitoring code can rely on: submit methods write documents,
 * getDocument and the exists checks read, indexDocument returns an int, and update, upsert and
 * deleteDocument change stored documents. Only the signatures are fixed here. What the int results
 * mean, and how a failure is reported, is left to the implementation.
 */
package coldfusion.monitor.datastore;

import coldfusion.monitor.beans.NonRequestData;
import coldfusion.monitor.beans.RequestData;

import java.util.Map;

/**
 * Operations of the datastore that holds the monitoring data.
 */
public interface MonitoringDatastoreClient {

    void submit(String json);

    void submit(Map data);

    void submit(RequestData data);

    void submit(NonRequestData data);

    void submit(String json, String index);

    void submit(String json, String index, String id);

    String getDocument(String index, String id);

    String getDocument(String endPoint);

    boolean indexExists(String index);

    boolean documentExists(String index, String docid);

    boolean documentExists(String url);

    int indexDocument(String document, String index, int x);

    int indexDocument(String document, String index, String id);

    int indexDocument(String document, String url);

    void call(String json, String type, String api);

    void update(String json, String index, String id);

    void update(Map<String, Object> jsonMap, String index, String id);

    void update(String index, String id, String script, Map<String, Object> param);

    void upsert(String json, String index, String id);

    boolean isDataSourceUp();

    void deleteDocument(String index, String id);
}
