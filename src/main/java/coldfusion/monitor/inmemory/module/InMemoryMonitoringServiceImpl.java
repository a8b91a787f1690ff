package coldfusion.monitor.inmemory.module;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.active.TemplateCacheMonitor;
import coldfusion.monitor.error.RequestErrorMonitor;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.inmemory.TimingRequestMonitor;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.sql.JDBCPoolMonitor;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.monitor.util.CFthreadDictionary;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.InMemoryMonitoringServiceException;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;
import coldfusion.server.InMemoryMonitoringService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.SoftCache;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * InMemoryMonitoringService implements the default InMemoryMonitoringService that can be used for standard and enterprise
 * ColdFusion.
 */
public class InMemoryMonitoringServiceImpl extends ServiceBase implements InMemoryMonitoringService
{
	 
	private boolean isEnabled = false;
	private boolean isStarted = false;
	private boolean isMemoryMonitoringEnabled = false;
    private boolean isProfilingEnabled = false;
	/**
	 * Empty string when the local host cannot be resolved. Reported as SERVERIPADDRESS.
	 */
	private String serverIPAddress;
    /**
     * Uptime in getHeartBeat is measured from when this instance was built.
     */
    private Date serverStartedAt = new Date();
    private Date stateChangedAt = new Date();
    /**
     * Holds only the language code of the default locale at construction, e.g. "en".
     */
    private String localeString = Locale.getDefault().getLanguage();
    /**
     * Captured once at construction. Every RunnableWrapper schedules through it.
     */
    private SchedulerService ss = ServiceFactory.getSchedulerService();
    /**
     * Maps each caller's task to its wrapper, so cancelTask can find the wrapper from the original
     * Runnable.
     */
    private HashMap scheduledTasks = new HashMap();
	private Logger logger = CFLogs.SERVER_LOG;

	/**
	 * Constructor; determines the IP address of this server.
	 *
	 */
	public InMemoryMonitoringServiceImpl()
	{
		try
		{
			InetAddress localHost = InetAddress.getLocalHost();
			serverIPAddress = localHost.getHostAddress();
		}
		catch (UnknownHostException e)
		{
			logger.warn("Monitoring Service: Unable to determine server IP address.", e);
			serverIPAddress = "";
		}
	}
	
	public void setInterval(long interval){
		TimingRequestMonitor.INSTANCE.setInterval(interval);
	}
	
	public void start() throws ServiceException
	{        
		super.start();

    }

	/**
	 * stopMonitoring returns at once if monitoring is already off, but the timing monitor is
	 * unloaded either way.
	 */
	public void stop() throws ServiceException
	{
        super.stop();
        stopMonitoring();
        TimingRequestMonitor.INSTANCE.load(this,false);
        isStarted = false;
 	}

	/*
	* Returns basic status information about this InMemoryMonitoringService.
	*
	*/
	public Map getMonitorStatus() 
	{
		Struct status = new Struct();
		status.put("SERVERIPADDRESS"           , serverIPAddress);
		status.put("SERVERSTARTTIME"           , serverStartedAt);
		status.put("ISENABLED"                 , isEnabled);
		status.put("ISMEMORYMONITORINGENABLED" , isMemoryMonitoringEnabled());
		status.put("ISPROFILINGENABLED"        , isProfilingEnabled());
		status.put("STATECHANGEDAT"            , stateChangedAt);
		status.put("CURRENTSERVERTIME"         , new Date());
		status.put("SERVERLOCALE"              , localeString);

		return status;
	}
	
	/*
	 * Starts this InMemoryMonitoringService. This also starts monitoring.
	 * 
	 */
	public void startMonitoring() throws InMemoryMonitoringServiceException
	{
		// A second call while enabled does nothing. It throws nothing even if the Performance
		// Monitoring Toolset has come up since.
		if (isEnabled)
			return;

		// Flag to determine if the In-Memory monitoring service has to be activated. 
		// Initialized to true indicating the service will be activated by default
		// and set to false if the Elasticsearch based solution is already initialized.
		boolean doStartInMemoryService = true;

		/* 
		 * If Performance Monitoring Toolset is already configured, then
		 * do not enable In-Memory Monitoring. 
		 */
		if (ElasticSearchClient.INSTANCE.isInitialized()) {
			doStartInMemoryService = false;
		} 

		// Stats and the enabled flag are set only when the Elasticsearch client is not
		// initialized. Otherwise nothing changes before the exception.
		if(doStartInMemoryService)
		{
			SoftCache.setStatsEnabled(true);
			setMonitoringEnabled(true);

		}
		else 
		{
			CFLogs.SERVER_LOG.error( "Performance Monitoring Toolset is already configured and is running in this ColdFusion instance. "
					+ "Therefore, ColdFusion is unable to start In-Memory monitoring service.");             
			throw new InMemoryMonitoringServiceException("Performance Monitoring Toolset is already configured and is running in this ColdFusion instance. "
					+ "Therefore, ColdFusion is unable to start In-Memory monitoring service.");		
		}
		
		// stop() clears isStarted, so the next start loads the timing monitor again.
		if (!isStarted)
		{
			TimingRequestMonitor.INSTANCE.load(this,true);
			isStarted = true;
		}
	}
		
