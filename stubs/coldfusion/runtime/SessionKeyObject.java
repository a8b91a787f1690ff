// Stand-in for the host server's session key (application name and session id).
package coldfusion.runtime;

import java.util.Objects;

public class SessionKeyObject {
	private final String appName;
	private final String sessionId;

	public SessionKeyObject(String appName, String sessionId) {
		this.appName = appName;
		this.sessionId = sessionId;
	}

	public String getAppName() {
		return appName;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SessionKeyObject && Objects.equals(appName, ((SessionKeyObject) o).appName)
				&& Objects.equals(sessionId, ((SessionKeyObject) o).sessionId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(appName, sessionId);
	}
}
