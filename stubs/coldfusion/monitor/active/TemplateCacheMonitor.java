// Stand-in for the host server's template cache monitor: lookup counts while cache stats are on.
package coldfusion.monitor.active;

import coldfusion.runtime.Struct;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TemplateCacheMonitor {
	private static final AtomicLong hits = new AtomicLong();
	private static final AtomicLong misses = new AtomicLong();

	public static Map getTemplateCacheStats() {
		Struct stats = new Struct();
		stats.put("hits", hits.get());
		stats.put("misses", misses.get());
		return stats;
	}
}
