// Stand-in for the host server's per-query statistics: the monitor that query runs report to.
package coldfusion.monitor.sql;

public class QueryStat {
	private static volatile QueryMonitor queryMonitor;

	public static void setQueryMonitor(QueryMonitor monitor) {
		queryMonitor = monitor;
	}
}
