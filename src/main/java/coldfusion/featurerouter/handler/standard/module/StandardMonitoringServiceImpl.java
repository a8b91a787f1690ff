package coldfusion.featurerouter.handler.standard.module;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.monitor.module.MonitoringServiceImpl;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.Map;

/**
 * Standard MonitoringService implements an empty MonitoringService that can be used for standard 
 * ColdFusion.
 */
public class StandardMonitoringServiceImpl extends MonitoringServiceImpl 
{

	/**
	 * Returned by getMonitorSettings. Every call hands out this same instance, which starts empty.
	 */
	ConfigMap emptySettings = new ConfigMap();
	/**
	 * Uses the same USEDMEMORY and FREEMEMORY keys as the in-memory service's JVM stats, so
	 * readers find both keys either way.
	 */
	ConfigMap emptyJVMMemSettings = new ConfigMap();
	/**
	 * Constructor; intializes this MonitoringService using the state information
	 * at the specified file.
	 * 
	 * @param config maintains the state of this MonitoringService
	 */
	public StandardMonitoringServiceImpl(File config) 
	{
		super(config);
		
		// Both keys are present with zeros, so callers get 0 rather than null.
		emptyJVMMemSettings.put("USEDMEMORY", new Long(0)); 
		emptyJVMMemSettings.put("FREEMEMORY", new Long(0));
	}

	/**
	 * Always throws. Every operation that would change monitoring state comes here, so the feature
	 * is reported as unavailable instead of acted on. Callers without a throws clause still
	 * compile, so the exception is unchecked.
	 */
	private void allowMethod() throws ApplicationException {
		throw new FeatureNotAvailableException(EFRConstants.server_monitoring_and_api);
	}
	
	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#restart()
	 */
	public void restart() throws ServiceException
	{
		allowMethod();
	}

	/**
	 * Lifecycle calls do nothing, so the service can be started and stopped without error. Only
	 * restart reports the feature as unavailable.
	 */
	public void start() throws ServiceException
	{
	}

	public void stop() throws ServiceException
	{
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#isMonitoringServerEnabled()
	 */
	public boolean isMonitoringServerEnabled()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#isMonitoringServerRunning()
	 */
	public boolean isMonitoringServerRunning()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#setIsMonitoringServerEnabled(boolean)
	 */
	public void setIsMonitoringServerEnabled(boolean flag)
	{
		allowMethod();
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#startMonitoring()
	 */
	public void startMonitoring()
	{
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#isMonitoringEnabled()
	 */
	public boolean isMonitoringEnabled()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#isMemoryMonitoringEnabled()
	 */
	public boolean isMemoryMonitoringEnabled()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#enableMemoryMonitoring()
	 */
	public void enableMemoryMonitoring()
	{
		allowMethod();
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#isProfilingEnabled()
	 */
	public boolean isProfilingEnabled()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#enableProfiling()
	 */
	public void enableProfiling()
	{
		allowMethod();
	}
	
	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#isMonitoringAdminEnabled()
	 */
	public boolean isMonitoringAdminEnabled() 
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#abortCFThread(java.lang.String)
	 */
	public boolean abortCFThread(String javaThreadName) 
	{
		// Nothing is aborted here. False is returned for any thread name, including null.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see coldfusion.server.MonitoringService#abortRequest(java.lang.String)
	 */
	public boolean abortRequest(String threadName) 
	{
		return false;
	}
	
	public Map getMonitorSettings()
	{
		return emptySettings;
	}
	public synchronized void setMonitorSettings(Map settings)
	{
		allowMethod();
	}

	public Map getJVMMemoryStats()
	{
		return emptyJVMMemSettings;
	}
	
	/**
	 * load and store do nothing, so this class never reads or writes any settings.
	 */
	public void load() throws ServiceException 
	{
	}

	public void store() throws ServiceException 
	{
	}
		
}
