/*
 * Drives the ElasticSearchClient singleton against the test datastore and checks the results
 * through the datastore's HTTP API directly, not through the client. Before each test the client
 * is closed and re-initialized from fresh TestDatastore settings, so changed settings or a closed
 * connection never carry over from one test to the next. Writes made through submit or update are
 * asynchronous, so tests poll with awaitHits for up to 30 seconds until a count matches, and only
 * then assert. The cases cover failed initialization, every submit overload, direct document
 * calls, stored search templates, IndexTask's create-once rule, ring-slot reuse and draining on
 * close.
 */
package coldfusion.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.monitor.beans.NonRequestData;
import coldfusion.monitor.beans.RequestData;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.datastore.QueryBuilder;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.IndexTask;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.server.ConfigMap;

import java.net.ServerSocket;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ElasticSearchClientTest {
    private static final ElasticSearchClient ES = ElasticSearchClient.INSTANCE;

    @Before
    public void connect() throws Exception {
        init(TestDatastore.settings());
    }

    private static void init(ConfigMap settings) {
        // The singleton may still hold the previous test's connection, so it is closed before
        // initialize.
        ES.closeConnection();
        ES.initialize(settings);
    }

    private static long hits(String index, String q) {
        try {
            // Uses _count with a query-string query; callers join terms with + in place of spaces,
            // as in _id:c+AND+n:3.
            String body = TestDatastore.http("GET", "/" + index + "/_count?q=" + q, null);
            int at = body.indexOf("\"count\":");
            // Reads the number after "count": from the raw body. For example,
            // {"count":5,"_shards":...} is cut at the first comma or brace, giving 5. A body
            // without a count, such as an error response, gives -1.
            return at < 0 ? -1 : Long.parseLong(body.substring(at + 8).split("[,}]")[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void awaitHits(String index, String q, long n) throws Exception {
        // If the wait runs out, the assert then reports the query text together with the real
        // count.
        TestDatastore.await(() -> hits(index, q) == n, 30000);
        assertEquals(q, n, hits(index, q));
    }

    private static RequestData request(String id) {
        RequestData data = new RequestData();
        data.setRequestId(id);
        return data;
    }

    private static boolean sniffing() {
        // Matches by thread-name prefix, so any sniffer thread in the JVM counts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("es_rest_client_sniffer"));
    }

    @Test
    public void initializeOnlyAgainstARunningNodeAndReopensAfterClose() throws Exception {
        assertTrue(ES.isInitialized());
        assertTrue(ES.isDataSourceUp());
        ES.closeConnection();
        // initialize keeps the clients its health check built, so closing stops the only sniffer
        TestDatastore.await(() -> !sniffing(), 5000);
        assertFalse(sniffing());
        assertFalse(ES.isInitialized());
        assertFalse(ES.isDataSourceUp());
        assertNull(ES.getRestClient());
        ConfigMap settings = TestDatastore.settings();
        try (ServerSocket s = new ServerSocket(0)) {
            // The port was freed when the socket closed, so the connection is refused and
            // initialize must leave the client uninitialized.
            settings.put("elasticsearchport", s.getLocalPort());
        }
        init(settings);
        assertFalse(ES.isInitialized());
        // Port 0 is rejected too, and in this case no rest client is left behind.
        settings.put("elasticsearchport", 0);
        init(settings);
        assertFalse(ES.isInitialized());
        assertNull(ES.getRestClient());
        settings = TestDatastore.settings();
        // A ringbuffersize of 3000 also keeps the client from initializing, even though the node
        // is reachable.
        settings.put("ringbuffersize", 3000);
        init(settings);
        assertFalse(ES.isInitialized());
        init(TestDatastore.settings());
        assertTrue(ES.isInitialized());
    }

    @Test
    public void everySubmitFormArrives() throws Exception {
        String req = MonitoringServiceUtils.getLatestRequestIndex();
        RequestData data = request("req-1");
        NonRequestData nonRequest = new NonRequestData();
        nonRequest.setInstanceId("inst-submit");
        // Covers all six overloads. Raw JSON, a map and a RequestData land in today's request
        // index, and a NonRequestData lands in today's non-request index. The last two calls name
        // an index, and the final one also names an id.
        ES.submit("{\"form\":\"json\"}");
        ES.submit(Map.of("form", "map"));
        ES.submit(data);
        ES.submit(nonRequest);
        ES.submit("{\"form\":\"index\"}", "given");
        ES.submit("{\"form\":\"id\"}", "given", "given-1");
        awaitHits(req, "form:json", 1);
        awaitHits(req, "form:map", 1);
        // A RequestData is stored with its request id as the document id.
        awaitHits(req, "_id:req-1", 1);
        awaitHits(MonitoringServiceUtils.getLatestNonRequestIndex(), "instance_id:inst-submit", 1);
        awaitHits("given", "form:index", 1);
        awaitHits("given", "_id:given-1+AND+form:id", 1);
        // _source returns the stored body unchanged, so equality shows that submit sends exactly
        // what JSONConverter produces.
        assertEquals(JSONConverter.toJson(data), TestDatastore.http("GET", "/" + req + "/_source/req-1", null));
    }

    @Test
    public void documentCalls() throws Exception {
        assertFalse(ES.indexExists("docs"));
        // 201 is the HTTP created status. The three forms tried are index plus numeric id, index
        // plus string id, and a combined path.
        assertEquals(201, ES.indexDocument("{\"n\":1}", "docs", 0));
        // The raw GET of a%20b below confirms that the id containing a space was stored as given.
        assertEquals(201, ES.indexDocument("{\"n\":2}", "docs", "a b"));
        assertEquals(201, ES.indexDocument("{\"n\":3}", "docs/_doc/c"));
        // A body that is not JSON yields 500 instead of an exception, and the health flag checked
        // next stays set.
        assertEquals(500, ES.indexDocument("not json", "docs/_doc/d"));
        assertTrue(Configuration.INSTANCE.isEsHealthy());
        assertTrue(ES.indexExists("docs"));
        assertTrue(TestDatastore.http("GET", "/docs/_doc/a%20b", null).contains("\"found\":true"));
        assertTrue(ES.documentExists("docs", "c"));
        assertTrue(ES.documentExists("/docs/_doc/c"));
        assertFalse(ES.documentExists("docs", "d"));
        String doc = ES.getDocument("/docs/", "c");
        // The source comes back pretty-printed, hence the space on each side of the colon.
        assertTrue(doc, doc.contains("\"n\" : 3"));
        assertEquals(doc, ES.getDocument("docs/_doc/c"));
        // A missing document gives null, not an empty string.
        assertNull(ES.getDocument("docs", "d"));

        ES.update("{\"u\":1}", "docs", "c");
        ES.update(Map.of("v", 1), "docs", "c");
        // update on a missing id does not create the document, unlike upsert on the next line; the
        // check on e below proves this.
        ES.update("{\"u\":1}", "docs", "e");
        ES.upsert("{\"w\":1}", "docs", "f");
        // Both partial updates merge into c next to its original n:3.
        awaitHits("docs", "_id:c+AND+n:3+AND+u:1+AND+v:1", 1);
        awaitHits("docs", "_id:f+AND+w:1", 1);
        assertFalse(ES.documentExists("docs", "e"));

        ES.call("{\"doc\":{\"n\":4}}", "docs", "_update/c");
        ES.call("{\"doc\":{\"n\":4}}", "docs", "_update/d");
        // This count runs without awaitHits, so it relies on the update being searchable as soon
        // as call returns.
        assertEquals(1, hits("docs", "_id:c+AND+n:4"));
        // filter_path=_id trims the response down to the id, so _source must be absent.
        String got = EntityUtils.toString(ES.call("GET", "/docs/_doc/f", Map.of("filter_path", "_id"), null));
        assertTrue(got, got.contains("\"_id\" : \"f\"") && !got.contains("_source"));
        ES.call("POST", "/docs/_doc/bycall", Map.of(), new NStringEntity("{\"k\":1}", ContentType.APPLICATION_JSON));
        assertEquals(1, hits("docs", "_id:bycall+AND+k:1"));
        ES.deleteDocument("docs", "c");
        assertFalse(ES.documentExists("docs", "c"));
        // Deleting a document that is already gone must not throw.
        ES.deleteDocument("docs", "c");
        // 0, "a b", f and bycall remain: c was deleted, d was rejected and e was never created.
        assertEquals(4, TestDatastore.count("docs"));

        // Loads the settings so isESUrlChanged has a stored host and port to compare against;
        // reset in finally undoes this for the other tests.
        Configuration.INSTANCE.initializeSettings();
        try {
            // new String gives a distinct object, so the check passes only if host text is
            // compared by value, not by reference.
            assertFalse(ES.isESUrlChanged(new String("127.0.0.1"), TestDatastore.port()));
            assertTrue(ES.isESUrlChanged("127.0.0.1", TestDatastore.port() + 1));
            assertTrue(ES.isESUrlChanged("other.invalid", TestDatastore.port()));
        } finally {
            Configuration.INSTANCE.reset();
        }
    }

    @Test
    public void storedTemplatesFindClusterAndGroup() throws Exception {
        Configuration.INSTANCE.setGroupId("kept");
        // With no matching data yet, findGroupId returns null and leaves the group id that was set
        // beforehand in place.
        assertNull(ES.findGroupId("app-web1_cfusion_8500"));
        assertEquals("kept", Configuration.INSTANCE.getGroupId());
        assertNull(ES.findClusterId("h1", "8500"));
        // Stores the mustache template that later lookups run by name; it matches host and port
        // exactly on their keyword fields.
        TestDatastore.http("PUT", "/_scripts/cluster-group-from-instance", "{\"script\":{\"lang\":\"mustache\",\"source\":"
                + "{\"query\":{\"bool\":{\"filter\":[{\"term\":{\"host.keyword\":\"{{host}}\"}},"
                + "{\"term\":{\"port.keyword\":\"{{port}}\"}}]}}}}}");
        TestDatastore.http("PUT", "/cluster_config_data/_doc/c1", "{\"id\":\"c1\",\"name\":\"One\",\"host\":\"h1\",\"port\":\"8500\"}");
        TestDatastore.http("PUT", "/group_config_data/_doc/g1", "{\"group_id\":\"g1\",\"group_name\":\"G\",\"instances\":[\"app-web1_cfusion_8500\"]}");
        // The refresh makes the new documents searchable at once, so the lookups below need no
        // wait.
        TestDatastore.http("POST", "/_refresh", null);

        String query = QueryBuilder.getQuery("cluster-group-from-instance", List.of("host", "port"), List.of("h1", "8500"));
        assertTrue(ES.query("cluster_config_data", query, null).contains("\"name\":\"One\""));
        // The third argument acts as a response filter, cutting the result down to the total hit
        // count.
        assertEquals("{\"hits\":{\"total\":{\"value\":1}}}", QueryBuilder._makeQuery("cluster_config_data", query, "hits.total.value"));
        // A missing index gives an empty hit list, not null, whereas an unknown template gives
        // null.
        assertTrue(QueryBuilder._makeQuery("no_such_index", query, null).contains("\"hits\":[]"));
        assertNull(QueryBuilder._makeQuery("cluster_config_data", QueryBuilder.getQuery("no-template", List.of(), List.of()), null));

        assertEquals("One", ES.findClusterId("h1", "8500").getName());
        assertNull(ES.findClusterId("h1", "9999"));
        // A match also stores the group name in Configuration.
        assertEquals("g1", ES.findGroupId("app-web1_cfusion_8500"));
        assertEquals("G", Configuration.INSTANCE.getGroupName());
        // An instance name with no matching group clears both the group id and the group name.
        assertNull(ES.findGroupId("web1_cfusion_8500"));
        assertNull(Configuration.INSTANCE.getGroupId());
        assertNull(Configuration.INSTANCE.getGroupName());
    }

    @Test
    public void indexTaskCreatesAnIdOnlyOnce() throws Exception {
        // With an id, the first task creates the document and returns true. The second task for t1
        // returns false and leaves t:1 in place. A task without an id gets a newly generated one.
        assertTrue(new IndexTask("{\"t\":1}", ES.getRestClient(), "tasks", "_doc", "t1").call());
        assertFalse(new IndexTask("{\"t\":2}", ES.getRestClient(), "tasks", "_doc", "t1").call());
        assertTrue(new IndexTask("{\"t\":3}", ES.getRestClient(), "tasks", "_doc").call());
        // The count is t1 plus the document without a given id.
        assertEquals(2, TestDatastore.count("tasks"));
        assertEquals(0, hits("tasks", "t:2"));
    }

    @Test
    public void scriptUpdatesAreSentButFailWithoutPainless() throws Exception {
        assertEquals(201, ES.indexDocument("{\"n\":1}", "scripted", "s"));
        // Both script forms are sent, yet n stays 1. The plain update is awaited, so both earlier
        // requests have been handled before n is counted.
        ES.updateDocument("scripted", "s", "ctx._source.n += params.d", Map.of("d", 1));
        ES.update("scripted", "s", "ctx._source.n += params.d", Map.of("d", 1));
        ES.update("{\"done\":1}", "scripted", "s");
        awaitHits("scripted", "done:1", 1);
        assertEquals(1, hits("scripted", "n:1"));
    }

    @Test
    public void reusedRingSlotsKeepEveryDocument() throws Exception {
        ConfigMap settings = TestDatastore.settings();
        // A ring of 2 slots fed 6 documents has to reuse slots while earlier entries may still be
        // pending.
        settings.put("ringbuffersize", 2);
        init(settings);
        assertTrue(ES.isInitialized());
        ES.submit(request("req-ring"));
        for (int i = 0; i < 5; i++) {
            ES.submit("{\"i\":" + i + "}", "ring");
        }
        awaitHits("ring", "_exists_:i", 5);
        awaitHits(MonitoringServiceUtils.getLatestRequestIndex(), "_id:req-ring", 1);
    }

    /** What is still queued when the client closes is sent before the connection goes. */
    @Test
    public void closeSendsQueuedDocuments() throws Exception {
        // Once one document has arrived the ring's consumer runs (a consumer not yet started when
        // the ring shuts down never starts).
        ES.submit("{\"i\":0}", "closing");
        awaitHits("closing", "i:0", 1);
        for (int i = 1; i < 50; i++) {
            ES.submit("{\"i\":" + i + "}", "closing");
        }
        // The count right after this call is not awaited, so closeConnection must return only once
        // the queue is drained.
        ES.closeConnection();
        assertEquals(50, TestDatastore.count("closing"));
    }
}
