// Stand-in for the host server's active request monitor: request counters and live sessions.
package coldfusion.monitor.active;

import coldfusion.monitor.util.CFthreadDictionary;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ActiveRequestMonitor {
	public static final ActiveRequestMonitor INSTANCE = new ActiveRequestMonitor();
	private final AtomicInteger queued = new AtomicInteger();
	private final AtomicInteger running = new AtomicInteger();
	private final AtomicInteger loggedInUsers = new AtomicInteger();
	private volatile boolean rejectNewRequests;

	public static ActiveRequestMonitor getInstance() {
		return INSTANCE;
	}

	// Called by the host's login.
	public void userLoggedIn() { loggedInUsers.incrementAndGet(); }

	public boolean isRejectNewRequestsEnabled() {
		return rejectNewRequests;
	}

	public Map getRequestQueueStats() {
		Struct stats = new Struct();
		stats.put("req_queued", queued.get());
		stats.put("req_running", running.get());
		return stats;
	}

	public Map getCFThreadQueueStats() {
		Struct stats = new Struct();
		stats.put("cfthread_queued", CFthreadDictionary.getInstance().getQueuedThreadCount());
		stats.put("cfthread_running", CFthreadDictionary.getInstance().getActiveThreadCount());
		return stats;
	}

	public int getLoggedInUserCount() {
		return loggedInUsers.get();
	}

	public int getActiveSessionCount(String appName) {
		return getAllActiveSessions(appName).size();
	}

	// Live sessions of one application, or of all when appName is null.
	public List getAllActiveSessions(String appName) {
		List<Struct> result = new ArrayList<>();
		for (Iterator<SessionKeyObject> it = SessionTracker.getSessionKeyObjects(); it.hasNext();) {
			SessionKeyObject k = it.next();
			SessionScope s = SessionTracker.getSession(k.getAppName(), k.getSessionId());
			if (s != null && !s.expired() && (appName == null || appName.equals(k.getAppName()))) {
				Struct session = new Struct();
				session.put("app_name", k.getAppName());
				session.put("session_id", k.getSessionId());
				result.add(session);
			}
		}
		return result;
	}
}
