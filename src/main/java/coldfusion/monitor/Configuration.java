/*
 * Holds process-wide monitoring state in one enum singleton: this instance's identity, its cluster
 * and group, a datastore health flag and the monitor settings. persistClusterData derives the
 * identity from the runtime service. The cluster and group lookups query the datastore with the
 * host, instancePort and instanceId, so the identity must be set before they run.
 * initializeSettings loads the settings document through the datastore client and JSONConverter,
 * and isMonitoringEnabled stays false until it has run. reset drops settings, cluster and group so
 * they can be loaded again. Each field is volatile, but related fields are not updated together
 * atomically.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.beans.Cluster;
import coldfusion.monitor.beans.MonitorSettings;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Identity of this instance, its cluster and group, the datastore health flag and the monitor
 * settings loaded from the datastore. Single instance shared by the whole agent.
 */
public enum Configuration {
    INSTANCE;

    /**
     * Endpoint passed to getDocument; the response is read as a get-document response whose
     * _source holds the settings.
     */
    private static final String SETTINGS_DOC = "/misc_data/_doc/monitor_settings";

    private Logger logger = CFLogs.MONITOR_LOG;

    private volatile String uuid;
    private volatile String hostName;
    private volatile String instanceName;
    private volatile String instancePort;
    private volatile String instanceId;
    private volatile String displayName;
    private volatile boolean httpsEnabled;
    private volatile String connectorSecret;
    private volatile String pmtDashboardUrl;

    private volatile Cluster clusterObj;
    private volatile String clusterId;
    private volatile String groupId;
    private volatile String groupName;

    /**
     * The datastore counts as healthy until a caller sets this false through setEsHealthy.
     */
    private volatile boolean esHealthy = true;

    // Monitoring stays off until initializeSettings has loaded the settings.
    private volatile MonitorSettings monitorSettings = new MonitorSettings();
    /**
     * Set only by initializeSettings and cleared only by reset; isMonitoringEnabled checks it
     * before the bean's own flag.
     */
    private volatile boolean settingsLoaded;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * The configured host name, or the local machine's name when none is configured.
     */
    public String getServerHostName() {
        // An empty configured name counts as unset, so setHostName("") also falls back to the
        // machine's name.
        if (hostName != null && !hostName.isEmpty()) {
            return hostName;
        }
        try {
            // Resolved again on every call when no name is configured; the result is never stored
            // in hostName.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.warn("Could not resolve the local host name, using localhost", e);
            // The fixed fallback keeps instance ids and the cluster lookup working when name
            // resolution fails.
            return "localhost";
        }
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstancePort() {
        return instancePort;
    }

    public void setInstancePort(String instancePort) {
        this.instancePort = instancePort;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    public String getConnectorSecret() {
        return connectorSecret;
    }

    public void setConnectorSecret(String connectorSecret) {
        this.connectorSecret = connectorSecret;
    }

    public String getPMTDashboardUrl() {
        return pmtDashboardUrl;
    }

    public void setPMTDashboardUrl(String pmtDashboardUrl) {
        this.pmtDashboardUrl = pmtDashboardUrl;
    }

    public String getClusterId() {
        return clusterId;
    }

    public Cluster getClusterObj() {
        return clusterObj;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Standalone identity: the instance name is the last segment of the server root directory,
     * the port is the server's port, and the id is built from host, name and port.
     */
    public void persistClusterData(String className) {
        String rootDir = ServiceFactory.getRuntimeService().getRootDir();
        // File.getName gives the last path element, e.g. a root of /opt/cf/cfusion gives
        // "cfusion".
        instanceName = new File(rootDir).getName();
        // Kept as a string; the multicast service parses it back with Integer.parseInt when a
        // message carries no cfport.
        instancePort = String.valueOf(ServiceFactory.getRuntimeService().getServerPort());
        // Uses the name and port set just above, and the cluster and group lookups later use this
        // id and instancePort.
        instanceId = Utils.getInstanceId(getServerHostName(), instanceName, instancePort);
    }

    /**
     * Refreshes cluster and group from the datastore; see findClusterAndGroup for when nothing
     * changes.
     */
    public void updateClusterData(boolean standalone) {
        findClusterAndGroup();
    }

    public void updateClusterIdForRemoteInstance(boolean standalone) {
        findClusterAndGroup();
    }

    // The cluster is looked up by host and port; the group lookup sets groupId/groupName itself.
    private void findClusterAndGroup() {
        // With no REST client yet, the earlier cluster and group values are left as they were
        // rather than cleared.
        if (ElasticSearchClient.INSTANCE.getRestClient() == null) {
            return;
        }
        Cluster cluster = ElasticSearchClient.INSTANCE.findClusterId(getServerHostName(), instancePort);
        clusterObj = cluster;
        // A lookup that finds nothing clears both the object and the id, so callers see null
        // rather than an earlier cluster.
        clusterId = cluster == null ? null : cluster.getId();
        // Runs even when no cluster was found, and is keyed only by instanceId.
        ElasticSearchClient.INSTANCE.findGroupId(instanceId);
    }

    public boolean isEsHealthy() {
        return esHealthy;
    }

    public void setEsHealthy(boolean esHealthy) {
        this.esHealthy = esHealthy;
    }

    /**
     * Loads the monitor settings document from the datastore. Without one, monitoring is enabled
     * with memory pool metrics on.
     */
    public void initializeSettings() {
        MonitorSettings settings = null;
        // May be null; the converter also gives null for an empty string, unreadable JSON or a
        // response without an object _source.
        String json = ElasticSearchClient.INSTANCE.getDocument(SETTINGS_DOC);
        if (json != null) {
            settings = (MonitorSettings) JSONConverter.INSTANCE.getNode(json, MonitorSettings.class);
        }
        // Covers both a missing document and one that could not be mapped, so an unreadable
        // document also turns monitoring on.
        if (settings == null) {
            logger.info("No monitor settings found in the datastore, using defaults");
            settings = new MonitorSettings();
            // Memory pool metrics need no setter call here, because a new BasicMonitoring starts
            // with them on.
            settings.setMonitoringEnabled(true);
        }
        // The bean is stored before the loaded flag; with both fields volatile, a thread that sees
        // settingsLoaded true also sees these settings.
        monitorSettings = settings;
        settingsLoaded = true;
    }

    public boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    public MonitorSettings getMonitorSettings() {
        return monitorSettings;
    }

    public boolean isMonitoringEnabled() {
        return settingsLoaded && monitorSettings.isMonitoringEnabled();
    }

    /**
     * Drops the loaded settings, cluster and group. The instance identity is kept.
     */
    public void reset() {
        // The flag is cleared first, so isMonitoringEnabled turns false before the bean is
        // replaced.
        settingsLoaded = false;
        monitorSettings = new MonitorSettings();
        clusterObj = null;
        clusterId = null;
        groupId = null;
        groupName = null;
    }
}
