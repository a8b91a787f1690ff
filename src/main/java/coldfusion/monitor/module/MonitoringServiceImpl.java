/*
 * Runs the server's performance-monitoring service, which reports this instance to an
 * Elasticsearch-backed datastore. load() reads the persisted settings and assigns the instance
 * UUID and connector secret. It then fills the shared Configuration singleton, starts multicast
 * discovery and decides whether tracking is on before calling initialize(). initialize() starts
 * the request monitors, the task scheduler and a self-rescheduling heartbeat. store(), reload()
 * and intializeNodeWithEs() change generalSettings and either restart monitoring or persist the
 * change. The remaining public methods gather OS, network, CPU and JVM memory figures into
 * NonRequestData or Struct objects, using an OSHI SystemInfo that is shared with TaskScheduler.
 */
package coldfusion.monitor.module;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.Settings;
import coldfusion.monitor.Utils;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.beans.Cluster;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.beans.InstanceHeartbeat;
import coldfusion.monitor.beans.NonRequestData;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.datastore.MonitoringDatastoreClient;
import coldfusion.monitor.datastore.QueryBuilder;
import coldfusion.monitor.discovery.CFMonitoringMulticastService;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.event.AbstractRequestMonitorEventHandler;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.scheduler.GCListener;
import coldfusion.monitor.scheduler.OperatingSystemMXBean;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.InMemoryMonitoringService;
import coldfusion.server.MonitoringService;
import coldfusion.server.SchedulerService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.util.PasswordUtils;
import coldfusion.util.SoftCache;
import coldfusion.vfs.VFSUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.Vector;

import org.apache.jasper.JasperException;
import org.apache.jasper.xmlparser.ParserUtils;
import org.apache.jasper.xmlparser.TreeNode;
import org.xml.sax.InputSource;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSProcess;

public class MonitoringServiceImpl extends ServiceBase implements MonitoringService, Observer {

    /**
     * When the system property coldfusion.monitoring.id.reset is "true", every load() discards the
     * stored UUID and generates a new one, whatever the uuidreset setting holds.
     */
    private static final Boolean FORCE_RESET_UUID = Boolean.valueOf(System.getProperty("coldfusion.monitoring.id.reset", "false"));
    private File configFile;
    /**
     * The first ConfigMap read from the config file. load() assigns it and later methods both read
     * and change it, so it must be set before any of them runs; each write path serializes it as
     * the single element of a Vector.
     */
    private ConfigMap generalSettings;
    private Date serverStartedAt = new Date();
    Runnable heartbeatTask = null;
    private SchedulerService ss = ServiceFactory.getSchedulerService();
    /**
     * Maps each caller's Runnable to the wrapper currently rescheduling it, so cancelTask can find
     * and stop that chain. Lookup uses the Runnable's own equals, which for a lambda is identity.
     */
    private Map<Runnable, RunnableWrapper> scheduledTasks = new HashMap<Runnable, RunnableWrapper>();

    /**
     * Holds the last password seed received from PasswordUtils. It stays null until the first
     * notification, which lets update() tell an initial seed apart from a change.
     */
    private String seed;
    /**
     * Becomes true after a heartbeat has been indexed. When monitoring is disabled, indexHeartBeat
     * sends only while this is false, which gives one heartbeat per reset.
     */
    private boolean heartbeatStarted;
    private Logger logger = CFLogs.MONITOR_LOG;
    private boolean isStandaloneCF = true;
    private boolean isPartOfCluster = false;
    /**
     * A run counter shared by all instances. indexHeartBeat uses it to retry the cluster-id lookup
     * only after 30 counted runs.
     */
    private static volatile int currentCount = 0;
    private CFMonitoringMulticastService cfMonitoringMulticastService;
    /**
     * Cache of the parsed instances XML tree. It stays null until getRootNode parses the file
     * successfully.
     */
    protected TreeNode treeNode = null;
    /**
     * Assigned by getSecretKeyFromInstancesXML. writeSecretKeyInInstancesXML and getRootNode read
     * it, so that method has to run first.
     */
    private String instancesXmlFilePath = null;
    private String CONFIG_DIR = "config";
    private String INSTANCES_XML_FILE = "instances.xml";
    /**
     * Bytes in one mebibyte (1024 × 1024 = 1,048,576). Network byte counters are divided by it.
     */
    private final static long MEBI = 1024 * 1024;
    /**
     * Filled lazily from the "cfport" setting, with 8500 as the default. When monitoring is
     * enabled, the heartbeat reports it as the instance port.
     */
    private Integer cfMonitoredPort;
    /**
     * CPU tick counters kept from the previous fallback system-CPU reading. Each fallback call
     * compares against them and then replaces them.
     */
    private long[] oldTicks;

    public boolean isPartOfCluster() {
        return isPartOfCluster;
    }

    public void setPartOfCluster(boolean isPartOfCluster) {
        this.isPartOfCluster = isPartOfCluster;
    }

    public boolean isStandaloneCF() {
        return isStandaloneCF;
    }

    public void setStandaloneCF(boolean isStandaloneCF) {
        this.isStandaloneCF = isStandaloneCF;
    }

    /**
     * Turns on file watching for the config file and registers this instance as the monitoring
     * service used by the request event handlers, so those handlers can reach it before start() is
     * called.
     */
    public MonitoringServiceImpl(File configFile) {
        this.configFile = configFile;
        setEnableWatch(true);
        setWatchFile(configFile);
        AbstractRequestMonitorEventHandler.setMonitoringService(this);
    }

    /**
     * Registers for password-seed changes only on the first load, so a restart does not add a
     * second observer. It then stops the in-memory monitoring service if that service is running,
     * so the two are never active together.
     */
    @Override
    public void start() throws ServiceException {
        super.start();
        if (isFirstLoad()) {
            PasswordUtils.getInstance().addObserver(this);
        }
        InMemoryMonitoringService inMemoryMs = ServiceFactory.getInMemoryMonitoringService();
        if (inMemoryMs != null && inMemoryMs.isMonitoringEnabled()) {
            logger.info("Since the Performance Monitoring Toolset service is starting, the In-Memory "
                        + "Monitoring service is stopped.");
            inMemoryMs.stop();
        }
    }

    /**
     * Returns the monitored port, reading it the first time from generalSettings. If "cfport" is
     * absent there, it re-reads the config file, replaces generalSettings with the first element
     * and uses 8500 as the default. generalSettings must already be set.
     */
    public int getMonitoredPort() {
        if (cfMonitoredPort == null) {
            cfMonitoredPort = (Integer) generalSettings.get("cfport");
            if (cfMonitoredPort == null) {
                // When the first deserialized element is not a ConfigMap, cfMonitoredPort stays
                // null and the unboxing on return throws.
                Vector settings = (Vector) deserialize(configFile);
                Object settingsInfo = settings.get(0);
                if (settingsInfo != null && settingsInfo instanceof ConfigMap) {
                    generalSettings = (ConfigMap) settingsInfo;
                    cfMonitoredPort = Settings.toIntValue(generalSettings, "cfport", 8500);
                }
            }
        }
        return cfMonitoredPort;
    }

