// Stand-in for the host server's named logs.
package coldfusion.log;

public class CFLogs {
	public static final Logger SERVER_LOG = new Logger("server");
	public static final Logger MONITOR_LOG = new Logger("monitor");
}
