/*
 * Maintains one shared Elasticsearch connection for the monitoring service and routes all its
 * reads and writes through it. initialize reads the settings, probes the node with GET /, and
 * builds the low-level RestClient, a Sniffer, a BulkProcessor and a Disruptor ring. Index-style
 * writes and RequestData/NonRequestData are published onto the ring. The ring's handler thread
 * turns them into requests and adds them to the BulkProcessor, which batches them asynchronously;
 * update requests skip the ring and go straight to the BulkProcessor. Lookups, existence checks
 * and direct indexing use synchronous REST calls on the same client. The health flag kept in
 * Configuration is rewritten by isInitialized and indexDocument(String, String), and
 * closeConnection flushes and tears everything down.
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.Settings;
import coldfusion.monitor.beans.Cluster;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.beans.Group;
import coldfusion.monitor.beans.NonRequestData;
import coldfusion.monitor.beans.RequestData;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.datastore.MonitoringDatastoreClient;
import coldfusion.monitor.datastore.QueryBuilder;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.monitor.util.PasswordUtils;
import coldfusion.server.ConfigMap;
import coldfusion.util.URLEncoder;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.LiteBlockingWaitStrategy;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.RestHighLevelClientBuilder;
import org.elasticsearch.client.sniff.ElasticsearchNodesSniffer;
import org.elasticsearch.client.sniff.NodesSniffer;
import org.elasticsearch.client.sniff.Sniffer;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.node.Node;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.xcontent.XContentType;

/**
 * The way ElasticSearchClient class is designed, this is defined as a singleton
 * class and has a public static reference to itself.
 */
public enum ElasticSearchClient implements MonitoringDatastoreClient {
    INSTANCE;

	private RestClient restClient;

	private Sniffer sniffer;

	/**
	 * True only after initialize has validated the node and built the clients; closeConnection
	 * resets it.
	 */
	private boolean isInitialized;

	String libDir = System.getProperty("lib_dir");

	private Logger logger = CFLogs.MONITOR_LOG;

	/**
	 * Built by initializeDBParameters; isInitialized reuses it to probe the node again while
	 * Configuration reports ES as unhealthy.
	 */
	ESDetails esDetails;

    /**
     * An empty host or a port of 0 means no node is configured, and validateUrl rejects that
     * without any network call.
     */
    String esHost = "";

	int esPort = 0;
	
	String esProtocol;
	
	String esUsername;
	
	String esPassword;

    private BulkProcessor bulkProcessor;
    private Disruptor<RingBufferESRequestEvent> disruptor;
    /**
     * Both flags are static and are reread from the DUMP_ES and DUMP_LMAX system properties on
     * each createClients call; DUMP_LMAX false stops publishing to the ring, and DUMP_ES false
     * makes the ring handler drop events instead of adding them to the bulk processor.
     */
    private static boolean dump_to_es = true;
    private static boolean dump_to_lmax = true;
	/**
	 * Name resolved by getWaitStrategy; the match is case-sensitive, so "lite" falls to the
	 * blocking default.
	 */
	private String bulkWaitStrategy="LITE";
    private int connectionRequestTimeOut= 120000;	
	private int socketTimeOut= 120000;
	private int connectionTimeOut= 120000;
	private int retryTimeOut= 12000;
	/**
	 * Bulk limits: a batch is sent after es_bulk_action actions, es_bulk_size megabytes or
	 * es_flush_interval seconds, whichever comes first, with up to es_bulk_threads batches in
	 * flight.
	 */
	private int es_bulk_action = 2000; 
	private int es_bulk_size = 10;
	private int es_sniffInterval= 30000;
	private int es_bulk_threads = Runtime.getRuntime().availableProcessors();
	private int es_flush_interval = 10;
	private int es_numberof_retry = 3;
	/**
	 * Slot count of the Disruptor ring; the Disruptor requires a power of two, such as 2048.
	 */
	private int ring_buffer_size = 2048;
	/**
	 * Counts IOException or other failures of indexDocument(String, String); after three logged
	 * failures the next one marks ES unhealthy.
	 */
	private int retryCount=0;   
	
