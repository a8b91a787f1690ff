// Stand-in for the host server's logger: prints level, logger name and message to System.err.
package coldfusion.log;

public class Logger {
	private final String name;

	public Logger(String name) {
		this.name = name;
	}

	private static boolean debugOn() {
		return Boolean.getBoolean("coldfusion.monitor.debug");
	}

	private void print(String level, Object msg, Throwable t) {
		System.err.println("[" + level + "] " + name + ": " + msg);
		if (t != null) {
			t.printStackTrace();
		}
	}

	public void trace(Object msg) { trace(msg, null); }
	public void trace(Object msg, Throwable t) { if (debugOn()) print("TRACE", msg, t); }
	public void debug(Object msg) { debug(msg, null); }
	public void debug(Object msg, Throwable t) { if (debugOn()) print("DEBUG", msg, t); }
	public void info(Object msg) { print("INFO", msg, null); }
	public void info(Object msg, Throwable t) { print("INFO", msg, t); }
	public void warn(Object msg) { print("WARN", msg, null); }
	public void warn(Object msg, Throwable t) { print("WARN", msg, t); }
	public void error(Object msg) { print("ERROR", msg, null); }
	public void error(Object msg, Throwable t) { print("ERROR", msg, t); }
	public void fatal(Object msg) { print("FATAL", msg, null); }
	public void fatal(Object msg, Throwable t) { print("FATAL", msg, t); }
}
