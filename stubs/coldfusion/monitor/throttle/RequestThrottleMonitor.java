// Stand-in for the host server's request throttle monitor: throttled requests and the memory they hold.
package coldfusion.monitor.throttle;

import coldfusion.runtime.Struct;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class RequestThrottleMonitor {
	private static final RequestThrottleMonitor instance = new RequestThrottleMonitor();
	private final AtomicLong throttled = new AtomicLong();
	private final AtomicLong bytesInUse = new AtomicLong();

	public static RequestThrottleMonitor getInstance() {
		return instance;
	}

	public Map getCurrentThrottleStats() {
		Struct stats = new Struct();
		stats.put("throttled_requests", throttled.get());
		stats.put("throttle_bytes", bytesInUse.get());
		return stats;
	}
}
