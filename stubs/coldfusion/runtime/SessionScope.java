// Stand-in for the host server's session scope: expires after its timeout.
package coldfusion.runtime;

public class SessionScope extends Scope {
	private final long createdAt = System.currentTimeMillis();
	private final long timeoutMillis;

	public SessionScope(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Timed from creation in this stub, unlike ColdFusion, whose session timeout counts from the
	 * session's last request.
	 */
	public boolean expired() {
		return System.currentTimeMillis() - createdAt > timeoutMillis;
	}
}
