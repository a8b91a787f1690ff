// Stand-in for the host server's scheduler: runs tasks at a given time on daemon threads.
package coldfusion.server;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SchedulerService {
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "scheduler");
		t.setDaemon(true);
		return t;
	});

	public void schedule(Runnable task, long atMillis) {
		executor.schedule(task, Math.max(0, atMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}
}
