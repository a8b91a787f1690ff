// Stand-in for the host server's session registry.
package coldfusion.runtime;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionTracker {
	private static final Map<SessionKeyObject, SessionScope> sessions = new ConcurrentHashMap<>();

	public static void putSession(String appName, String sessionId, SessionScope scope) {
		sessions.put(new SessionKeyObject(appName, sessionId), scope);
	}

	public static Iterator<SessionKeyObject> getSessionKeyObjects() {
		return sessions.keySet().iterator();
	}

	public static SessionScope getSession(String appName, String sessionId) {
		return sessions.get(new SessionKeyObject(appName, sessionId));
	}
}
