/*
 * Sends one JSON document to an Elasticsearch index through the low-level REST client, as a task
 * an executor can run. The constructors capture the document, client and target index, and call()
 * builds a POST. Failures come back as false instead of as an exception, so a caller collecting
 * futures gets a plain success flag for each write.
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

public class IndexTask implements Callable<Boolean>{

	private String json;
	private RestClient restClient;
	private String index;
	private String type;
	private String id;
	private Logger logger = CFLogs.SERVER_LOG;

	public IndexTask(){}
	
	public IndexTask(String json, RestClient restClient, String index, String type) {
		this.json = json;
		this.restClient = restClient;
		this.type = type;
		this.index = index;
		// The whole JSON body goes to the debug log here, which makes debug output large for big
		// documents; the id-taking constructor logs nothing.
		logger.debug("Indexing Json :--> Index: " + index + " type " + type + "   " + json);
	}

	public IndexTask(String json, RestClient restClient, String index, String type, String id) {
		this.json = json;
		this.restClient = restClient;
		this.type = type;
		this.index = index;
		this.id = id;
	}

	@Override
	public Boolean call() {
		try {
			HttpEntity entity = new NStringEntity(json, ContentType.APPLICATION_JSON);
			// With an id, the _create endpoint makes Elasticsearch refuse the write if a document
			// with that id already exists; without one, _doc lets the server generate the id.
			if(id != null) {
				Request request = new Request("POST", index + "/_create/" + id);
				request.setEntity(entity);
				request.addParameters(Collections.emptyMap());
				restClient.performRequest(request);
			} else {
				Request request = new Request("POST", index + "/_doc/");
				request.setEntity(entity);
				request.addParameters(Collections.emptyMap());
				restClient.performRequest(request);
			}
		} catch (Exception e) {
			// performRequest throws for transport errors and for non-success HTTP statuses, so a
			// conflict on an existing id also ends up here and returns false.
			logger.error("Fatal transport error: " + e.getMessage());
			logger.debug("Detailed error: ", e);
			return false;
		}
		return true;
	}
}
