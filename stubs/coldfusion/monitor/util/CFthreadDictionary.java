// Stand-in for the host server's registry of threads started by its pages.
package coldfusion.monitor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CFthreadDictionary {
	private static final CFthreadDictionary instance = new CFthreadDictionary();
	private final Map<String, Thread> threads = new ConcurrentHashMap<>();

	public static CFthreadDictionary getInstance() {
		return instance;
	}

	public void put(String name, Thread thread) {
		threads.put(name, thread);
	}

	// Finished threads leave the registry when counted.
	public int getActiveThreadCount() {
		threads.values().removeIf(t -> t.getState() == Thread.State.TERMINATED);
		return (int) threads.values().stream().filter(Thread::isAlive).count();
	}

	// Registered but not yet started.
	public int getQueuedThreadCount() {
		return (int) threads.values().stream().filter(t -> t.getState() == Thread.State.NEW).count();
	}
}
