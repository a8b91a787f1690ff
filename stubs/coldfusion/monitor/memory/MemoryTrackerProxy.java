// Stand-in for the host server's per-scope memory tracker.
package coldfusion.monitor.memory;

public class MemoryTrackerProxy {
	private volatile boolean enabled;

	public void reload() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
