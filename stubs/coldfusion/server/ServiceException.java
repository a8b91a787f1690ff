// Stand-in for the host server's (unchecked) service failure.
package coldfusion.server;

public class ServiceException extends RuntimeException {
	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
