// Stand-in for the host server's monitoring service interface.
package coldfusion.server;

public interface MonitoringService {
	void start() throws ServiceException;

	void stop() throws ServiceException;

	boolean isMonitoringEnabled();
}