    /**
     * Builds a fresh Struct snapshot of this instance's identity and state on every call;
     * indexHeartBeat sends it as the heartbeat document. started_at is fixed when the object is
     * created, and time_stamp is the time of this call.
     */
    public Map getHeartBeat() {
        Map quickSnapShot = new coldfusion.runtime.Struct();

        quickSnapShot.put("started_at", new Long(serverStartedAt.getTime()));
        quickSnapShot.put("time_stamp", new Long(new Date().getTime()));
        quickSnapShot.put("instance_id", Configuration.INSTANCE.getInstanceId());
        quickSnapShot.put("cluster_id", Configuration.INSTANCE.getClusterId());
        quickSnapShot.put("group_id", Configuration.INSTANCE.getGroupId());

        quickSnapShot.put("host", Configuration.INSTANCE.getServerHostName());
        quickSnapShot.put("name", Configuration.INSTANCE.getInstanceName());
        quickSnapShot.put("j2ee", !isStandaloneCF);
        quickSnapShot.put("monitoring_enabled", Configuration.INSTANCE.isMonitoringEnabled());
        // With monitoring enabled the reported port is the lazily read cfport, otherwise the port
        // held in Configuration.
        quickSnapShot.put("port", Configuration.INSTANCE.isMonitoringEnabled() ? cfMonitoredPort : Configuration.INSTANCE.getInstancePort());
        quickSnapShot.put("traking_enabled", ElasticSearchClient.INSTANCE.isInitialized());
        quickSnapShot.put("display_name", Configuration.INSTANCE.getDisplayName());
        quickSnapShot.put("es_host", ElasticSearchClient.INSTANCE.getElasticSearchHost());
        quickSnapShot.put("es_port", ElasticSearchClient.INSTANCE.getElasticSearchPort());
        quickSnapShot.put("version", 1.0);
        quickSnapShot.put("uuid", Configuration.INSTANCE.getUuid());
        quickSnapShot.put("https_enabled", Configuration.INSTANCE.isHttpsEnabled());

        // group_name is always added, and cluster_name only when Configuration holds a Cluster
        // object.
        setGroupAndCluster(quickSnapShot);
        // Any vendor string containing "ibm" in any case reports "ibm", and every other vendor
        // reports "oracle".
        if (System.getProperty("java.vendor").toLowerCase().contains("ibm")) {
            quickSnapShot.put("jdk", "ibm");
        } else {
            quickSnapShot.put("jdk", "oracle");
        }
        return quickSnapShot;
    }

    /**
     * Adds the group name and, only when a cluster object is present, its name to the snapshot.
     */
    private void setGroupAndCluster(Map quickSnapShot) {
        Cluster cluster = Configuration.INSTANCE.getClusterObj();

        quickSnapShot.put("group_name", Configuration.INSTANCE.getGroupName());
        if (cluster != null) {
            quickSnapShot.put("cluster_name", cluster.getName());
        }
    }

    /**
     * Runs the startup sequence. If the config file is missing it logs and returns without
     * touching Configuration. Otherwise it assigns the UUID and the standalone secret, fills
     * Configuration from the settings, initializes the datastore client and starts multicast
     * discovery. It starts monitoring only when tracking is enabled and the client reports itself
     * initialized.
     */
    public void load() throws ServiceException {
        if (!configFile.exists()) {
            logger.error("Monitoring Service initialization failed as configuration file does not exist");
            return;
        }

        // The file is deserialized twice. The second read, with the extra flag, supplies the local
        // settings whose uuid overrides the shared one.
        Vector settings = (Vector) deserialize(configFile);
        Vector localsettings = (Vector) deserialize(configFile, true);

        Object settingsInfo = settings.get(0); //persisted remote settings instance info
        Object localSettingsInfo = localsettings.get(0); //local settings instance info
        if (settingsInfo != null && settingsInfo instanceof ConfigMap) {
            generalSettings = (ConfigMap) settingsInfo;
            String uuidValue = Settings.toStringValue(generalSettings, "uuid", "");
            // A missing uuidreset defaults to true, so a config that has never stored one gets a
            // new UUID on first load.
            boolean uuidReset = Settings.toBooleanValue(generalSettings, "uuidreset", true);
            cfMonitoredPort = Settings.toIntValue(generalSettings, "cfport", 8500);
            if (localSettingsInfo != null && localSettingsInfo instanceof ConfigMap) {
                uuidValue = Settings.toStringValue((ConfigMap) localSettingsInfo, "uuid", ""); //local settings take precedence for the uuid
            }
            // A reset clears the UUID and sets the flag to false before saving. For example,
            // uuidreset=true leads to a new random UUID stored with uuidreset=false, so the next
            // load keeps that UUID.
            if (FORCE_RESET_UUID || uuidReset) {
                uuidValue = null;
                uuidReset = false;
            }

            // A new UUID is generated and written back only when none is available, so the value
            // stays stable across restarts.
            if (uuidValue == null || uuidValue.isEmpty()) {
                uuidValue = UUID.randomUUID().toString();
                setUUIDSetting(uuidValue, uuidReset);
            }

            // A standalone server keeps a connector secret per instance in the instances XML. A
            // missing or empty value is replaced by a random UUID, written back, and then given to
            // Configuration.
            if (isStandaloneCF) {

                String instanceSecretKey = getSecretKeyFromInstancesXML();
                if (instanceSecretKey == null || instanceSecretKey.equals("")) {
                    instanceSecretKey = UUID.randomUUID().toString();
                    writeSecretKeyInInstancesXML(instanceSecretKey);
                }
                Configuration.INSTANCE.setConnectorSecret(instanceSecretKey);
            }

            Configuration.INSTANCE.setUuid(uuidValue);
            Configuration.INSTANCE.setHostName(Settings.toStringValue(generalSettings, "hostname", ""));
            Configuration.INSTANCE.setDisplayName(Settings.toStringValue(generalSettings, "displayname", ""));
            Configuration.INSTANCE.setPMTDashboardUrl(Settings.toStringValue(generalSettings, "pmtdashboardurl", ""));
            // For a J2EE deployment, port, context name, display name and HTTPS come from the
            // j2ee* settings. The display name defaults to the context name just set.
            if (!isStandaloneCF) {
                Configuration.INSTANCE.setInstancePort(String.valueOf(Settings.toIntValue(generalSettings, "j2eeport", 0)));
                Configuration.INSTANCE.setInstanceName(Settings.toStringValue(generalSettings, "j2eecontext", ""));
                Configuration.INSTANCE.setDisplayName(Settings.toStringValue(generalSettings, "displayname", Configuration.INSTANCE.getInstanceName()));
                Configuration.INSTANCE.setHttpsEnabled(Settings.toBooleanValue(generalSettings, "j2eehttpsenabled", Configuration.INSTANCE.isHttpsEnabled()));
            }

            // getCFInfo sets the host name again and, for J2EE, derives the instance id that
            // isTrackingEnabled uses below to fetch this instance's heartbeat.
            getCFInfo();
            ElasticSearchClient.INSTANCE.initializeDBParameters(generalSettings);
            ElasticSearchClient.INSTANCE.initialize(generalSettings);
            boolean trackingEnabled = isTrackingEnabled(isStandaloneCF);
            boolean multicastenabled = Settings.toBooleanValue(generalSettings, "multicastenabled", true);
            // The client's initialized flag is overwritten with the tracking result only when
            // multicast is enabled. With multicast disabled, the flag keeps whatever
            // initialize(generalSettings) set.
            if (multicastenabled) {
                ElasticSearchClient.INSTANCE.setInitialized(trackingEnabled);
                int multiCastPort = Settings.toIntValue(generalSettings, "multicastport", 46864);
                String multiCastGroupIp = Settings.toStringValue(generalSettings, "multicastgroupip", "229.0.0.3");
                cfMonitoringMulticastService = new CFMonitoringMulticastService(multiCastGroupIp, multiCastPort, this);
                cfMonitoringMulticastService.startMulticastService();
            }

            // A disabled tracking result ends load() here, so none of the monitors or the
            // heartbeat start.
            if (!trackingEnabled) {
                return;
            }
        }

        // Also covers the case where the first settings element was not a ConfigMap. Monitoring is
        // then started only if the client already reports itself initialized.
        if (!ElasticSearchClient.INSTANCE.isInitialized()) {
            return;
        }

        // Any exception from initialize() is logged rather than thrown. The finally block tears
        // down request monitor data whenever the settings did not load, so a partial start leaves
        // no request tracking enabled.
        try {
            initialize();
        } catch (Exception ex) {
            logger.error("Monitoring Service initialization failed: ", ex);
        } finally {
            if (!Configuration.INSTANCE.isSettingsLoaded()) {
                RequestMonitorData.teardown();
            }
        }

    }

