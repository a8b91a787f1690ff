// Stand-in for the host server's in-memory monitoring service interface.
package coldfusion.server;

public interface InMemoryMonitoringService {
	void start() throws ServiceException;

	void stop() throws ServiceException;

	boolean isMonitoringEnabled();
}
