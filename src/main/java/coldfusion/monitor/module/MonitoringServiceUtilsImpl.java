/*
 * Gives monitoring code host CPU load and memory figures through one lazily created instance,
 * which reads them from one lazily created OSHI SystemInfo shared by all calls.
 */
package coldfusion.monitor.module;

import coldfusion.monitor.util.MonitoringServiceUtils;

import oshi.SystemInfo;
import oshi.util.Util;

public class MonitoringServiceUtilsImpl implements MonitoringServiceUtils {

    private MonitoringServiceUtilsImpl() {
        // solely singleton
    }

    private static MonitoringServiceUtilsImpl instance = null;
    /**
     * Built on the first getSystemInfo call and reused for every later hardware query.
     */
    private static SystemInfo sinf = null;

    public static MonitoringServiceUtilsImpl getInstance() {
        if (instance == null) {
            instance = new MonitoringServiceUtilsImpl();
        }
        return instance;
    }

    @Override
    public double getSystemCPUUsage(long[] oldTicks) {
        // If there is no cpu ticks provided by the user/caller, collect the current ticks and wait a second before calculating the load.
        if (oldTicks == null || oldTicks.length == 0) {
            // Without a caller baseline, the current ticks become the baseline and the one-second
            // sleep gives a window to measure, so this path blocks about a second.
            oldTicks = getCurrentCPULoadTicks();
            Util.sleep(1000);
        }
        // Load is the busy share of ticks elapsed since oldTicks, from 0 to 1.
        return getSystemInfo().getHardware().getProcessor().getSystemCpuLoadBetweenTicks(oldTicks);
    }

    @Override
    public SystemInfo getSystemInfo() {
        if (sinf == null) {
            sinf = new SystemInfo();
        }
        return sinf;
    }

    @Override
    public long[] getCurrentCPULoadTicks() {
        return getSystemInfo().getHardware().getProcessor().getSystemCpuLoadTicks();
    }

    @Override
    public long getSystemTotalMemory() {
        return getSystemInfo().getHardware().getMemory().getTotal();
    }

    @Override
    public long getSystemFreeMemory() {
        return getSystemInfo().getHardware().getMemory().getAvailable();
    }
}
