/*
 * Carries one monitoring record, either per-request or non-request data, together with the
 * Elasticsearch IndexRequest built from it. A producer sets the data object, calls the matching
 * convert method, and a consumer then reads the result with getRequest(). All fields are plain
 * mutable state with no synchronization.
 */
package coldfusion.monitor.es;

import coldfusion.monitor.beans.NonRequestData;
import coldfusion.monitor.beans.RequestData;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.util.MonitoringServiceUtils;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.xcontent.XContentType;

/**
 * 
 * Holds request or non-request monitoring data and the IndexRequest built from it.
 */

public class RingBufferESRequestEvent
{
	
    /**
     * Holds the output of the last convert call; each call replaces it, whichever kind of data it
     * came from.
     */
    private IndexRequest request;
    private RequestData requestData;
    private NonRequestData nonRequestData;
    
    
   
	public NonRequestData getNonRequestData() {
		return nonRequestData;
	}

	public void setNonRequestData(NonRequestData nonRequestData) {
		this.nonRequestData = nonRequestData;
	}

	public RequestData getRequestData() {
		return requestData;
	}

	public void setRequestData(RequestData requestData) {
		this.requestData = requestData;
	}

	 public IndexRequest getRequest() {
		return request;
	}

	public void setRequest(IndexRequest request) {
		this.request = request;
	}
	
	 /**
	  * setRequestData must be called first, because the request id is read from that data. It
	  * becomes the document id, so indexing the same request twice targets one document rather
	  * than adding a second.
	  */
	 public void convertRequestDataToIndexRequest(){
		 RequestData requestData = this.getRequestData();
		 String json = JSONConverter.toJson(requestData);
		// The index name is looked up at conversion time, so each event goes to whichever index is
		// the latest at the moment it is converted.
		IndexRequest indexRequest = new IndexRequest(MonitoringServiceUtils.getLatestRequestIndex());
		indexRequest.source(json, XContentType.JSON);
		indexRequest.id(requestData.getRequestId());
		this.request =  indexRequest;
	}
	 
	 public void convertNonRequestDataToIndexRequest(){
		 NonRequestData nonRequestData = this.getNonRequestData();
		 String json = JSONConverter.toJson(nonRequestData);
		 IndexRequest indexRequest = new IndexRequest(MonitoringServiceUtils.getLatestNonRequestIndex());
		 indexRequest.source(json, XContentType.JSON);
		 // No id is set here, so Elasticsearch assigns one and each conversion indexes a new
		 // document.
		 this.request =  indexRequest;
	 }
	 
	 
	 

}
