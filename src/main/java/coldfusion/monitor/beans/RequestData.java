/*
 * Bean for one finished request's metrics; only the request id is bound here, and a null id is
 * left out of the JSON by NON_NULL.
 */
package coldfusion.monitor.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Metrics of one finished request. The request id is also the document id in the datastore.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RequestData {

    @JsonProperty("request_id")
    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
