// Stand-in for the host server's request error monitor: error and timeout counts.
package coldfusion.monitor.error;

import java.util.concurrent.atomic.AtomicLong;

public enum RequestErrorMonitor {
	INSTANCE;

	private final AtomicLong errors = new AtomicLong();
	private final AtomicLong timedOut = new AtomicLong();

	public long getTimedOutRequestsCount() {
		return timedOut.get();
	}

	public long getRequestErrorsCount() {
		return errors.get();
	}

	public void reset() {
		errors.set(0);
		timedOut.set(0);
	}
}
