// Stand-in for the host server's request timing monitor: hit counts, load and average time of recorded requests.
package coldfusion.monitor.inmemory;

import coldfusion.runtime.Struct;
import coldfusion.server.InMemoryMonitoringService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public enum TimingRequestMonitor {
	INSTANCE;

	private boolean loaded;
	private long interval = 60000L; // window in ms for the request load
	private final Map<Object, Object> hits = new Struct();
	private final Deque<Long> recent = new ArrayDeque<>();
	private long count;
	private long totalMillis;

	public synchronized void load(InMemoryMonitoringService service, boolean load) {
		this.loaded = load;
	}

	public synchronized boolean isLoaded() {
		return loaded;
	}

	public synchronized void setInterval(long interval) {
		this.interval = interval;
	}

	// Called by the request pipeline when a request ends; ignored while not loaded.
	public synchronized void recordRequest(String template, long millis) {
		if (!loaded) {
			return;
		}
		hits.merge(template, 1L, (a, b) -> (Long) a + 1);
		recent.addLast(System.currentTimeMillis());
		count++;
		totalMillis += millis;
	}

	public synchronized Map getHitCountStats() {
		Struct copy = new Struct();
		copy.putAll(hits);
		return copy;
	}

	// Requests per second over the last interval.
	public synchronized double getRequestLoad() {
		long from = System.currentTimeMillis() - interval;
		while (!recent.isEmpty() && recent.peekFirst() < from) {
			recent.removeFirst();
		}
		return interval <= 0 ? 0 : recent.size() * 1000.0 / interval;
	}

	public synchronized double getAverageResponseTime() {
		return count == 0 ? 0 : (double) totalMillis / count;
	}

	public synchronized void reset() {
		hits.clear();
		recent.clear();
		count = 0;
		totalMillis = 0;
	}
}
