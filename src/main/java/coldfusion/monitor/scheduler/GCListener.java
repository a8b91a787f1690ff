/*
 * Subscribes once to the JVM's garbage collector MXBeans and, for each collection notification,
 * builds a map with the collector's name, action, cause, duration and the used memory before and
 * after. The map is serialized with JSONConverter and submitted to the datastore client.
 * Notifications arrive on a JMX thread, so every call checks again that monitoring is enabled and
 * the client is initialized. Every exception is caught and logged, so none reaches the notifying
 * thread.
 */
package coldfusion.monitor.scheduler;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.util.MonitoringServiceUtils;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Reports every garbage collection of this JVM to the datastore, one small document per
 * collection in the current non-request index.
 */
public class GCListener {

    private static Logger logger = CFLogs.MONITOR_LOG;
    /**
     * Guarded by the class lock in registerGCListener, so repeated calls add no second listener;
     * nothing here removes the listener.
     */
    private static boolean registered;

    private static final NotificationListener listener = GCListener::onNotification;

    public static synchronized void registerGCListener() {
        if (registered) {
            return;
        }
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Only beans that emit notifications are subscribed; the others are skipped without
            // error.
            if (gc instanceof NotificationEmitter) {
                ((NotificationEmitter) gc).addNotificationListener(listener, null, null);
            }
        }
        registered = true;
    }

    private static void onNotification(Notification notification, Object handback) {
        // Other notification types from the same beans are ignored.
        if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(notification.getType())) {
            return;
        }
        // Only while monitoring runs and the datastore client is open: a closed client's ring
        // takes no more events.
        if (!Configuration.INSTANCE.isMonitoringEnabled() || !ElasticSearchClient.INSTANCE.isInitialized()) {
            return;
        }
        try {
            // The user data is the composite form of the collection info, turned back into an
            // object by the JDK helper.
            GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
            GcInfo gcInfo = info.getGcInfo();
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("instance_id", Configuration.INSTANCE.getInstanceId());
            // Time of reporting, not the start or end time that GcInfo carries.
            doc.put("time_stamp", System.currentTimeMillis());
            doc.put("gc_name", info.getGcName());
            doc.put("gc_action", info.getGcAction());
            doc.put("gc_cause", info.getGcCause());
            doc.put("gc_duration", gcInfo.getDuration());
            doc.put("memory_used_before_gc", used(gcInfo.getMemoryUsageBeforeGc()));
            doc.put("memory_used_after_gc", used(gcInfo.getMemoryUsageAfterGc()));
            // The index name is fetched on every event, so each document goes to the index
            // MonitoringServiceUtils returns at that moment.
            ElasticSearchClient.INSTANCE.submit(JSONConverter.toJson(doc), MonitoringServiceUtils.getLatestNonRequestIndex());
        } catch (Exception ex) {
            logger.error("Failed to report garbage collection", ex);
        }
    }

    // Bytes used over all memory pools.
    private static long used(Map<String, MemoryUsage> pools) {
        // Sums the used bytes of every pool in the map, e.g. pools at 10 MB and 30 MB give 40 MB.
        long used = 0;
        for (MemoryUsage usage : pools.values()) {
            used += usage.getUsed();
        }
        return used;
    }
}
