// Stand-in for the host server's connection pool monitor: one stats map per datasource pool.
package coldfusion.monitor.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JDBCPoolMonitor {
	private static final JDBCPoolMonitor instance = new JDBCPoolMonitor();
	// Filled by the host's datasource pools; empty while the host has no datasources.
	private final List<Map<Object, Object>> pools = new CopyOnWriteArrayList<>();

	public static JDBCPoolMonitor getInstance() {
		return instance;
	}

	public List getInMemoryDbPoolStats() {
		return new ArrayList<>(pools);
	}

	// Zeroes every counter of every pool.
	public void reset() {
		for (Map<Object, Object> pool : pools) {
			pool.replaceAll((k, v) -> v instanceof Number ? 0 : v);
		}
	}
}