	/**
	 * Reads the connection settings and also fills the esDetails field that isInitialized probes
	 * with.
	 */
	public void initializeDBParameters(ConfigMap generalSettings){
		esHost = Settings.toStringValue(generalSettings, "elasticsearchhost", "");
		esPort = Settings.toIntValue(generalSettings, "elasticsearchport", 0);
		esProtocol = Settings.toStringValue(generalSettings, "elasticSearchProtocol", "http");
		esUsername =  Settings.toStringValue(generalSettings, "elasticSearchUsername", "");
		// The stored password is encrypted, so it is decrypted before it goes into the
		// credentials.
		esPassword = PasswordUtils.decryptPassword(Settings.toStringValue(generalSettings, "elasticSearchPassword", ""));	
		esDetails = new ESDetails();
		esDetails.setElasticSearchHost(esHost);
		esDetails.setElsaticSearchPort(esPort);
		esDetails.setElasticSearchProtocol(esProtocol);
		esDetails.setUsername(esUsername);
		esDetails.setPassword(esPassword);
	}
	/**
	 * Reads tuning values that createClients uses later, so it must run before clients are built.
	 */
	private void initializeESConfig(ConfigMap generalSettings){
		bulkWaitStrategy =Settings.toStringValue(generalSettings, "bulkwaitstrategy", "LITE");
		connectionRequestTimeOut=Settings.toIntValue(generalSettings, "esconnectionrequesttimeout", 120000);
		socketTimeOut =Settings.toIntValue(generalSettings, "essockettimeout", 120000);
		connectionTimeOut =Settings.toIntValue(generalSettings, "esconnectiontimeout", 120000);
		retryTimeOut =Settings.toIntValue(generalSettings, "esretrytimeout", 120000);
		es_bulk_action=Settings.toIntValue(generalSettings, "esbulkaction", 2000);		
		es_bulk_size=Settings.toIntValue(generalSettings, "esbulksize", 10);
		es_sniffInterval=Settings.toIntValue(generalSettings, "essniffinterval", 30000);
		es_bulk_threads=Settings.toIntValue(generalSettings, "esbulkthreads", Runtime.getRuntime().availableProcessors());
	  	es_flush_interval=Settings.toIntValue(generalSettings, "esflushinterval", 10);
		es_numberof_retry=Settings.toIntValue(generalSettings, "esnumberofretry", 3);
		ring_buffer_size = Settings.toIntValue(generalSettings, "ringbuffersize", 2048); 
	}
	/**
	 * initializeESConfig must run before validateUrl. Validation can call createClients, which
	 * already reads the sniff interval, bulk limits, wait strategy and buffer size. Any exception
	 * sets isInitialized to false; a failed validation closes the clients its check built.
	 */
	public void initialize(ConfigMap generalSettings) {
		try {
			//read the ES host and port
			initializeDBParameters(generalSettings);
			initializeESConfig(generalSettings);
			ESDetails esDetails = new ESDetails();
			esDetails.setElasticSearchHost(esHost);
			esDetails.setElsaticSearchPort(esPort);
			esDetails.setElasticSearchProtocol(esProtocol);
			esDetails.setUsername(esUsername);
			esDetails.setPassword(esPassword);
		    if(!validateUrl(esDetails))
		    	return;
		    // The clients built during validation are kept; they are built here only when none exist.
		    if(sniffer == null)
		    	createClients(esDetails);
		    isInitialized =  true;
		}
		catch (Exception ex) {	
			isInitialized = false;		
		}
	}
	public void setInitialized(boolean initialized) {
		isInitialized = initialized;
	}

	/**
	 * Runs a search template against the index and returns the raw JSON, or "" when the call
	 * throws.
	 */
	public String query(String index, String requestBody, String filterPath){
		String responseJson = "";
		Response response = null;
		
		HttpEntity entity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
		try{
			// Without a filter path the whole response is returned; ignore_unavailable=true keeps
			// missing indices from failing the search.
			if(filterPath == null){
				Request request = new Request(
						"POST",
						index + "/_search/template?ignore_unavailable=true");
				request.setEntity(entity);
				response = restClient.performRequest(request);
			}else{
				Request request = new Request(
						"POST",
						index + "/_search/template?filter_path="+filterPath +"&ignore_unavailable=true");
				request.setEntity(entity);
				response = restClient.performRequest(request);
			}

			// performRequest throws ResponseException for error statuses, so this line only reads
			// bodies of successful responses.
			responseJson = EntityUtils.toString(response.getEntity());	
		}
		catch(IOException e){
			System.err.println("error while making query from es");
			e.printStackTrace();
		}

		return responseJson;
		
	}
	
