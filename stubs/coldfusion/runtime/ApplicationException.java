// Stand-in for the host server's (unchecked) application error.
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {
	public ApplicationException(String message) {
		super(message);
	}
}
