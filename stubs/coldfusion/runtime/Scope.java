// Stand-in for the host server's variable scope, with its memory tracking hook.
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;

public class Scope {
	private MemoryTrackerProxy memoryTrackerProxy;

	public synchronized void setupMemoryTracking() {
		if (memoryTrackerProxy == null) {
			memoryTrackerProxy = new MemoryTrackerProxy();
		}
	}

	// Null until setupMemoryTracking has run.
	public synchronized MemoryTrackerProxy getMemoryTrackerProxy() {
		return memoryTrackerProxy;
	}
}
