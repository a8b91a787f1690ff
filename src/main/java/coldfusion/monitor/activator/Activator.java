package coldfusion.monitor.activator;

import coldfusion.log.CFLogs;
import coldfusion.monitor.inmemory.module.InMemoryMonitoringServiceImpl;
import coldfusion.monitor.module.MonitoringServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.InMemoryMonitoringService;
import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator that implements the bundle interface and is used to start/stop the pmtagent
 * <p/>
 * This begins the setting up of how we want the objects to exist on starting the bundle.
 */
public class Activator implements BundleActivator
{
	private ServiceRegistration serviceReg;
	private String bundleName = "pmtagent";
	
	/**
	 * Starts the bundle by starting up the monitoring service
	 *
	 * @param context the Felix bundle context
	 */
	public void start(BundleContext context)
	{
		// The monitoring service is registered with this bundle's state file. The in-memory
		// service below is built separately and is not registered with Felix.
		File config = CFService.getFile("neo-monitoring.xml");
		serviceReg=	FelixUtil.startBundle(context, bundleName, MonitoringService.class.getName(), new MonitoringServiceImpl(config), null);
		// A failure here is logged and swallowed, so the bundle still starts with the monitoring
		// service registered.
		try {
			//Initialize the In Memory Monitoring SERVICE here.			
			InMemoryMonitoringService inMemoryService = new InMemoryMonitoringServiceImpl();
			inMemoryService.start();
			// This is reached only when start() succeeded, so ServiceFactory never holds an
			// in-memory service that failed to start.
			ServiceFactory.setInMemoryMonitoringService(inMemoryService);
		} catch (Throwable e){
			CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "InMemory Monitoring", e.toString()), e);
		}
	}

	/**
	 * Stops the bundle by stopping the monitoring service
	 *
	 * @param context the Felix bundle context
	 */
	public void stop(BundleContext context)
	{
		// Deregisters first, then stops the services found in ServiceFactory. Either one may be
		// null if it was never set.
		FelixUtil.stopBundle(bundleName, context, serviceReg);
		// Both stops share one catch, so a failure while stopping the monitoring service skips the
		// in-memory stop.
		try {
			MonitoringService  monitoringService  = ServiceFactory.getMonitoringService();
			if ( monitoringService!=null)
				monitoringService.stop();
			InMemoryMonitoringService  inMemoryService  = ServiceFactory.getInMemoryMonitoringService();
			if ( inMemoryService!=null)
				inMemoryService.stop();
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}
	}

}
