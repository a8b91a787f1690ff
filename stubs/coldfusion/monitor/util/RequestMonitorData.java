// Stand-in for the host server's per-thread request monitoring data.
package coldfusion.monitor.util;

public class RequestMonitorData {
	private static final ThreadLocal<RequestMonitorData> current = new ThreadLocal<>();
	private volatile boolean doMonitor;

	// Returns this thread's data, creating it when absent and create is true (else null).
	public static RequestMonitorData setup(boolean create) {
		RequestMonitorData data = current.get();
		if (data == null && create) {
			data = new RequestMonitorData();
			current.set(data);
		}
		return data;
	}

	public static void teardown() {
		current.remove();
	}

	public static RequestMonitorData getCurrent() {
		return current.get();
	}

	public void setDoMonitor(boolean doMonitor) {
		this.doMonitor = doMonitor;
	}
}
