// Stand-in for the host server's service registry.
package coldfusion.server;

public class ServiceFactory {
	private static final RuntimeService runtimeService = new RuntimeService();
	private static final SchedulerService schedulerService = new SchedulerService();
	private static final SecurityService securityService = new SecurityService();
	private static volatile MonitoringService monitoringService;
	private static volatile InMemoryMonitoringService inMemoryMonitoringService;

	public static MonitoringService getMonitoringService() {
		return monitoringService;
	}

	public static void setMonitoringService(MonitoringService service) {
		monitoringService = service;
	}

	public static InMemoryMonitoringService getInMemoryMonitoringService() {
		return inMemoryMonitoringService;
	}

	public static void setInMemoryMonitoringService(InMemoryMonitoringService service) {
		inMemoryMonitoringService = service;
	}

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public static SchedulerService getSchedulerService() {
		return schedulerService;
	}

	public static SecurityService getSecurityService() {
		return securityService;
	}
}
