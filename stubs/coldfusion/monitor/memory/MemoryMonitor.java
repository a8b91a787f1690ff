// Stand-in for the host server's memory monitor: summarises which scopes are tracked.
package coldfusion.monitor.memory;

import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class MemoryMonitor {
	private static final MemoryMonitor instance = new MemoryMonitor();
	private volatile boolean enabled;

	public static MemoryMonitor getInstance() {
		return instance;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// The stand-in host has nothing to set up when a monitor loads.
	public void load(boolean changed) {
	}

	// Counts the scopes whose memory tracking is on, per scope kind.
	public Map getMemoryUtilizationSummary() {
		int apps = 0;
		int sessions = 0;
		for (Enumeration e = ApplicationScopeTracker.getApplicationKeys(); e.hasMoreElements();) {
			apps += tracked(ApplicationScopeTracker.getApplicationScope((String) e.nextElement()));
		}
		for (Iterator<SessionKeyObject> it = SessionTracker.getSessionKeyObjects(); it.hasNext();) {
			SessionKeyObject k = it.next();
			sessions += tracked(SessionTracker.getSession(k.getAppName(), k.getSessionId()));
		}
		Struct summary = new Struct();
		summary.put("enabled", enabled);
		summary.put("server_scopes_tracked", tracked(ServiceFactory.getRuntimeService().getServerScope()));
		summary.put("application_scopes_tracked", apps);
		summary.put("session_scopes_tracked", sessions);
		return summary;
	}

	private static int tracked(Scope scope) {
		return scope != null && scope.getMemoryTrackerProxy() != null && scope.getMemoryTrackerProxy().isEnabled() ? 1 : 0;
	}
}
