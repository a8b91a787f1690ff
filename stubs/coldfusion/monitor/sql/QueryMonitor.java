// Stand-in for the host server's query monitor: query cache lookup counts while cache stats are on.
package coldfusion.monitor.sql;

import coldfusion.runtime.Struct;
import coldfusion.util.SoftCache;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class QueryMonitor {
	private static final QueryMonitor instance = new QueryMonitor();
	private final AtomicLong hits = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();
	private volatile boolean loaded;

	public static QueryMonitor getInstance() {
		return instance;
	}

	public void load(boolean changed) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	// Called by the query cache on each lookup.
	public void recordCacheLookup(boolean hit) {
		if (SoftCache.isStatsEnabled()) {
			(hit ? hits : misses).incrementAndGet();
		}
	}

	public Map getQueryCacheStats() {
		Struct stats = new Struct();
		stats.put("hits", hits.get());
		stats.put("misses", misses.get());
		return stats;
	}
}