	public String getElasticSearchHost() {
		return this.esHost;
	}

	public int getElasticSearchPort() {
		return this.esPort;
	}
		
	/**
	 * Rejects an unconfigured host or port first; otherwise it probes the node, and on failure
	 * closes whatever clients the probe built, so a later attempt starts fresh.
	 */
	public boolean validateUrl(ESDetails esDetails){
		if(esDetails.getElasticSearchHost().length() <= 0 || esDetails.getElsaticSearchPort() == 0){
			return false;
		}
		boolean isESUp = isElasticSearchUp(esDetails);
		if(!isESUp){
			logger.warn("ElasticSearch instance host:port "+ esDetails.getElasticSearchHost() + ":" + esDetails.getElsaticSearchPort()+ " is not running, hence Monitoring Service is not initialized");
			closeConnection();
			return false;
		}
		
		return true;
	}

	/**
	 * When no RestClient exists yet, the probe first runs createClients, which also starts the
	 * sniffer, the bulk processor and the ring. Only a 200 from GET / counts as up; any exception,
	 * including an error status, yields false.
	 */
	public boolean isElasticSearchUp(ESDetails esDetails) {
		boolean running = false;
		if(restClient==null)
		 createClients(esDetails);
		try{
			Request request = new Request("GET", "/");
			request.addParameter("pretty", "true");
			Response response = restClient.performRequest(request);
			if(response.getStatusLine().getStatusCode() == 200){
				running = true;
			}
		}catch(Exception e){
			running = false;
			logger.error("ElasticSearch with host: " + esDetails.getElasticSearchHost() + " and port: " + esDetails.getElsaticSearchPort() + " is not running. Exception: " + e.getMessage());
		}
		return running;
	}
	/**
	 * Credentials are attached only when both username and password are non-empty; AuthScope.ANY
	 * also sends them to nodes found by sniffing.
	 */
	private RestClient createRestClient(ESDetails esDetails){
		RestClientBuilder builder = null;
		if(esDetails != null && esDetails.getUsername() != null
				&& esDetails.getPassword() != null
				&& !esDetails.getUsername().isEmpty() && !esDetails.getPassword().isEmpty()){
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(esDetails.getUsername(), esDetails.getPassword()));
			builder = RestClient.builder(new HttpHost(esDetails.getElasticSearchHost(), esDetails.getElsaticSearchPort(), esDetails.getElasticSearchProtocol()))
					.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
						@Override
						public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
							// Connect timeout is 5 s and socket timeout one hour, whatever the
							// configured timeout settings hold.
							return requestConfigBuilder.setConnectTimeout(5000)
									.setSocketTimeout(3600000);
						}
					}).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
						@Override
						public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {
							return httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider).setDefaultIOReactorConfig(
									IOReactorConfig.custom()
											.setIoThreadCount(Runtime.getRuntime().availableProcessors() *4).build());
						}
					});
			
		}else{
		builder = RestClient.builder(new HttpHost(esDetails.getElasticSearchHost(), esDetails.getElsaticSearchPort(), esDetails.getElasticSearchProtocol()))
				.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
					@Override
					public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
						return requestConfigBuilder.setConnectTimeout(5000)
								.setSocketTimeout(3600000);
					}
				}).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
					@Override
					public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {
						return httpAsyncClientBuilder.setDefaultIOReactorConfig(
								IOReactorConfig.custom()
										.setIoThreadCount(Runtime.getRuntime().availableProcessors() *4).build());
					}
				});
		}
		 return builder.build();
	}

	/**
	 * Keeps an existing RestClient but builds a new sniffer, bulk processor and ring on every
	 * call, so initialize calls it only when no sniffer exists.
	 */
	public void createClients(ESDetails esDetails) {
		if(restClient==null)
		{
			 restClient = createRestClient(esDetails);
		}
		
		// For https the sniffer needs the HTTPS scheme, or discovered nodes would be contacted
		// over plain http; the sniff interval is also passed as the sniff request timeout.
		if(esDetails.getElasticSearchProtocol().equalsIgnoreCase("https"))
		{
			NodesSniffer nodesSniffer = new ElasticsearchNodesSniffer(restClient, es_sniffInterval, ElasticsearchNodesSniffer.Scheme.HTTPS);
			sniffer = Sniffer.builder(restClient).setSniffIntervalMillis(es_sniffInterval).setNodesSniffer(nodesSniffer).build();
		}
		else
			sniffer = Sniffer.builder(restClient).setSniffIntervalMillis(es_sniffInterval).build();

		try {
			// The high-level client wraps the same RestClient and is used only to send the bulk
			// batches asynchronously.
			RestHighLevelClient client = new RestHighLevelClientBuilder(restClient)
					.setApiCompatibilityMode(true).build(); // force use v7client
			org.elasticsearch.common.settings.Settings settings = org.elasticsearch.common.settings.Settings.builder()
					.put(Node.NODE_NAME_SETTING.getKey(), "high-level-client")
					.build();
			BulkProcessor.Builder builder = BulkProcessor.builder((request, bulkListener) -> client.bulkAsync(request, RequestOptions.DEFAULT, bulkListener),getBulkListener(),"bulk-processor-name");
			builder.setBulkActions(es_bulk_action);
			builder.setBulkSize(new ByteSizeValue(es_bulk_size, ByteSizeUnit.MB));
			builder.setConcurrentRequests(es_bulk_threads);
			builder.setFlushInterval(TimeValue.timeValueSeconds(es_flush_interval));
			// Rejected bulk batches are retried up to es_numberof_retry times, one second apart.
			builder.setBackoffPolicy(BackoffPolicy.constantBackoff(TimeValue.timeValueSeconds(1L), es_numberof_retry));
			bulkProcessor = builder.build();
		}
		catch(Exception e){
			logger.error("Error in client creation "+e.getMessage());
		}

		String DUMP_ES;
		if (System.getProperty("DUMP_ES") != null) {
			DUMP_ES = System.getProperty("DUMP_ES");
		} else {
			DUMP_ES = "true";
		}
		// Any value other than "true", ignoring case, turns the flag off.
		dump_to_es = Boolean.parseBoolean(DUMP_ES);

		String DUMP_LMAX;
		if (System.getProperty("DUMP_LMAX") != null) {
			DUMP_LMAX = System.getProperty("DUMP_LMAX");
		} else {
			DUMP_LMAX = "true";
		}
		dump_to_lmax = Boolean.parseBoolean(DUMP_LMAX);

		logger.debug("BULK_ACTION: " + es_bulk_action);
		logger.debug("BULK_SIZE: " + es_bulk_size);
		logger.debug("Bulk Wait Strategy: " + bulkWaitStrategy);
		logger.debug("BUFFER_SIZE: " + ring_buffer_size);
		logger.debug("BULK_THREADS: " + es_bulk_threads);
		logger.debug("Dump to LMAX: " + DUMP_LMAX);
		logger.debug("Dump to ES: " + DUMP_ES);

		// Specify the size of the ring buffer, must be power of 2.
		if (dump_to_lmax) {
			disruptor = new Disruptor<RingBufferESRequestEvent>(RingBufferESRequestEvent::new, ring_buffer_size, Executors.defaultThreadFactory(),ProducerType.MULTI, getWaitStrategy());

			// Handles every ring event on one consumer thread: RequestData or NonRequestData is
			// converted first, then event.getRequest() goes to the bulk processor.
			disruptor.handleEventsWith( (event, sequence, endOfBatch) -> {
				if (event.getRequestData() != null) {
					event.convertRequestDataToIndexRequest();
				}
				if (event.getNonRequestData() != null) {
					event.convertNonRequestDataToIndexRequest();
				}
				if (dump_to_es)
					bulkProcessor.add(event.getRequest());
				// Ring slots are reused, so the payloads are cleared; otherwise a later
				// IndexRequest event in this slot would be reconverted from stale data and its
				// request overwritten.
				event.setRequestData(null);
				event.setNonRequestData(null);
			});
			disruptor.start();
		}
	}
	/**
	 * Builds count new WorkHandlerImpl instances, one per array slot.
	 */
	private ElasticSearchClient.WorkHandlerImpl[] getWorkHandlers(int count) {
		ElasticSearchClient.WorkHandlerImpl[] workHandlers = new ElasticSearchClient.WorkHandlerImpl[count];
		for (int i = 0; i < count; i++) {
			workHandlers[i] = new ElasticSearchClient.WorkHandlerImpl();
		}
		return workHandlers;
	}
	
	/**
	 * Worker-style form of the event logic, where each event goes to one of several handlers. It
	 * converts RequestData only and leaves the event's fields set.
	 */
	private  class WorkHandlerImpl implements WorkHandler<RingBufferESRequestEvent> {
	    @Override
	    public void onEvent(RingBufferESRequestEvent event) throws Exception {
	        // process the event
	        if (event.getRequestData() != null)
	            event.convertRequestDataToIndexRequest();
	        if (dump_to_es) {
	            bulkProcessor.add(event.getRequest());
	        }
	    }
	}
	
	/**
	 * Maps the configured name to a Disruptor wait strategy; unknown names fall back to blocking,
	 * which parks the consumer instead of spinning.
	 */
	private WaitStrategy getWaitStrategy()
	{
		switch(bulkWaitStrategy)
		{
			case "BLOCK":	
				return new BlockingWaitStrategy();	
			case "YIELD":
				return new YieldingWaitStrategy();	
		    case "SLEEP":
			    return new SleepingWaitStrategy();	
            case "SPIN":
            	return new BusySpinWaitStrategy();
            case "LITE":
            	return new LiteBlockingWaitStrategy();
        	default:
	     	    return new BlockingWaitStrategy();	
		}
	}

	private BulkProcessor.Listener getBulkListener(){


		// Only logs results; failed items in a batch are not resubmitted.
		return new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
				int numberOfActions = request.numberOfActions();
				logger.debug("Executing bulk" + executionId + " with " + numberOfActions + " requests");
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request,BulkResponse response) {
				if (response.hasFailures()) {
					logger.error("Bulk Failed" + response.buildFailureMessage());
				} else {
					logger.debug("Bulk requests completed in " + response.getTook().getMillis() + " milliseconds");
				}
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request,Throwable failure) {
				// NoNodeAvailableException is logged separately to tell an unreachable datastore
				// apart from other send errors.
				if (failure instanceof NoNodeAvailableException) {
					logger.error("Datastore server is not accessible", failure);
				} else {
					logger.error("Error sending data to datastore server", failure);
					failure.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Closes in dependency order: the sniffer stops first, the Disruptor shutdown waits for
	 * already-published events to be handled, the bulk processor flushes and waits up to 10 s, and
	 * the RestClient, which all of them use, closes last. If any step throws, the fields are not
	 * reset.
	 */
	public void closeConnection() {
		try {
			if(sniffer!=null)
				sniffer.close();
			if(disruptor!=null)
				disruptor.shutdown();
			if(bulkProcessor!=null)
			{
				bulkProcessor.flush();
				bulkProcessor.awaitClose(10, TimeUnit.SECONDS);
			}
			if(restClient!=null)
				restClient.close();

			restClient = null;
			sniffer = null;
			bulkProcessor = null;
			isInitialized =  false;	
		} catch (IOException | InterruptedException e) {
			logger.error("Error Closing the ES Client ", e);
		}
	}

	/**
	 * Looks up the cluster this host and port belong to through the cluster_config_data search
	 * template. It returns null on any IOException, including an error status.
	 */
	public Cluster findClusterId(String host, String port) {
		Map<String, String> params = Collections.emptyMap();
		String query = getClusterQuery(host, port);
		HttpEntity httpEntity = new NStringEntity(query, ContentType.APPLICATION_JSON);
		try {
			Request request = new Request(
					"POST",
					"/cluster_config_data/_search/template");
			request.addParameters(params);
			request.setEntity(httpEntity);
			Response indexResponse = INSTANCE.getRestClient().performRequest(request);
			String responseBody = EntityUtils.toString(indexResponse.getEntity());
			Cluster clusterObj = JSONConverter.INSTANCE.toClusterObject(responseBody);
			logger.debug("cluster id set is  "+Configuration.INSTANCE.getClusterId());
			return clusterObj;
		} catch (IOException io) {
			logger.debug("Current node is not a part of any cluster",io);
		}
		return null;
	}
	
	/**
	 * Generic synchronous call with pretty=true added. It returns the response body entity, or
	 * null when the request throws.
	 */
	public HttpEntity call(String method,String endpoint,Map<String, String> params,HttpEntity httpEntity){
	
		try {
			Request request = new Request(method, endpoint);
			request.addParameter("pretty", "true");
			request.addParameters(params);
			request.setEntity(httpEntity);
			Response response = INSTANCE.getRestClient().performRequest(request);
			if(response==null)
				return null;
			else
				return response.getEntity();
		}catch (IOException io) {
			logger.debug("Error while calling the method "+method+", endpoint "+endpoint,io);
			return null;
		}
	}
	
	/**
	 * Fills the host and port placeholders of the named query template.
	 */
	private String getClusterQuery(String host, String port) {
		return QueryBuilder.getQuery("cluster-group-from-instance",
				Arrays.asList("host", "port"),
				Arrays.asList(host,port));
	}

	/**
	 * On a match, stores the group id and name in Configuration and returns the id. With no match
	 * it clears a previously stored group so stale membership does not linger, and returns null;
	 * it also returns null on error.
	 */
	public String findGroupId(String instanceId) {
		Map<String, String> params = Collections.emptyMap();
		String query = JSONConverter.INSTANCE.getClusterQuery(instanceId);
		HttpEntity httpEntity = new NStringEntity( query, ContentType.APPLICATION_JSON);
		try {
			Request request = new Request(
					"POST",
					"/group_config_data/_search");
			request.setEntity(httpEntity);
			request.addParameters(params);
			Response indexResponse = INSTANCE.getRestClient().performRequest(request);
			String responseBody = EntityUtils.toString(indexResponse.getEntity());
			Group groupObj = JSONConverter.INSTANCE.toGroupObject(responseBody);
			if (groupObj != null) {
				logger.debug("Group id set is  "+groupObj.getGroupId());
				Configuration.INSTANCE.setGroupId(groupObj.getGroupId());
				Configuration.INSTANCE.setGroupName(groupObj.getGroupName());
				return groupObj.getGroupId();
			}
			else
			{
				if(Configuration.INSTANCE.getGroupId() !=null)
				{
					Configuration.INSTANCE.setGroupId(null);
					Configuration.INSTANCE.setGroupName(null);
				}
			}
		} catch (IOException io) {
			logger.error("Current node is not part of group",io);
		}
		return null;
	}

	public RestClient getRestClient() {
		return restClient;
	}

	/**
	 * Returns true only when initialized and ES is marked healthy. An initialized but unhealthy
	 * client reprobes the node and updates the flag, yet still returns false on that call, so a
	 * recovered node is reported on the next call.
	 */
	public boolean isInitialized() {
		if (isInitialized && Configuration.INSTANCE.isEsHealthy())
			return true;
		else if (isInitialized && !Configuration.INSTANCE.isEsHealthy()) {
			logger.debug("ES is not reachable, trying to connect");
			Configuration.INSTANCE.setEsHealthy(this.isElasticSearchUp(esDetails));		
		}
		return false;
	}

	public void updateDocument(String index, String docId, String scriptCode, Map<String, Object> params){
		
		// Build the request
		UpdateRequest updateRequest = new UpdateRequest().index(index).id(docId);

		// The script with parameters
		Script inline = new Script(ScriptType.INLINE, "painless", scriptCode, params);
		updateRequest.script(inline);
		// Elasticsearch retries the scripted update up to three times on a version conflict.
		updateRequest.retryOnConflict(3);
		sendMetric(updateRequest);
	}
	
	@Override
	public void submit(String json) {
		// Each of these submits targets the index named by getLatestRequestIndex at call time.
		IndexRequest indexRequest = new IndexRequest(MonitoringServiceUtils.getLatestRequestIndex());
		indexRequest.source(json, XContentType.JSON);		
		sendMetric(indexRequest);				
	}

	@Override
	public void submit(Map data) {
		IndexRequest indexRequest = new IndexRequest(MonitoringServiceUtils.getLatestRequestIndex());
		indexRequest.source(data);
		sendMetric(indexRequest);
	}

	@Override
	public void submit(RequestData data) {
		sendMetric(data);
	}
	
	@Override
	public void submit(NonRequestData data) {
		sendMetric(data);
	}
	
	@Override
	public void submit(String json, String index) {
		IndexRequest request = new IndexRequest(index).source(json, XContentType.JSON);
		sendMetric(request);
	}

	@Override
	public void submit(String json,String index,String id) {
		IndexRequest request = new IndexRequest(index).id(id).
                source(json, XContentType.JSON);
		sendMetric(request);
	}
	/**
	 * Adds the request straight to the bulk processor, bypassing the ring, and drops it when no
	 * processor exists.
	 */
	private void sendMetricDirect(IndexRequest request){
		if (bulkProcessor != null) {
			bulkProcessor.add(request);
		}
	}
	/**
	 * Publishes onto the ring only when DUMP_LMAX is on; otherwise the request is not sent.
	 */
	private void sendMetric(IndexRequest request){
        if(dump_to_lmax) {
			disruptor.publishEvent((event, sequence) -> {
                event.setRequest(request);
			});
        }
	}
	/**
	 * Update requests go straight to the bulk processor, so they do not wait behind ring events,
	 * and are dropped when no processor exists.
	 */
	public void sendMetric(UpdateRequest request) {
		if (bulkProcessor != null) {
			bulkProcessor.add(request);
		}
	}
	
	private void sendMetric(RequestData requestData){
	        if(dump_to_lmax) {
				disruptor.publishEvent((event, sequence) -> {
			         event.setRequestData(requestData);
				});
	        }   	
	}
	
	private void sendMetric(NonRequestData nonrequestData){
        if(dump_to_lmax) {
			disruptor.publishEvent((event, sequence) -> {
                 event.setNonRequestData(nonrequestData);
			});
        }		
	}
	@Override	 
	public String getDocument(String index, String id) {
		// All slashes are removed, so "/monitor/" with id 42 becomes "monitor/_doc/42".
		index = index.replaceAll("/", "");
		return getDocument(index + "/_doc/" + id);
	}

	@Override
	public String getDocument(String endPoint) {
		String json = null;
		try {
			Request getRequest = new Request("GET", endPoint);
			getRequest.addParameters(Collections.singletonMap("pretty", "true"));
			Response response = restClient.performRequest(getRequest);
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
		} catch (IOException ex) {
			logger.error("Error retrieving configuration object, verify PMT settings", ex);
		}
		return json;
	}
	
	@Override
	public boolean indexExists(String index) {		
		// A missing index comes back as a ResponseException, which is caught and reported as
		// false.
		if (restClient != null) {
			try {
				Request getRequest = new Request("GET", index);
				Response response = restClient.performRequest(getRequest);
				if (response.getStatusLine().getStatusCode() != 200)
					return false;
				else
					return true;
			} catch (IOException ex) {
				logger.debug(index + " does not exists", ex);
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean documentExists(String index,String docid) {
		index = index.replaceAll("/", "");
		return documentExists(index + "/_doc/" + docid);
	}

	@Override
	public boolean documentExists(String url) {
		if (restClient != null) {
			try {
				Request getRequest = new Request("GET", url);
				Response response = restClient.performRequest(getRequest);
				if (response.getStatusLine().getStatusCode() != 200)
					return false;
				else
					return true;
			} catch (IOException ex) {
				logger.debug(url + " does not exists", ex);
				return false;
			} 
		} else {
			return false;
		}
	}

	@Override 
	public int indexDocument(String document,String index,int x) {

		logger.debug("indexing data for index"+index);
		Response indexResponse = null;
		HttpEntity httpEntity = new NStringEntity(document, ContentType.APPLICATION_JSON);
		try {
			Request request = new Request(
					"POST",
					index + "/_doc/");
			request.addParameters(Collections.<String, String>emptyMap());
			request.setEntity(httpEntity);
			indexResponse = restClient.performRequest(request);
		} catch (IOException ex) {
			logger.error("Exception while calling indexDocument :"+ex.getMessage());
			ex.printStackTrace();
		}
		if (indexResponse == null)
			return 500;
		return indexResponse.getStatusLine().getStatusCode();
	}
		
	@Override
	public int indexDocument(String document,String index,String id) {
		
		logger.debug("indexing data for index"+index);
		Response indexResponse = null;
		HttpEntity httpEntity = new NStringEntity(document, ContentType.APPLICATION_JSON);
		try {
			Request request = new Request(
			        "POST",
			        index + "/_doc/" + URLEncoder.encode(id, "UTF-8", true));
			request.setEntity(httpEntity);
			indexResponse = restClient.performRequest(request);
		} catch (IOException ex) {
			logger.error("Exception while calling indexDocument :"+ex.getMessage());
			ex.printStackTrace();
		}
		if (indexResponse == null)
			return 500;
		return indexResponse.getStatusLine().getStatusCode();
	}

	@Override
	public int indexDocument(String document, String url) {
		logger.debug("indexing data for url"+url);
		Response indexResponse = null;
		HttpEntity httpEntity = new NStringEntity(document, ContentType.APPLICATION_JSON);
		try {
			Request request = new Request(
					"POST",			
					url
					);
			request.setEntity(httpEntity);
			indexResponse = restClient.performRequest(request);
		} catch (ResponseException ex) {
			logger.error("Response exception occurred while calling indexDocument : for url "+url+" with document "+document, ex);
			return 500;
		} catch (IOException ex) {
			if(retryCount < 3){
				logger.error("Exception occurred while calling indexDocument : for url "+url+" with document "+document, ex);
				retryCount++;
			}else{
				Configuration.INSTANCE.setEsHealthy(false);
			}
			return 500;	
		} catch (Throwable ex) {
			if(retryCount < 3){
				logger.error("Exception occurred while calling indexDocument : for url "+url+" with document "+document, ex);
				retryCount++;
			}else{
				Configuration.INSTANCE.setEsHealthy(false);
			}
			return 500;	
		} 

		if (!Configuration.INSTANCE.isEsHealthy()) {
			retryCount=0;
			Configuration.INSTANCE.setEsHealthy(true);
			TaskScheduler.INSTANCE.updateStaticMetrics();
		}
		
		return indexResponse.getStatusLine().getStatusCode();
	}

	/**
	 * Returns true whenever settings are not loaded yet. It returns false when no current host or
	 * port is known, and otherwise compares them: current localhost:9200 against localhost:9201
	 * gives true.
	 */
	public boolean isESUrlChanged(String host ,int port ){
		
		if(!Configuration.INSTANCE.isSettingsLoaded())
			return true;
		
		String existingESHost = INSTANCE.getElasticSearchHost();
		int existingESPort = INSTANCE.getElasticSearchPort();
		
		if(existingESHost == null || existingESPort ==0 ){
			return false;
		}

		if(existingESHost.equals(host) && existingESPort == port){
			return false;
		}
		return true; 
	}
	
	@Override
	public void call(String json,String type,String api){	
		// Issue the HTTP request
		try {	
			Request request = new Request("POST", type + "/" + api);
			HttpEntity httpEntity = new NStringEntity(json, ContentType.APPLICATION_JSON);
			request.setEntity(httpEntity);
			request.addParameters(Collections.emptyMap());
			restClient.performRequest(request);			
		} catch (Exception e) {
			logger.error("Fatal transport error: " + e.getMessage());
			logger.debug("Detailed error: " + e.getStackTrace());
		}				
	}

	@Override	
	public void update(String json, String index, String id) {
		UpdateRequest request = new UpdateRequest(index, id);
		request.doc(json, XContentType.JSON);
		request.retryOnConflict(3);
		sendMetric(request);
	}

	@Override		
	public void update(Map<String, Object> jsonMap, String index, String id) {
		UpdateRequest request = new UpdateRequest(index, id).doc(jsonMap);
		request.retryOnConflict(3);
		sendMetric(request);
	}

	@Override		
	public void update(String index, String id, String script, Map<String, Object> param) {
		UpdateRequest request = new UpdateRequest(index, id);
		Script script1 = new Script(
			Script.DEFAULT_SCRIPT_TYPE, "painless",
			script,
			param);
		request.script(script1);
		request.retryOnConflict(3);
		sendMetric(request);
	}

	@Override	
	public void upsert(String json, String index, String id) {
		UpdateRequest request = new UpdateRequest(index, id);		
		request.doc(json, XContentType.JSON);
		// docAsUpsert creates the document from the same JSON when it does not exist.
		request.docAsUpsert(true);
		request.retryOnConflict(3);
		sendMetric(request);
	}

	/**
	 * Not initialized means down without a network call; otherwise GET / must answer 200.
	 */
	@Override
	public boolean isDataSourceUp() {
		if (!isInitialized)
			return false;
		return indexExists("/");
	}

	@Override
	public void deleteDocument(String index, String id) {
		logger.debug("deleting document"+index);
		try {
			// Checks existence first, so a missing document is skipped instead of raising an error
			// status on DELETE.
			if(documentExists("/"+index+"/_doc/"+id+"/")){
				Request request = new Request(
						"DELETE",
						"/"+index+"/_doc/"+id+"/");
				request.addParameters(Collections.<String, String>emptyMap());	
				getRestClient().performRequest(request);
			}
		} catch (IOException ex) {
			logger.debug("Exception while deleting heartbeat document for custom instance name in horizontal cluster :", ex);
		}
	}
}
