// Stand-in for the host server's in-memory monitoring error.
package coldfusion.runtime;

public class InMemoryMonitoringServiceException extends ApplicationException {
	public InMemoryMonitoringServiceException(String message) {
		super(message);
	}
}
