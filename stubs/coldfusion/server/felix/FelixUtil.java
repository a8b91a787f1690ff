// Stand-in for the host server's OSGi helper: registers and starts a bundle's service.
package coldfusion.server.felix;

import coldfusion.log.CFLogs;
import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {
	public static ServiceRegistration startBundle(BundleContext context, String bundleName, String className,
			Object service, Dictionary props) {
		ServiceRegistration reg = context.registerService(className, service, props);
		// Made known before start, so code running during start finds the service.
		if (service instanceof MonitoringService) {
			ServiceFactory.setMonitoringService((MonitoringService) service);
		}
		if (service instanceof ServiceBase) {
			try {
				((ServiceBase) service).start();
			} catch (RuntimeException e) {
				CFLogs.SERVER_LOG.error("Starting " + bundleName + " failed", e);
			}
		}
		return reg;
	}

	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration reg) {
		if (reg != null) {
			reg.unregister();
		}
	}
}