	/*
	 * Stops this InMemoryMonitoringService.
	 * This also stops monitoring.
	 */
	public void stopMonitoring()
	{
		if (!isEnabled)
			return;

		// Turning monitoring off also turns off memory monitoring and profiling. Turning off
		// memory monitoring walks every tracked scope.
		SoftCache.setStatsEnabled(false);
		setMonitoringEnabled(false);
        disableMemoryMonitoring();
        disableProfiling();
	}

	/**
	* Returns true if monitoring is enabled for this InMemoryMonitoringService.
	*
	* @return boolean true if monitoring is enabled for this InMemoryMonitoringService
	*/
	public boolean isMonitoringEnabled()
	{
		return isEnabled;
	}

	/**
	 * Disables or enables monitoring
	 */
	private void setMonitoringEnabled(boolean enable)
	{
		// The time of each change is reported as STATECHANGEDAT in getMonitorStatus.
		isEnabled = enable;
		stateChangedAt = new Date();
	}

	/*
	* Returns true if memory monitoring is enabled for this InMemoryMonitoringService.
	*
	* @return boolean true if memory monitoring is enabled for this InMemoryMonitoringService
	*/
	public boolean isMemoryMonitoringEnabled()
	{
		return isMemoryMonitoringEnabled;
	}

	/*
	 * Enables memory monitoring.
	 */
	public void enableMemoryMonitoring()
	{
		// Sets up and reloads memory tracking in every live scope. Calling this again repeats that
		// walk.
		isMemoryMonitoringEnabled = true;
        MemoryMonitor.getInstance().setEnabled(true);

        onMonitoringEnabled();
	}

    /*
     * Disables memory monitoring.
     */
    public void disableMemoryMonitoring()
    {
        isMemoryMonitoringEnabled = false;
        MemoryMonitor.getInstance().setEnabled(false);

        onMonitoringDisabled();
    }

    /*
    * Returns true if profiling is enabled for this InMemoryMonitoringService.
    *
    * @return boolean true if profiling is enabled for this InMemoryMonitoringService
    */
    public boolean isProfilingEnabled()
    {
        return isProfilingEnabled;
    }

    /*
     * Enables profiling.
     */
    public void enableProfiling()
    {
        // Only the flag changes. In this class it is read only by the getter and getMonitorStatus.
        isProfilingEnabled = true;
    }

    /*
     * Disables profiling.
     */
    public void disableProfiling()
    {
        isProfilingEnabled = false;
    }
	
	/*
	 * Gets the jdbc connection pool stats
	 *
	 * @return connection pool statistics
	 */	  
	public List getDbPoolStats()
	{
		return JDBCPoolMonitor.getInstance().getInMemoryDbPoolStats();
	}

	/**
	 * Gets the request hit count stats
	 *
	 * @return a map containing the request hit stats
	 */
	public Map getHitCountStats()
	{
		return TimingRequestMonitor.INSTANCE.getHitCountStats();
	}
	
