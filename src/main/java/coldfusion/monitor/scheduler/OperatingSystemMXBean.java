/*
 * Reads process and whole-system CPU load from the JVM's platform operating-system bean. It uses
 * the com.sun.management extension when the running JVM supplies it, and maps a missing, negative
 * or NaN reading to -1.
 */
package coldfusion.monitor.scheduler;

import java.lang.management.ManagementFactory;

/**
 * CPU load fractions (0 to 1) from the platform's operating system bean; -1 where the platform
 * bean has no such figure or reports none yet.
 */
public enum OperatingSystemMXBean {
    INSTANCE;

    private final java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();

    public double getJVMCPUUsage() {
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            return orNone(((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuLoad());
        }
        return -1;
    }

    public double getSystemCPUUsage() {
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            return orNone(((com.sun.management.OperatingSystemMXBean) bean).getCpuLoad());
        }
        return -1;
    }

    private static double orNone(double load) {
        // The extension getters report a negative value when no reading is available yet, and NaN
        // is caught as well; for example -0.5 and NaN both become -1, while 0.25 passes through.
        return load < 0 || Double.isNaN(load) ? -1 : load;
    }
}
