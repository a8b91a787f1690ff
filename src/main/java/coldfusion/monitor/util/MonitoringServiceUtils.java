/*
 * Declares the system figures a monitoring implementation must supply: CPU usage from tick
 * snapshots, memory totals and the oshi SystemInfo. It also builds the names of the current day's
 * request and non-request indices.
 */
package coldfusion.monitor.util;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import oshi.SystemInfo;

/**
 * System figures used by the monitoring service, and the names of today's data indices.
 */
public interface MonitoringServiceUtils {

    /**
     * Month and day are zero-padded, so the index names of one year sort in date order.
     */
    DateTimeFormatter INDEX_DATE = DateTimeFormatter.ofPattern("yyyy_MM_dd");

    double getSystemCPUUsage(long[] oldTicks);

    SystemInfo getSystemInfo();

    long[] getCurrentCPULoadTicks();

    long getSystemTotalMemory();

    long getSystemFreeMemory();

    // Daily indices, dated in UTC like the time stamps they hold, e.g. cf_request_data_2024_05_31.
    static String getLatestRequestIndex() {
        return "cf_request_data_" + LocalDate.now(ZoneOffset.UTC).format(INDEX_DATE);
    }

    static String getLatestNonRequestIndex() {
        return "cf_non_request_data_" + LocalDate.now(ZoneOffset.UTC).format(INDEX_DATE);
    }
}
