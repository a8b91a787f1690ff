// Stand-in for the host server's request event handler base: the monitoring service events go to.
package coldfusion.monitor.event;

import coldfusion.server.MonitoringService;

public abstract class AbstractRequestMonitorEventHandler {
	private static volatile MonitoringService monitoringService;

	public static void setMonitoringService(MonitoringService service) {
		monitoringService = service;
	}

	public static MonitoringService getMonitoringService() {
		return monitoringService;
	}
}
