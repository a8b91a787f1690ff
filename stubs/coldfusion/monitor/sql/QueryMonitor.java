// Stand-in for the host server's query monitor: query cache lookup counts while cache stats are on.
package coldfusion.monitor.sql;

import coldfusion.runtime.Struct;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class QueryMonitor {
	private static final QueryMonitor instance = new QueryMonitor();
	private final AtomicLong hits = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();

	public static QueryMonitor getInstance() {
		return instance;
	}

	// The stand-in host has nothing to set up when a monitor loads.
	public void load(boolean changed) {
	}

	public Map getQueryCacheStats() {
		Struct stats = new Struct();
		stats.put("hits", hits.get());
		stats.put("misses", misses.get());
		return stats;
	}
}
