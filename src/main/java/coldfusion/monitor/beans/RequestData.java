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

    @JsonProperty("instance_id")
    private String instanceId;

    @JsonProperty("time_stamp")
    private long timeStamp;

    @JsonProperty("url")
    private String url;

    @JsonProperty("response_time")
    private long responseTime;

    @JsonProperty("status_code")
    private int statusCode;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