	/**
	 * Gets the request heartbeat stats
	 *
	 * @return a map containing the request heartbeat stats
	 */
	public Map getHeartBeat()
	{
		Map quickSnapShot = new Struct();
		// Queue counts come from one snapshot map, so req_queued and req_running are read
		// together.
		Map allStats = ActiveRequestMonitor.INSTANCE.getRequestQueueStats();     
		quickSnapShot.put("req_queued",allStats.get("req_queued"));
		quickSnapShot.put("req_running",allStats.get("req_running"));            
		quickSnapShot.put("req_timeout",new Long(RequestErrorMonitor.INSTANCE.getTimedOutRequestsCount()));     
		quickSnapShot.put("REQPERSEC",new Double(TimingRequestMonitor.INSTANCE.getRequestLoad())); 
		quickSnapShot.put("AVGTIME",new Double(TimingRequestMonitor.INSTANCE.getAverageResponseTime())); 
		quickSnapShot.put("ALLREQERRORCOUNT",new Double(RequestErrorMonitor.INSTANCE.getRequestErrorsCount())); 
		// Milliseconds since construction. For example, an instance built at 10:00:00 and asked at
		// 10:05:00 gives 300000.
		quickSnapShot.put("SERVERUPTIME",new Long((new Date()).getTime() - serverStartedAt.getTime())); 
		
		// add free and used memory details
		Map map = getJVMMemoryStats();
		
		quickSnapShot.put("FREEMEMORY",map.get("FREEMEMORY"));            
		quickSnapShot.put("USEDMEMORY",map.get("USEDMEMORY"));  

		return quickSnapShot;
	}
	
	/**
	 * Get cfthread queue stats
	 */
	public Map getCFThreadQueueStats()
	{
		return ActiveRequestMonitor.getInstance().getCFThreadQueueStats();
	}
	
	/*
	 * Gets the current throttle stats.
	 *
	 * @return current throttle statistics
	 */	  
	public Map getCurrentThrottleStats()
	{
		return RequestThrottleMonitor.getInstance().getCurrentThrottleStats();
	}

	/*
	 * Gets query cache stats.
	 *
	 * @return query cache statistics
	 */	  
	public Map getQueryCacheStats()
	{
		return QueryMonitor.getInstance().getQueryCacheStats();
	}

	/*
	 * Gets template cache stats.
	 */  
	public Map getTemplateCacheStats()
	{
		return TemplateCacheMonitor.getTemplateCacheStats();
	}

	/**
	 * Gets the memory tracking summary statistics at Server, Application & Session scopes
	 *
	 * @return memory tracking statistics
	 */
	public Map getMemoryUtilizationSummary()
	{
		return MemoryMonitor.getInstance().getMemoryUtilizationSummary();
	}

	/*
	 * Gets the JVM memory stats
	 *
	 * @return a Map containing used and free memory
	 */ 
	public Map getJVMMemoryStats()
	{
		Map map = new Struct();
		
		// freeMemory is read once, so both values come from the same reading. For example, total
		// 512 MB and free 200 MB give USEDMEMORY 312 MB.
		Runtime r = Runtime.getRuntime();
		long freeMemory = r.freeMemory();
		map.put("USEDMEMORY",new Long(r.totalMemory() - freeMemory)); 
		map.put("FREEMEMORY",new Long(freeMemory)); 
		return map;
	}

	/*
	 * Gets the request queue stats
	 *
	 * @return a Map containing request queue stats
	 */ 
	public Map getRequestQueueStats()
	{
			return ActiveRequestMonitor.INSTANCE.getRequestQueueStats();
	}
	
	/*
	 * Get Request load in requests per second
	*/
	public double getRequestLoad()
	{
		return TimingRequestMonitor.INSTANCE.getRequestLoad();
	}
	
	/*
	 * Get average http request processing time
	*/
	public double getAverageResponseTime()
	{
		return TimingRequestMonitor.INSTANCE.getAverageResponseTime();
	}
	
	/**
	 * Get the number of logged in users
	 */
	public int getLoggedInUserCount()
	{
		return ActiveRequestMonitor.getInstance().getLoggedInUserCount();
	}
	
	/**
	 * Get the total number of active sessions in an application
	 */
	public int getActiveSessionCount(String cfApplicationName)
	{
		return ActiveRequestMonitor.getInstance().getActiveSessionCount(cfApplicationName);
	}
	
	/**
	 * Get all active sessions of this server.
	 */
	public List getAllActiveSessions()
	{
		return ActiveRequestMonitor.getInstance().getAllActiveSessions(null);
	}
	
	/**
	 * Get number of active CF Thread in the server 
	 */
	public int getActiveThreadCount()
	{
		return CFthreadDictionary.getInstance().getActiveThreadCount();
	}
	
	/*
	 * Resets the jdbc connection pool stats
	 */  
	public void resetDbPoolStats()
	{
		JDBCPoolMonitor.getInstance().reset();
	}