    /**
     * Decides tracking from this instance's heartbeat document in the datastore. It returns false
     * when the client is not initialized. A standalone server matches heartbeats by host and port,
     * and a J2EE deployment fetches the one document keyed by instance id. A heartbeat whose
     * tracking flag is off returns false.
     */
    private boolean isTrackingEnabled(boolean isStandalone) {
        if (ElasticSearchClient.INSTANCE.isInitialized()) {
            String response = null;
            InstanceHeartbeat instanceHeartbeat = null;
            if (isStandalone) {
                List<InstanceHeartbeat> instanceHeartbeatList = getMatchingHeartbeat();
                // More than one heartbeat for the same host and port cannot be resolved to one
                // instance, so tracking is refused. None found, or a failed query, also returns
                // false.
                if (instanceHeartbeatList != null && instanceHeartbeatList.size() > 1) {
                    logger.info("Search template not updated. Monitoring Service was not initialized. "
                                + "Please update and restart PMT and then restart the Coldfusion server");
                    return false;
                } else if (instanceHeartbeatList == null || instanceHeartbeatList.isEmpty()) {
                    return false;
                } else {
                    instanceHeartbeat = instanceHeartbeatList.get(0);
                }
            } else {
                // Unlike the standalone branch, a null conversion result here leaves tracking
                // enabled, because only a non-null heartbeat is checked below.
                response = ElasticSearchClient.INSTANCE.getDocument("/instance-heartbeat/_doc/" + Configuration.INSTANCE.getInstanceId());
                instanceHeartbeat = (InstanceHeartbeat) JSONConverter.INSTANCE.getNode(response, InstanceHeartbeat.class);
            }

            // Only an existing heartbeat that explicitly has tracking off disables tracking.
            if (instanceHeartbeat != null && !instanceHeartbeat.isTrakingEnabled()) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Queries the instance-heartbeat index for documents whose instance_host and instance_port
     * equal this server's. It converts the hits.hits[*]._source entries to beans and returns null
     * when the query gives no response.
     */
    private List<InstanceHeartbeat> getMatchingHeartbeat() {
        String query = QueryBuilder.getQuery("generic-list", Arrays.asList("instance_host", "instance_port"),
                    Arrays.asList(Configuration.INSTANCE.getServerHostName(), Configuration.INSTANCE.getInstancePort()));
        // heartbeats matching the host and port
        String response = QueryBuilder._makeQuery("instance-heartbeat", query, null);
        if (response != null) {
            return JSONConverter.INSTANCE.toInstanceHeartBeatList(response, Arrays.asList(new Object[]{"hits",
                        "hits"}), "_source");
        }
        return null;
    }

    /**
     * Loads the connector's ConfigParser by reflection, opens the instances XML with it and asks
     * for the secret of this instance. Any reflective failure is logged and gives null, which
     * makes load() create and write a new secret.
     */
    private String getSecretKeyFromInstancesXML() {

        Class<?> cls = null;
        Method getInstanceSecretKeyMethod = null;
        String instanceDirectory = ServiceFactory.getRuntimeService().getRootDir();
        // The instance name is the last path segment of the root directory and the XML lives in a
        // config folder beside it. For example, /opt/srv/cfusion gives instance "cfusion" and the
        // file /opt/srv/config/instances.xml.
        String instanceName = instanceDirectory.substring(instanceDirectory.lastIndexOf(File.separator) + 1);
        String serverDir = instanceDirectory.substring(0, instanceDirectory.lastIndexOf(File.separator));
        instancesXmlFilePath = serverDir + File.separator + CONFIG_DIR + File.separator + INSTANCES_XML_FILE;

        try {
            cls = Class.forName("com.adobe.coldfusion.connector.connectorinstaller.ConfigParser");

            if (cls == null) {
                return null;
            }

            Constructor<?> constructor = cls.getConstructor(String.class);
            Object o = constructor.newInstance(instancesXmlFilePath);

            getInstanceSecretKeyMethod = cls.getMethod("getInstanceSecretKey", String.class);
            if (getInstanceSecretKeyMethod == null) {
                return null;
            }
            return (String) getInstanceSecretKeyMethod.invoke(o, instanceName);

        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException ex) {
            logger.error("The class 'com.adobe.coldfusion.connector.connectorinstaller.ConfigParser' is not found. [" + ex.getMessage() + "]");
        }

        return null;
    }

    /**
     * Stores the secret for this instance through the same reflective ConfigParser, then calls
     * store() on it to write the file. It relies on instancesXmlFilePath having been set by
     * getSecretKeyFromInstancesXML.
     */
    private void writeSecretKeyInInstancesXML(String instanceSecretKey) {
        Class<?> cls = null;
        Method setInstanceSecretKey = null;
        Method store = null;

        String instanceDirectory = ServiceFactory.getRuntimeService().getRootDir();
        String instanceName = instanceDirectory.substring(instanceDirectory.lastIndexOf(File.separator) + 1);
        try {
            // Class.forName throws rather than returning null, so a missing class always ends in
            // the catch block below.
            cls = Class.forName("com.adobe.coldfusion.connector.connectorinstaller.ConfigParser");

            if (cls != null) {
                Constructor<?> constructor = cls.getConstructor(String.class);
                Object o = constructor.newInstance(instancesXmlFilePath);

                setInstanceSecretKey = cls.getMethod("setInstanceSecretKey", String.class, String.class);
                store = cls.getMethod("store");
                if (setInstanceSecretKey != null) {
                    setInstanceSecretKey.invoke(o, instanceName, instanceSecretKey);
                }
                store.invoke(o);
            }

        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException ex) {
            logger.error("The class 'com.adobe.coldfusion.connector.connectorinstaller.ConfigParser' is not found. [" + ex.getMessage() + "]");
        }

    }

    /**
     * Parses the instances XML on first use and caches the tree. It returns null if the path has
     * not been set yet or parsing failed; a failure is logged and leaves the cache empty, so the
     * next call tries again.
     */
    private TreeNode getRootNode() {
        if (treeNode != null) {
            return treeNode;
        }

        ParserUtils utils = new ParserUtils(false);
        InputSource is;
        if (instancesXmlFilePath != null) {
            URI uri = new File(instancesXmlFilePath).toURI();
            is = new InputSource(uri.toString());

            try {
                treeNode = utils.parseXMLDocument(uri.toString(), is);
            } catch (Throwable t) {
                logger.error("Error parsing config file: " + instancesXmlFilePath, t);
            }
        }

        return treeNode;
    }

    /**
     * Removes the first server element whose name child matches serverName, ignoring case. It then
     * rewrites the whole file from the tree's string form, and only when a match was removed.
     */
    private void deleteConfig(String serverName) throws IOException, JasperException {
        Iterator<TreeNode> nodes = getRootNode().findChildren("server");
        boolean found = false;
        TreeNode tempNode = null;
        while (nodes.hasNext()) {
            TreeNode node = nodes.next();

            // The loop stops at the first match because removing a node changes the children the
            // iterator walks over.
            if (node.findChild("name").getBody().equalsIgnoreCase(serverName)) {
                tempNode = node;
                getRootNode().removeNode(node);
                found = true;
                break;
            }
        }
        // The file is written only when a server was removed, so a name with no match leaves the
        // file untouched.
        if (found) {
            FileWriter writer = new FileWriter(new File(instancesXmlFilePath));
            writer.write(getRootNode().toString());
            writer.close();
        }

    }

    /**
     * Refreshes host and naming data in Configuration from generalSettings. A standalone server
     * records cluster data using the named cluster class. A J2EE deployment sets port and context
     * name from its settings and derives the instance id from host, instance name and port, so
     * those three must be set before the id is computed.
     */
    public void getCFInfo() {
        Configuration.INSTANCE.setHostName(Settings.toStringValue(generalSettings, "hostname", ""));
        if (isStandaloneCF) {
            Configuration.INSTANCE.persistClusterData("coldfusion.monitor.TomCatCluster");
            Configuration.INSTANCE.setDisplayName(Settings.toStringValue(generalSettings, "displayname", Configuration.INSTANCE.getInstanceName()));
        } else {
            Configuration.INSTANCE.setInstancePort(String.valueOf(Settings.toIntValue(generalSettings, "j2eeport", 0)));
            Configuration.INSTANCE.setInstanceName(Settings.toStringValue(generalSettings, "j2eecontext", ""));
            Configuration.INSTANCE.setDisplayName(Settings.toStringValue(generalSettings, "displayname", Configuration.INSTANCE.getInstanceName()));
            Configuration.INSTANCE.setInstanceId(Utils.getInstanceId(Configuration.INSTANCE.getServerHostName(), Configuration.INSTANCE.getInstanceName(), Configuration.INSTANCE.getInstancePort()));
        }
    }

    /**
     * Copies the datastore host, port, protocol, credentials and dashboard URL into
     * generalSettings, together with the monitored port. It then calls store(), which saves the
     * settings and restarts monitoring, and announces the node over multicast. It returns true
     * whenever the config file exists; a store failure is only logged.
     */
    public boolean intializeNodeWithEs(ESDetails esDetails, int cfPort) {
        if (!configFile.exists()) {
            logger.warn("neo-monitoring file does not exists");
            return false;
        }
        cfMonitoredPort = cfPort;
        generalSettings.put("elasticsearchhost", esDetails.getElasticSearchHost());
        generalSettings.put("elasticsearchport", esDetails.getElsaticSearchPort());
        generalSettings.put("pmtdashboardurl", esDetails.getPMTDashboardUrl());
        generalSettings.put("elasticSearchProtocol", esDetails.getElasticSearchProtocol());
        generalSettings.put("elasticSearchUsername", esDetails.getUsername());
        // The password is stored in the form ESDetails returns from getEncryptedPassword.
        generalSettings.put("elasticSearchPassword", esDetails.getEncryptedPassword());
        generalSettings.put("cfport", cfPort);
        try {
            store();
            if (cfMonitoringMulticastService != null) {
                cfMonitoringMulticastService.broadcastNodeUpMessage();
            }
        } catch (ServiceException e) {
            logger.error("Exception while storing monitoring settings " + e);
        }
        return true;
    }

    /**
     * Writes the given host and port and an empty dashboard URL straight to the config file.
     * Unlike store(), it does not stop, reinitialize or restart monitoring.
     */
    public boolean setBlankEsSetting(String host, int port) {
        if (!configFile.exists()) {
            logger.warn("neo-monitoring file does not exists");
            return false;
        }

        generalSettings.put("elasticsearchhost", host);
        generalSettings.put("elasticsearchport", port);
        generalSettings.put("pmtdashboardurl", "");

        Vector v = new Vector();
        v.add(generalSettings);
        serialize(v, configFile);
        return true;
    }

    /**
     * Saves the UUID and reset flag into generalSettings and writes them out through the
     * three-argument serialize call. It returns false, and writes nothing, when the config file is
     * missing.
     */
    private boolean setUUIDSetting(String uuid, boolean uuidReset) {
        if (!configFile.exists()) {
            logger.warn("neo-monitoring file does not exists");
            return false;
        }

        generalSettings.put("uuid", uuid);
        generalSettings.put("uuidreset", uuidReset);

        Vector v = new Vector();
        v.add(generalSettings);
        serialize(v, configFile, false);
        return true;
    }

    /**
     * Changes host, J2EE port, context name, display name and HTTPS both in generalSettings and in
     * Configuration. The display name is set to the context name. Nothing is written to disk here;
     * a later store or serialize call is needed for that.
     */
    public void updateJ2eeHostPort(String hostname, int port, String j2eeContext, boolean httpsEnabled) {
        generalSettings.put("hostname", hostname);
        Configuration.INSTANCE.setHostName(hostname);
        generalSettings.put("j2eeport", port);
        Configuration.INSTANCE.setInstancePort(String.valueOf(port));
        Configuration.INSTANCE.setInstanceName(j2eeContext);
        generalSettings.put("j2eecontext", j2eeContext);
        generalSettings.put("displayname", j2eeContext);
        Configuration.INSTANCE.setDisplayName(j2eeContext);
        generalSettings.put("j2eehttpsenabled", httpsEnabled);
        Configuration.INSTANCE.setHttpsEnabled(httpsEnabled);
    }

    /**
     * Applies changed host, display name, dashboard URL and J2EE port and HTTPS values, then
     * persists them with the previous settings as the old value. It returns true whenever the
     * config file exists, including when saving fails, which is only logged.
     */
    public boolean reload(String hostName, int j2eePort, String displayName, String pmtDashBoardUrl, boolean httpsenabled) {
        // The copy is taken before any change so that saveChangesToFile receives the settings as
        // they were.
        Struct oldStruct = new Struct();
        oldStruct.putAll(generalSettings);
        if (!configFile.exists()) {
            logger.warn("neo-monitoring file does not exists");
            return false;
        }
        generalSettings.put("hostname", hostName);
        // An empty or null display name falls back to the host name. For example, reload("web01",
        // …, "", …) stores and shows "web01".
        if (displayName != null && !displayName.isEmpty()) {
            generalSettings.put("displayname", displayName);
        } else {
            generalSettings.put("displayname", hostName);
            displayName = hostName;
        }
        Configuration.INSTANCE.setDisplayName(displayName);
        // An empty or null dashboard URL keeps the current value and does not clear it.
        if (pmtDashBoardUrl != null && !pmtDashBoardUrl.isEmpty()) {
            generalSettings.put("pmtdashboardurl", pmtDashBoardUrl);
            Configuration.INSTANCE.setPMTDashboardUrl(pmtDashBoardUrl);
        }

        // The context root can be read only while a request is in progress. Without one, the
        // instance port set just above is replaced by the monitored port.
        if (!isStandaloneCF) {
            generalSettings.put("j2eeport", j2eePort);
            generalSettings.put("j2eehttpsenabled", httpsenabled);
            Configuration.INSTANCE.setInstancePort(String.valueOf(j2eePort));
            Configuration.INSTANCE.setHttpsEnabled(httpsenabled);
            String contextRoot = getContextRoot();
            if (contextRoot != null) {
                Configuration.INSTANCE.setInstanceName(contextRoot);
                generalSettings.put("j2eecontext", contextRoot);
            } else {
                if (cfMonitoredPort == null) {
                    cfMonitoredPort = getMonitoredPort();
                }
                Configuration.INSTANCE.setInstancePort(String.valueOf(cfMonitoredPort));
            }
        }
        Configuration.INSTANCE.setHostName(hostName);
        // getCFInfo recomputes the J2EE instance id from the host, name and port set above, so it
        // has to run after them.
        getCFInfo();

        // Static metrics are refreshed only while monitoring is enabled, so that running tasks
        // report the new host and name.
        if (Configuration.INSTANCE.getMonitorSettings().isMonitoringEnabled()) {
            TaskScheduler.INSTANCE.updateStaticMetrics();
        }

        try {
            // Uses the keyed serialize variant, with "PMTSettings" and the old snapshot, instead
            // of store(), so monitoring keeps running without a restart.
            saveChangesToFile("PMTSettings", generalSettings, oldStruct);
            boolean multicastenabled = Settings.toBooleanValue(generalSettings, "multicastenabled", true);
            if (multicastenabled) {
                cfMonitoringMulticastService.broadcastNodeUpMessage();
            }
        } catch (ServiceException e) {
            logger.error("Exception while storing monitoring settings " + e);
        }
        return true;
    }

    /**
     * Returns the first path segment of the current request's context path. It returns null when
     * there is no current request, no context path, or an exception occurs, and an empty string
     * for an empty or root path.
     */
    private String getContextRoot() {
        try {
            if (FusionContext.getCurrent() == null) {
                return null;
            }

            String contextRoot = FusionContext.getCurrent().getRequest().getContextPath();
            if (contextRoot == null) {
                return null;
            }
            // The split keeps the empty segment before the leading slash. "/pmt" gives ["", "pmt"]
            // and returns "pmt", "/a/b" returns "a", and "" gives [""], which has length 1 and
            // returns "".
            String[] splitArray = contextRoot.split("/");

            if (splitArray.length <= 1) {
                return "";
            }
            return splitArray[1];
        } catch (Exception ex) {
            logger.error("Exception while finding context root", ex);
            return null;
        }
    }

    /**
     * Starts monitoring after the settings are known. It stops the in-memory service if that is
     * running, refreshes cluster data, loads the monitor settings from the datastore when the
     * client is initialized, and then starts the tasks.
     */
    private void initialize() {
        logger.debug("MonitoringServiceImpl: start initialize ");
        InMemoryMonitoringService inMemoryMs = ServiceFactory.getInMemoryMonitoringService();
        if (inMemoryMs != null && inMemoryMs.isMonitoringEnabled()) {
            logger.info("Since the Performance Monitoring Toolset service is starting, the In-Memory "
                        + "Monitoring service is stopped.");
            try {
                inMemoryMs.stop();
            } catch (ServiceException e) {
                logger.info("Exception while stopping In-Memory Service");
            }
        }

        // Cluster data is refreshed before the settings load, so cluster and instance ids are
        // current when the settings are read.
        Configuration.INSTANCE.updateClusterData(isStandaloneCF);

        if (ElasticSearchClient.INSTANCE.isInitialized()) {
            Configuration.INSTANCE.initializeSettings();
        }

        // startMonitoringTasks checks isSettingsLoaded, so when initializeSettings was skipped or
        // failed nothing is started.
        startMonitoringTasks();
        logger.debug("MonitoringServiceImpl: initialization done ");
    }

    /**
     * Does nothing except log when the settings did not load. Otherwise it enables the monitors
     * and then starts the scheduler and heartbeat, in that order.
     */
    private void startMonitoringTasks() {
        if (!Configuration.INSTANCE.isSettingsLoaded()) {
            logger.fatal("Monitoring Service initialization failed.");
            return;
        }

        loadMonitors(false);
        startNonRequestTasks();

        logger.info("Monitoring Service is up and running");
    }

    /**
     * Starts the periodic scheduler, registers the GC listener and begins the one-second
     * heartbeat. A failed GC listener registration is logged and does not stop the rest.
     */
    private void startNonRequestTasks() {
        logger.debug("Start MonitoringServiceImpl: startNonRequestTasks ");
        TaskScheduler.INSTANCE.start();

        try {
            GCListener.registerGCListener();
        } catch (Exception ex) {
            logger.warn("Garbage Collection Listener Registration Failed. This Feature will not be available");
            logger.error(ex);
        }
        // Clearing the flag first lets the first heartbeat go out even when monitoring is disabled
        // but the client is initialized.
        heartbeatStarted = false;
        updateHeartbeat(); // start sending HeartBeat data
        logger.debug("End MonitoringServiceImpl: startNonRequestTasks ");
    }

    /**
     * Turns on request-level monitoring, loads the memory and query monitors, connects QueryStat
     * to the query monitor and enables cache statistics. The changed flag is passed through to
     * both monitor loads.
     */
    private void loadMonitors(boolean changed) {
        RequestMonitorData.setup(true).setDoMonitor(true);
        MemoryMonitor.getInstance().load(changed);
        QueryMonitor.getInstance().load(changed);
        QueryStat.setQueryMonitor(QueryMonitor.getInstance());
        SoftCache.setStatsEnabled(true);
    }

    /**
     * Writes generalSettings through the keyed serialize variant, passing the key, new value and
     * old value. Unlike store(), it does not restart monitoring.
     */
    private void saveChangesToFile(Object key, Object value, Object oldValue) throws ServiceException {
        logger.trace("started store method");
        Vector v = new Vector();
        v.add(generalSettings);
        serialize(v, configFile, true, key, value, oldValue);
        logger.trace("finished store method");
    }

    /**
     * Saves generalSettings and then restarts monitoring completely: it stops it, marks the
     * datastore healthy, reinitializes the client from the saved settings and runs initialize().
     * Exceptions from initialize() are not caught here.
     */
    public void store() throws ServiceException {
        logger.trace("started store method");
        Vector v = new Vector();
        v.add(generalSettings);
        serialize(v, configFile);
        // Stopping first cancels the heartbeat chain keyed by the current heartbeatTask lambda.
        // updateHeartbeat later creates a new lambda, so if the old chain were not cancelled it
        // would keep running beside the new one.
        stopMonitoring();
        Configuration.INSTANCE.setEsHealthy(true);
        ElasticSearchClient.INSTANCE.initialize(generalSettings);
        initialize();
        logger.trace("finished store method");
    }

    /**
     * Only switches off the monitoring flag in the loaded settings. The scheduler and heartbeat
     * keep running; indexHeartBeat checks this flag on each run.
     */
    public void disableMonitoring() {
        if (Configuration.INSTANCE.isSettingsLoaded()) {
            Configuration.INSTANCE.getMonitorSettings().setMonitoringEnabled(false);
        }
    }

    /**
     * Runs only when settings are loaded. It cancels the heartbeat, stops the scheduler, resets
     * Configuration, closes the datastore connection and turns off cache stats, then broadcasts
     * over multicast. The multicast service itself is left running, unlike in stop().
     */
    public void stopMonitoring() {
        if (Configuration.INSTANCE.isSettingsLoaded()) {
            logger.debug("stopMonitoring called in MonitoringService");
            cancelTask(heartbeatTask);
            TaskScheduler.INSTANCE.stop();
            Configuration.INSTANCE.reset();
            ElasticSearchClient.INSTANCE.closeConnection();
            // Cache statistics are disabled here to match loadMonitors, which enables them when
            // monitoring starts.
            SoftCache.setStatsEnabled(false);
            heartbeatStarted = false;
            if (cfMonitoringMulticastService != null) {
                cfMonitoringMulticastService.broadcastNodeUpMessage();
            }
            logger.debug("stopMonitoring finished in MonitoringService");
        }
    }

    /**
     * Shuts the service down. Monitoring state is cleared if either settings are loaded or the
     * client is initialized, so a start that got only partway is also cleaned up. The multicast
     * service is stopped in every case.
     */
    @Override
    public void stop() throws ServiceException {
        if (Configuration.INSTANCE.isSettingsLoaded() || ElasticSearchClient.INSTANCE.isInitialized()) {

            cancelTask(heartbeatTask);
            TaskScheduler.INSTANCE.stop();
            Configuration.INSTANCE.reset();
            ElasticSearchClient.INSTANCE.closeConnection();
            heartbeatStarted = false;
        }
        if (cfMonitoringMulticastService != null) {
            cfMonitoringMulticastService.stopMulticastService();
        }
        logger.info("Monitoring Service stopped.");
    }

    /**
     * Wraps indexHeartBeat in a new lambda, keeps it in heartbeatTask so it can be cancelled
     * later, and schedules it to repeat every 1000 ms.
     */
    private void updateHeartbeat() {
        heartbeatTask = () -> {
            indexHeartBeat();
        };
        scheduleTask(heartbeatTask, 1000L);
    }

    /**
     * Runs on each heartbeat tick. It sometimes retries the cluster-id lookup, builds the snapshot
     * and upserts it into instance-heartbeat under the instance id. Nothing is sent unless the
     * datastore is marked healthy or the misc_data index exists.
     */
    private void indexHeartBeat() {
        logger.debug("Start Sending ColdFusion Hearbeat to PMT at " + System.currentTimeMillis());
        // With monitoring disabled, a heartbeat is sent only while heartbeatStarted is false,
        // which makes one announcement per reset; with monitoring enabled, one is sent on every
        // tick.
        if (Configuration.INSTANCE.getMonitorSettings().isMonitoringEnabled() || (ElasticSearchClient.INSTANCE.isInitialized() && !heartbeatStarted)) {
            // The counter grows on every sending tick, whether or not a cluster id is set. With no
            // cluster id, starting from 0, ticks 1 to 30 raise it to 30 and tick 31 runs the
            // lookup and resets it to 0.
            if (Configuration.INSTANCE.getClusterId() == null && currentCount >= 30) {
                Configuration.INSTANCE.updateClusterIdForRemoteInstance(isStandaloneCF);
                currentCount = 0;
            } else {
                currentCount++;
            }
            Map hBeat = getHeartBeat();

            Struct heartBeat = new Struct();
            heartBeat.put("doc", hBeat);
            // doc_as_upsert makes the _update request create the document when none exists yet.
            // The retry_on_conflict=5 in the path retries up to five times on version conflicts.
            heartBeat.put("doc_as_upsert", true);
            String heartBeatJson = JSONConverter.toJson(heartBeat);
            // When the datastore is not marked healthy, the existence of the misc_data index is
            // checked on every tick instead.
            if (Configuration.INSTANCE.isEsHealthy() || elasticSearchSchemaExists()) {
                ElasticSearchClient.INSTANCE.indexDocument(heartBeatJson, "instance-heartbeat/_update/" + hBeat.get("instance_id").toString() + "?retry_on_conflict=5");
                heartbeatStarted = true;
                logger.debug("Sent ColdFusion Hearbeat to PMT " + heartBeatJson);
            } else {
                logger.debug("Failed Sending ColdFusion Hearbeat to PMS " + heartBeatJson);
            }
        }
    }

    private boolean elasticSearchSchemaExists() {
        if (ElasticSearchClient.INSTANCE.indexExists("/misc_data")) {
            return true;
        }
        return false;
    }

    /**
     * Lets other code clear the flag so that, with monitoring disabled, the next tick sends one
     * more heartbeat.
     */
    public void updateHeartBeatStartedFlag(boolean flag) {
        heartbeatStarted = flag;
    }

    /**
     * Requests a JVM garbage collection. Anything thrown is logged and not passed on.
     */
    public void callGC() {
        logger.debug("invoking System.gc ");
        try {
            System.gc();
        } catch (Throwable th) {
            logger.error("Exception while calliing System.gc");
            logger.debug(th.getStackTrace());
        }
    }

    public int getLoggedInUserCount() {
        return ActiveRequestMonitor.getInstance().getLoggedInUserCount();
    }

    /**
     * Returns the text after the last file separator, for example "cfusion" for /opt/srv/cfusion,
     * or the whole string when there is no separator.
     */
    private String getRootDirName(String rootDir) {
        int index = rootDir.lastIndexOf(File.separator);
        return rootDir.substring(index + 1);
    }

    public Map getGlobalVFSMemoryStats() {
        return VFSUtils.getGlobalVFSMetaData();
    }

    /**
     * The <code>scheduleTask</code> schedules a task to be executed at interval
     * specified in milliseconds
     *
     * @param task
     * @param interval
     */
    public void scheduleTask(Runnable task, long interval) {
        logger.debug("scheduling task with interval " + interval);
        // Cancelling any existing chain for the same Runnable first means at most one active
        // wrapper per key, so scheduling the same task twice only resets its timing.
        cancelTask(task);
        RunnableWrapper r = new RunnableWrapper(task, interval);
        scheduledTasks.put(task, r);
        r.schedule();
        logger.debug("Scheduled task with interval " + interval);
    }

    /**
     * Marks the chain as cancelled and forgets it. A run already queued with the scheduler still
     * fires but returns at once without running the task or rescheduling.
     */
    public void cancelTask(Runnable task) {
        RunnableWrapper r = scheduledTasks.get(task);
        if (r != null) {
            r.cancel();
            scheduledTasks.remove(task);
            logger.debug("Cancelled Monitoring Scheduled Task ");
        }
    }

    /**
     * Turns a Runnable into a repeating task using only one-shot scheduling: each run schedules
     * the next one interval after the previous run finished, so the period is the interval plus
     * the run time.
     */
    private class RunnableWrapper implements Runnable {

        private Runnable runnable;
        private long interval;
        private boolean cancelled = false;

        public RunnableWrapper(Runnable runnable, long interval) {
            this.runnable = runnable;
            this.interval = interval;
        }

        /**
         * Each call queues exactly one future run on the scheduler service, at the current time
         * plus the interval.
         */
        public void schedule() {
            if (cancelled) {
                return;
            }

            // schedule task to execute at interval
            ss.schedule(this, System.currentTimeMillis() + interval);
        }

        /**
         * Rescheduling happens only after the task returns normally. An exception from the task
         * escapes before schedule(), so the chain then stops.
         */
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            runnable.run();
            schedule();
        }

        /**
         * Only sets the flag; the pending scheduler entry is not removed, and run() and schedule()
         * check the flag instead.
         */
        public void cancel() {
            cancelled = true;
        }
    }

    public String getMailPassword() {
        return "";
    }

    public void setCacheProperties(Map prop) {
        CacheTagHelper.setCacheProperties(prop, null);
    }

    /**
     * Receives seed changes from PasswordUtils. The first non-empty seed is just stored, and any
     * later one triggers re-encryption from the previous seed. Null, empty and non-String
     * arguments are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        String oldSeed = seed;
        if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
            String seedVal = (String) arg;
            if (seedVal != null && seedVal.length() > 0) {
                seed = seedVal;
                // With no previous seed there is nothing encrypted under an old seed, so the
                // method returns after recording the new one.
                if (oldSeed == null) {
                    return;
                }
                reEncryptPassword(oldSeed);
            }
        }
    }

    /**
     * Re-encrypts the stored password from the old seed to the current one. An unchanged seed,
     * compared without regard to case, and an empty password both skip the work. Failures are
     * logged to the server log.
     */
    private void reEncryptPassword(String oldSeed) {
        if (oldSeed.equalsIgnoreCase(seed)) {
            return;
        }

        SecurityService security = ServiceFactory.getSecurityService();
        // Admin authentication is done before the password is re-encrypted.
        security.authenticateAdmin();

        String oldPassword = getMailPassword();
        if (oldPassword != null && oldPassword.length() > 0) {
            try {
                PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed, seed);
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    /**
     * Encrypts the current password with the given seed and passes the result to
     * setEncryptedMailPassword. An empty or null password is skipped.
     */
    private void setMailPassword(String seed) {
        String password = getMailPassword();
        if (password != null && password.length() > 0) {
            String newPassword = PasswordUtils.encryptPassword(password, seed);
            setEncryptedMailPassword(newPassword);
        }
    }

    private void setEncryptedMailPassword(String password) {
    }

    /**
     * Migrates the password from an older release. When the version check isAESS fails for the
     * given version, it simply encrypts with the current seed. Otherwise it re-encrypts from the
     * old seed and algorithm, but only when the old seed is non-null and differs, ignoring case.
     */
    public void reEncryptPasswordForMigration(String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion) {
        SecurityService security = ServiceFactory.getSecurityService();
        security.authenticateAdmin();

        if (!PasswordUtils.isAESS(majorVersion, minorVersion)) {
            //If store in old format then simply enrypt with new seed
            setMailPassword(seed);
            return;
        }

        if (oldSeed != null && !oldSeed.equalsIgnoreCase(seed)) {
            String oldPassword = getMailPassword();
            if (oldPassword != null && oldPassword.length() > 0) {
                try {
                    String newPassword = PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);
                    setEncryptedMailPassword(newPassword);
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
            return;
        }
    }

    public boolean isMonitoringEnabled() {
        return Configuration.INSTANCE.isMonitoringEnabled();
    }

    public boolean isRejectNewRequestsEnabled() {
        return ActiveRequestMonitor.getInstance().isRejectNewRequestsEnabled();
    }

    public boolean isInstanceOfMonitoringService(Object obj) {
        if (obj != null && obj instanceof MonitoringServiceImpl) {
            return true;
        }
        return false;
    }

    public Object getSystemInfo() {
        return new SystemInfo();
    }

    /**
     * Writes processor identity, physical processor count, total swap and total physical memory
     * into the given struct. A null or foreign sysInfo is replaced by a new SystemInfo, which is
     * also handed to TaskScheduler so later calls can reuse it.
     */
    public void updateSystemInfo(Struct system, Object sysInfo) {
        if (sysInfo == null || !(sysInfo instanceof SystemInfo)) {
            sysInfo = getSystemInfo();

            TaskScheduler.INSTANCE.reinitialise(sysInfo);
        }

        SystemInfo sinf = (SystemInfo) sysInfo;
        CentralProcessor centralProcessor = sinf.getHardware().getProcessor();
        CentralProcessor.ProcessorIdentifier processorIdentifier = centralProcessor.getProcessorIdentifier();
        GlobalMemory globalMemory = sinf.getHardware().getMemory();
        system.put("processors", centralProcessor.getPhysicalProcessorCount());
        system.put("name", processorIdentifier.getName());
        system.put("version", processorIdentifier.getFamily());
        system.put("vendor", processorIdentifier.getVendor());
        system.put("family", processorIdentifier.getFamily());
        system.put("identifier", processorIdentifier.getIdentifier());
        system.put("model", processorIdentifier.getModel());
        system.put("total_swap_space", globalMemory.getVirtualMemory().getSwapTotal());
        system.put("total_system_memory", globalMemory.getTotal());

    }

    /**
     * Sums received and sent megabytes over all network interfaces and keeps the highest interface
     * speed, then stores the three values as the request data's network metrics.
     */
    public void updateNetworkMetrics(NonRequestData rqd, Object sinf) {
        if (sinf == null || !(sinf instanceof SystemInfo)) {
            sinf = getSystemInfo();

            TaskScheduler.INSTANCE.reinitialise(sinf);
        }
        NetworkIF[] nif = ((SystemInfo) sinf).getHardware().getNetworkIFs().toArray(new NetworkIF[0]);
        long byteRec = 0;
        long byteSent = 0;
        long maxSpeed = 0;

        // Each interface is divided before summing, so fractions are dropped per interface. For
        // example, two interfaces with 1.5 MiB each give 1 + 1 = 2, not 3.
        for (NetworkIF nf : nif) {
            byteRec += nf.getBytesRecv() / MEBI;
            byteSent += nf.getBytesSent() / MEBI;
            if (nf.getSpeed() > maxSpeed) {
                maxSpeed = nf.getSpeed();
            }
        }
        Struct nfStr = new Struct();
        nfStr.put("byte_received", byteRec);
        nfStr.put("byte_sent", byteSent);
        nfStr.put("speed", maxSpeed);
        rqd.setNetworkMetrics(nfStr);
    }

    /**
     * Collects JVM and system CPU load, available memory, free swap and, when this process can be
     * found, its virtual size and disk read and write bytes. The result is stored as the system
     * data on rqd.
     */
    public void updateOtherSystemMetrics(NonRequestData rqd, Object sysInfo) {
        if (sysInfo == null || !(sysInfo instanceof SystemInfo)) {
            sysInfo = getSystemInfo();

            TaskScheduler.INSTANCE.reinitialise(sysInfo);
        }
        SystemInfo sinf = (SystemInfo) sysInfo;
        Struct system = new Struct();
        // The JVM's own process is looked up through OSHI by the current process id. Process-level
        // values are skipped when the lookup returns null.
        OSProcess jvmProcess = sinf.getOperatingSystem()
                    .getProcess(sinf.getOperatingSystem().getProcessId());

        if (jvmProcess != null) {
            system.put("jvm_cpu_load", getJVMCPUUsage(jvmProcess));
        }
        Double systemCpuUsage = getSystemCPUUsage(sinf);
        // A NaN system CPU reading is stored as 0.
        system.put("system_cpu_load", Double.isNaN(systemCpuUsage) ? 0 : systemCpuUsage);
        // The stored value is the available memory. For example, 16 GiB total with 4 GiB
        // available stores 4 GiB.
        system.put("free_system_memory", sinf.getHardware().getMemory().getAvailable());
        if (jvmProcess != null) {
            system.put("committed_virtual_memory", jvmProcess.getVirtualSize());
            system.put("disk_read", jvmProcess.getBytesRead());
            system.put("disk_write", jvmProcess.getBytesWritten());
        }
        // Free swap is total swap minus used swap, so 8 GiB total with 3 GiB used stores 5 GiB in
        // bytes.
        system.put("free_swap_space", sinf.getHardware().getMemory().getVirtualMemory().getSwapTotal() - sinf.getHardware().getMemory().getVirtualMemory().getSwapUsed());
        rqd.setSystemData(system);
    }

    /**
     * Prefers the JVM CPU value from the OperatingSystemMXBean wrapper, scaled by 100000. A value
     * of -1 sends it to the fallback, which uses the OSHI process times.
     */
    private double getJVMCPUUsage(OSProcess jvmProcess) {
        double jvmCpu = OperatingSystemMXBean.INSTANCE.getJVMCPUUsage();

        if (jvmCpu != -1) {
            return jvmCpu * 100000;
        }
        if (jvmProcess != null) {
            // process cpu time (user + kernel) relative to process uptime
            jvmCpu = 100d * (jvmProcess.getUserTime() + jvmProcess.getKernelTime()) / jvmProcess.getUpTime();
        } else {
            logger.error("failed to collect jvm cpu usage");
        }
        // Fallback example: 2000 ms user plus 1000 ms kernel over 60000 ms uptime gives 100 × 3000
        // / 60000 = 5.0, returned as 5000. Negative results become 0.
        return jvmCpu < 0 ? 0 : jvmCpu * 1000;
    }

    /**
     * Uses the bean's system CPU value scaled by 100000 unless it is -1. Otherwise it derives
     * usage from CPU ticks against the ticks saved by the previous fallback call.
     */
    private double getSystemCPUUsage(SystemInfo sinf) {
        double systemCpu = OperatingSystemMXBean.INSTANCE.getSystemCPUUsage();

        if (systemCpu != -1) {
            return systemCpu * 100000;
        }
        // The ticks are read after the usage is computed, so each fallback reading covers the time
        // since the previous one.
        systemCpu = MonitoringServiceUtilsImpl.getInstance().getSystemCPUUsage(oldTicks);
        oldTicks = MonitoringServiceUtilsImpl.getInstance().getCurrentCPULoadTicks();
        return systemCpu < 0 ? 0 : systemCpu * 100000;
    }

    public MonitoringDatastoreClient getDatastoreClient() {
        return ElasticSearchClient.INSTANCE;
    }

    /**
     * Runs only when memory-pool metrics are enabled. It records heap and non-heap use, per-pool
     * use and process resident memory. Pool keys follow the JVM type that TaskScheduler reports.
     * Any exception is logged and leaves rqd unchanged.
     */
    public void updateMemoryStat(NonRequestData rqd, Object sinf) {
        try {
            if (Configuration.INSTANCE.getMonitorSettings().getBasicMonitoring().isMemoryPoolMetrics()) {
                logger.debug("Started collecting Memory metrics");
                MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
                MemoryUsage hpUsg = memBean.getHeapMemoryUsage();
                MemoryUsage nonHpUsg = memBean.getNonHeapMemoryUsage();
                Struct memoryUsed = new Struct();
                memoryUsed.put("heap_used", hpUsg.getUsed());
                memoryUsed.put("nonheap_used", nonHpUsg.getUsed());
                long codecache = 0;

                List<MemoryPoolMXBean> memPoolBns = ManagementFactory.getMemoryPoolMXBeans();
                for (MemoryPoolMXBean memPoolBn : memPoolBns) {
                    // IBM pools map onto three fixed keys. Every other JVM stores each pool under
                    // its own normalized name and adds the code-heap pools together.
                    if (TaskScheduler.INSTANCE.getJvm().equals("ibm")) {
                        updateMemoryPoolsForIBMJDK(memPoolBn, memoryUsed);

                    } else {
                        codecache = updateMemoryPoolsForOracleJDK(memoryUsed, codecache, memPoolBn);
                    }
                }
                // The summed code-heap total is stored only for a JVM reported as "oracle". On
                // IBM, codecache_used comes from the JIT data cache pool instead.
                if (TaskScheduler.INSTANCE.getJvm().equals("oracle")) {
                    memoryUsed.put("codecache_used", codecache);
                }
                memoryUsed.put("process_memory_used", getProcessMemoryUsed(rqd, sinf));
                rqd.setMemoryMetrics(memoryUsed);
                logger.debug("Finished collecting Memory metrics");
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting JVM Memory Metrics", ex);

        }
    }

    /**
     * Maps IBM pool names, with whitespace removed and in lower case, to metaspace_used,
     * codecache_used and psoldgen_used. Any other pool is ignored.
     */
    private void updateMemoryPoolsForIBMJDK(MemoryPoolMXBean memPoolBn, Struct memoryUsed) {
        if (TaskScheduler.INSTANCE.getJvm().equals("ibm")) {
            String poolName = memPoolBn.getName().trim().replaceAll("\\s", "").toLowerCase();
            if (poolName.equals("classstorage")) {
                memoryUsed.put("metaspace_used", memPoolBn.getUsage().getUsed());
            } else if (poolName.equals("jitdatacache")) {
                memoryUsed.put("codecache_used", memPoolBn.getUsage().getUsed());
            } else if (poolName.equals("miscellaneousnon-heapstorage")) {
                memoryUsed.put("psoldgen_used", memPoolBn.getUsage().getUsed());
            }
        }
    }

    /**
     * Adds the use of every pool whose normalized name starts with "codeheap" into the running
     * total and returns it. Any other pool is stored under its normalized name plus "_used"; for
     * example, "G1 Eden Space" becomes g1edenspace_used.
     */
    private long updateMemoryPoolsForOracleJDK(Struct memoryUsed, long codecache, MemoryPoolMXBean memPoolBn) {
        if (memPoolBn.getName().trim().replaceAll("\\s", "").toLowerCase().startsWith("codeheap")) {
            codecache += memPoolBn.getUsage().getUsed();
        } else {
            memoryUsed.put(memPoolBn.getName().trim().replaceAll("\\s", "").toLowerCase() + "_used", memPoolBn.getUsage().getUsed());
        }
        return codecache;
    }

    /**
     * Returns the resident set size of this JVM's process in bytes, or 0 when the process id
     * cannot be parsed, the process is not found, or any other exception occurs.
     */
    private long getProcessMemoryUsed(NonRequestData rqd, Object sinf) {
        int pid = 0;
        long processMemory = 0;

        if ((sinf == null) || !(sinf instanceof SystemInfo)) {
            sinf = getSystemInfo();
            TaskScheduler.INSTANCE.reinitialise(sinf);
        }
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        int index = jvmName.indexOf('@');
        try {
            // The runtime bean name has the form pid@host, so "12345@web01" gives pid 12345. A
            // name without '@' makes the index -1, and the substring call throws an exception that
            // the general catch logs, leaving the result at 0.
            pid = Integer.parseInt(jvmName.substring(0, index));
            OSProcess osProcess = ((SystemInfo) sinf).getOperatingSystem().getProcess(pid);

            if (osProcess != null) {
                processMemory = osProcess.getResidentSetSize();
            }

        } catch (NumberFormatException e) {
            logger.error("Exception occurred while getting process id", e);
        } catch (Exception e1) {
            logger.error("Exception occurred while getting process memory", e1);
        }

        return processMemory;
    }

    public MonitoringServiceUtils getMonitoringServiceUtils() {
        return MonitoringServiceUtilsImpl.getInstance();
    }

}