	/**
	 * Resets the stats
	 */
	public void resetStats()
	{
		// Query cache, template cache and throttle stats are not reset here.
		JDBCPoolMonitor.getInstance().reset();
		TimingRequestMonitor.INSTANCE.reset();
		RequestErrorMonitor.INSTANCE.reset();
	}
	
	/**
	 * Any earlier schedule for the same task is cancelled first, so at most one chain runs per
	 * task.
	 */
	public void scheduleTask(Runnable task, long interval)
	{
		cancelTask(task);
		
		RunnableWrapper r = new RunnableWrapper(task, interval);
		
		scheduledTasks.put(task, r);
		
		r.schedule();		
	}
	
	public void cancelTask(Runnable task)
	{
		RunnableWrapper r = (RunnableWrapper)scheduledTasks.get(task);
		
		if (r != null)
		{
			r.cancel();
			scheduledTasks.remove(task);
		}
	}

	/**
	 * Reschedules itself after each run, so the interval counts from the end of one run to the
	 * start of the next. If the task throws, schedule() is not reached and the chain stops.
	 */
	private class RunnableWrapper implements Runnable {
		
		private Runnable runnable;
		private long interval;
		private boolean cancelled = false;
		
		public RunnableWrapper(Runnable runnable, long interval)
		{
			this.runnable = runnable;
			this.interval = interval;
		}
		
		public void schedule()
		{
			if (cancelled)
				return;
			ss.schedule(this, System.currentTimeMillis() + interval);
			
		}
		
		public void run()
		{
			// A run that was already queued when cancel() was called does nothing and does not
			// reschedule.
			if (cancelled)
				return;
				
			runnable.run();
			
			schedule();
		}
		
		public void cancel()
		{
			cancelled = true;
		}
	}
	
	/**
	 * Server, application and session scopes each get tracking set up and then reloaded.
	 */
	private void onMonitoringEnabled()
	{
		// Server scope.
		Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
		serverScope.setupMemoryTracking();
		serverScope.getMemoryTrackerProxy().reload();
		
		// Application scopes.
		Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
		while(appNames.hasMoreElements())
		{
			String appName = (String)appNames.nextElement();
			ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
			appScope.setupMemoryTracking();
			appScope.getMemoryTrackerProxy().reload();
		}
		
		// Session scopes.
		Iterator<SessionKeyObject> sessionKeyObjects = SessionTracker.getSessionKeyObjects();
		// A null from getSessionKeyObjects is treated as no sessions.
		while(sessionKeyObjects != null && sessionKeyObjects.hasNext())
		{
			SessionKeyObject sessionKeyObj = sessionKeyObjects.next();
			SessionScope sessionScope = SessionTracker.getSession(sessionKeyObj.getAppName(), sessionKeyObj.getSessionId());
			
			// Sessions that have expired, or have left the tracker since the keys were listed, are
			// skipped.
			if(sessionScope == null || sessionScope.expired())
				continue;
			
			sessionScope.setupMemoryTracking();
			sessionScope.getMemoryTrackerProxy().reload();
		}
	}
	
	private void onMonitoringDisabled()
	{
		// Server scope.
		Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
		MemoryTrackerProxy serverScopeMTP = serverScope.getMemoryTrackerProxy();
		// Scopes that never had tracking set up have no proxy and are left alone.
		if(serverScopeMTP != null)
			serverScopeMTP.disable();
		
		// Application scopes.
		Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
		while(appNames.hasMoreElements())
		{
			String appName = (String)appNames.nextElement();
			ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
			MemoryTrackerProxy appScopeMTP = appScope.getMemoryTrackerProxy();
			if(appScopeMTP != null)
				appScopeMTP.disable();
		}
		
		// Session scopes.
		Iterator<SessionKeyObject> sessionKeyObjects = SessionTracker.getSessionKeyObjects();
		while(sessionKeyObjects != null && sessionKeyObjects.hasNext())
		{
			SessionKeyObject sessionKeyObj = sessionKeyObjects.next();
			SessionScope sessionScope = SessionTracker.getSession(sessionKeyObj.getAppName(), sessionKeyObj.getSessionId());
			
			if(sessionScope == null || sessionScope.expired())
				continue;				
			MemoryTrackerProxy sessionScopeMTP = sessionScope.getMemoryTrackerProxy();
			if(sessionScopeMTP != null)
				sessionScopeMTP.disable();
		}
	}
}
