/*
 * Drives a real MonitoringServiceImpl against the single datastore node from TestDatastore,
 * checking what it writes to its settings file and to the instance-heartbeat and system_info
 * indexes. setUp gives each test a fresh server root and an empty instance-heartbeat index. start
 * builds the agent and registers it with ServiceFactory before starting it. tearDown stops the
 * agent, closes the shared ElasticSearchClient and clears the in-memory service, so no connection
 * or registration carries into the next test. The agent writes heartbeats on its own schedule, so
 * heartbeat and source poll for them, while read decodes the settings file with XMLDecoder.
 */
package coldfusion.monitor;

import static coldfusion.monitor.TestDatastore.*;
import static org.junit.Assert.*;

import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.inmemory.module.InMemoryMonitoringServiceImpl;
import coldfusion.monitor.module.*;
import coldfusion.server.*;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.util.PasswordUtils;
import coldfusion.util.SoftCache;

import com.fasterxml.jackson.databind.*;

import java.beans.*;
import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.*;

import org.junit.*;

public class MonitoringServiceImplTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Configuration CONF = Configuration.INSTANCE;
    /**
     * CONF and ES are process-wide singletons that the agent also uses, so tests see the agent's
     * identity and connection through them, and an open client would outlive the test unless
     * tearDown closes it.
     */
    private static final ElasticSearchClient ES = ElasticSearchClient.INSTANCE;
    /**
     * Points into the server root that setUp creates, so every test starts from the example's
     * first-run settings.
     */
    private File file;
    /**
     * Replaced by each start call; JUnit makes a new test instance per test, so it is null when a
     * test never starts an agent.
     */
    private MonitoringServiceImpl agent;

    @Before
    public void setUp() throws Exception {
        // serverRoot must run first: it sets coldfusion.rootdir, and the file lookup on the next
        // line depends on that folder.
        serverRoot();
        file = CFService.getFile("neo-monitoring.xml");
        // Dropping the whole index keeps an earlier test's heartbeat from satisfying heartbeat's
        // polling in this one.
        http("DELETE", "/instance-heartbeat", null);
    }

    @After
    public void tearDown() throws Exception {
        if (agent != null) {
            agent.stop();
        }
        // The client can stay open after stop (see closeClient) and would otherwise be reused by
        // the next test.
        closeClient();
        // Undoes the registration made in stoppingEndsHeartbeatsClientAndMulticast.
        ServiceFactory.setInMemoryMonitoringService(null);
    }

    @Test
    public void firstConnectionStoresDatastoreAndStartsHeartbeats() throws Exception {
        start(true);
        // The first-run file holds no datastore settings, so monitoring starts off and the default
        // port 8500 is monitored.
        assertFalse(agent.isMonitoringEnabled());
        assertEquals(8500, agent.getMonitoredPort());
        String id = CONF.getInstanceId(), host = CONF.getServerHostName();
        // The CF port given here is 8501, so the saved cfport and the heartbeat port must be 8501
        // and not the monitored 8500.
        connect(8501);
        ConfigMap saved = read();
        // fields joins the values with | in the order named, so one assertion checks six saved
        // settings against details() and the node's port.
        assertEquals("127.0.0.1|" + port() + "|http|elastic|http://dash|8501", fields(saved, "elasticsearchhost",
                "elasticsearchport", "elasticSearchProtocol", "elasticSearchUsername", "pmtdashboardurl", "cfport"));
        String password = (String) saved.get("elasticSearchPassword");
        // The file must not hold the plain password, yet the monitor's PasswordUtils must decrypt
        // it back to the value from details().
        assertNotEquals("secret", password);
        assertEquals("secret", coldfusion.monitor.util.PasswordUtils.decryptPassword(password));
        assertTrue(agent.isMonitoringEnabled() && SoftCache.isStatsEnabled());
        assertTrue(get("/system_info/_doc/" + id).path("found").asBoolean());
        JsonNode hb = heartbeat(n -> true);
        // The expected string follows the field names after it in the same order; the last two
        // fields are the tracking and monitoring flags, both true once connected.
        assertEquals(String.join("|", id, CONF.getUuid(), host, "cfusion", "8501", "cfusion", "127.0.0.1", port() + "|true|true"),
                fields(hb, "instance_id", "uuid", "host", "name", "port", "display_name", "es_host", "es_port", "traking_enabled",
                        "monitoring_enabled"));
        long at = hb.path("time_stamp").asLong();
        // Waiting for a newer time_stamp shows that heartbeats repeat and are not written only
        // once.
        heartbeat(n -> n.path("time_stamp").asLong() > at);
    }

    @Test
    public void loadKeepsInstanceIdentityUntilReset() throws Exception {
        start(true).stop();
        String uuid = CONF.getUuid(), secret = CONF.getConnectorSecret();
        ConfigMap saved = read();
        // One start and stop is enough to save the uuid, with uuidreset false.
        assertEquals(uuid + "|false", fields(saved, "uuid", "uuidreset"));
        assertEquals(Utils.getInstanceId(CONF.getServerHostName(), "cfusion", "8500"), CONF.getInstanceId());
        // instances.xml sits in config under the folder that holds cfusion, two levels above the
        // settings file.
        File instances = new File(file.getParentFile().getParentFile(), "config/instances.xml");
        assertTrue(Files.readString(instances.toPath()).contains(secret));
        // With the in-memory values cleared, the next start must reload the same uuid and secret
        // from the files instead of making new ones.
        CONF.setUuid(null);
        CONF.setConnectorSecret(null);
        start(true).stop();
        assertEquals(uuid + secret, CONF.getUuid() + CONF.getConnectorSecret());
        // The class reads the reset property when it loads, so a new JVM loads the file.
        Process reset = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcoldfusion.monitoring.id.reset=true",
                "-Dcoldfusion.rootdir=" + file.getParent(), "-cp", System.getProperty("java.class.path"), Reset.class.getName())
                .inheritIO().start();
        assertEquals(0, reset.waitFor());
        // After the reset run the saved uuid must differ from the one this JVM loaded.
        assertNotEquals(uuid, read().get("uuid"));
    }

    @Test
    public void restartTracksOnlyWithOneTrackedHeartbeat() throws Exception {
        // The dashboard's stored search template
        http("PUT", "/_scripts/generic-list", "{\"script\":{\"lang\":\"mustache\",\"source\":{\"query\":{\"bool\":{\"filter\":["
                + "{\"term\":{\"host.keyword\":\"{{instance_host}}\"}},{\"term\":{\"port\":\"{{instance_port}}\"}}]}}}}}");
        // settings() points the file at the node. Setting the hostname to web1 makes the instance
        // id, and the template's host filter, use web1.
        ConfigMap settings = settings();
        settings.put("hostname", "web1");
        writeSettings(settings);
        String doc = "/instance-heartbeat/_doc/" + Utils.getInstanceId("web1", "cfusion", "8500");
        String tracked = "{\"host\":\"web1\",\"port\":8500";
        // With no heartbeat document, loading leaves monitoring off.
        assertFalse(restart(true));
        put(doc, tracked + "}");
        // One document for this host and port, with no traking_enabled field, turns monitoring on
        // when the agent loads.
        assertTrue(restart(true));
        // An explicit traking_enabled false keeps it off even though the host and port match.
        put(doc, tracked + ",\"traking_enabled\":false}");
        assertFalse(restart(true));
        put(doc, tracked + "}");
        // A second document with the same host and port gives the template search two hits, and
        // the agent must then stay off.
        put("/instance-heartbeat/_doc/other", tracked + "}");
        assertFalse(restart(true));
    }

    @Test
    public void j2eeInstanceLooksItsHeartbeatUpById() throws Exception {
        // Not standalone, so the heartbeat id is built from web2, shop and 8080 instead of the
        // host name, cfusion and 8500.
        start(false).updateJ2eeHostPort("web2", 8080, "shop", true);
        assertTrue(agent.intializeNodeWithEs(details(), 8080));
        agent.stop();
        String doc = "/instance-heartbeat/_doc/" + Utils.getInstanceId("web2", "shop", "8080");
        // This document has no host or port, so only a lookup by id can find it; its
        // traking_enabled false must keep monitoring off.
        put(doc, "{\"traking_enabled\":false}");
        assertFalse(restart(false));
        // refresh=true makes the delete visible to the next load.
        http("DELETE", doc + "?refresh=true", null);
        assertTrue(restart(false));
    }

    @Test
    public void reloadRenamesInstanceInHeartbeatAndFile() throws Exception {
        start(true);
        connect(8500);
        // A reload with a display name and dashboard URL must update both the heartbeat and the
        // saved file.
        agent.reload("web1", 8500, "Shop 1", "http://dash2", false);
        heartbeat(n -> fields(n, "host", "display_name").equals("web1|Shop 1"));
        assertEquals("Shop 1|http://dash2", fields(read(), "displayname", "pmtdashboardurl"));
        // An empty display name gives the host name as display_name, and a null dashboard URL
        // keeps the saved one.
        agent.reload("web1", 8500, "", null, false);
        heartbeat(n -> fields(n, "display_name").equals("web1"));
        assertEquals("web1|http://dash2", fields(read(), "displayname", "pmtdashboardurl"));
        // Only the saved settings are blanked: the asserts that follow require monitoring to stay
        // on and the live client to keep its port.
        agent.setBlankEsSetting("", 0);
        assertEquals("|0|", fields(read(), "elasticsearchhost", "elasticsearchport", "pmtdashboardurl"));
        assertTrue(agent.isMonitoringEnabled());
        assertEquals(port(), ES.getElasticSearchPort());
    }

    @Test
    public void stoppingEndsHeartbeatsClientAndMulticast() throws Exception {
        InMemoryMonitoringServiceImpl inMemory = new InMemoryMonitoringServiceImpl();
        inMemory.startMonitoring();
        ServiceFactory.setInMemoryMonitoringService(inMemory);
        start(true);
        // Starting the datastore agent must switch off an in-memory service that was already
        // running.
        assertFalse(inMemory.isMonitoringEnabled());
        connect(8500);
        agent.stopMonitoring();
        // stopMonitoring closes the client and turns SoftCache stats off together.
        assertTrue(ES.getRestClient() == null && !SoftCache.isStatsEnabled());
        long at = heartbeat(n -> true).path("time_stamp").asLong();
        // await returns quietly on timeout, so this waits the full 3 seconds for a new heartbeat,
        // and the next line fails if one came.
        await(() -> source().path("time_stamp").asLong() != at, 3000);
        assertEquals(at, source().path("time_stamp").asLong());
        // Multicast still listens: the dashboard's datastore message connects the agent again.
        byte[] esDetails = ("{\"type\":\"es_details\",\"host\":\"127.0.0.1\",\"port\":" + port() + "}").getBytes();
        multicast(esDetails);
        heartbeat(n -> n.path("time_stamp").asLong() > at);
        agent.disableMonitoring();
        assertFalse(agent.isMonitoringEnabled());
        // disableMonitoring clears the flag only; the client stays open.
        assertNotNull(ES.getRestClient());
        agent.stop();
        assertNull(ES.getRestClient());
        multicast(esDetails);
        // After stop, the same datagram must not reopen the client within 3 seconds, which shows
        // the listener has ended.
        await(() -> ES.getRestClient() != null, 3000);
        assertNull(ES.getRestClient());
    }

    @Test
    public void smallCallsReachWhatTheyName() throws Exception {
        ConfigMap settings = new ConfigMap();
        // A file holding only cfport 8600 must make getMonitoredPort return 8600.
        settings.put("cfport", 8600);
        writeSettings(settings);
        PasswordUtils seeds = PasswordUtils.getInstance();
        int observers = seeds.countObservers();
        start(true);
        // Starting adds the agent as one more observer of the password seed; the two setSeed calls
        // must then run without throwing.
        assertEquals(observers + 1, seeds.countObservers());
        seeds.setSeed("seed1");
        seeds.setSeed("seed2");
        assertEquals(8600, agent.getMonitoredPort());
        // Sums collection counts over every collector; callGC must raise the total.
        LongSupplier gcs = () -> ManagementFactory.getGarbageCollectorMXBeans().stream().mapToLong(g -> g.getCollectionCount())
                .sum();
        long before = gcs.getAsLong();
        agent.callGC();
        assertTrue(gcs.getAsLong() > before);
        int users = agent.getLoggedInUserCount();
        ActiveRequestMonitor.getInstance().userLoggedIn();
        // The logged-in count is read live from ActiveRequestMonitor, so one login raises it by
        // one.
        assertEquals(users + 1, agent.getLoggedInUserCount());
        agent.setCacheProperties(Map.of("maxelementsinmemory", 7));
        assertEquals(Map.of("maxelementsinmemory", 7), CacheTagHelper.getCacheProperties(null));
        assertTrue(agent.isInstanceOfMonitoringService(agent) && !agent.isInstanceOfMonitoringService(new Object()));
        assertSame(ES, agent.getDatastoreClient());
        assertSame(MonitoringServiceUtilsImpl.getInstance(), agent.getMonitoringServiceUtils());
        AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        // The task must run repeatedly: at least three times within the 20-second wait.
        agent.scheduleTask(task, 20);
        await(() -> runs.get() >= 3, 20000);
        agent.cancelTask(task);
        int n = runs.get();
        // One extra run is allowed, for a run already under way when cancelTask is called. The
        // wait gives a second extra run half a second to appear, and the assertion rejects it.
        await(() -> runs.get() > n + 1, 500);
        assertTrue(n >= 3 && runs.get() <= n + 1);
    }

    /**
     * Registers the new agent with ServiceFactory before start, and returns it so callers can
     * chain stop or other calls.
     */
    private MonitoringServiceImpl start(boolean standalone) throws Exception {
        agent = new MonitoringServiceImpl(file);
        agent.setStandaloneCF(standalone);
        ServiceFactory.setMonitoringService(agent);
        agent.start();
        return agent;
    }

    /**
     * Reports whether loading alone turned monitoring on, then stops the agent and closes the
     * client so the next restart connects anew.
     */
    private boolean restart(boolean standalone) throws Exception {
        boolean on = start(standalone).isMonitoringEnabled();
        agent.stop();
        closeClient();
        return on;
    }

    // A load that finds tracking off leaves the client open, and stop() does not close it.
    private static void closeClient() {
        if (ES.getRestClient() != null) {
            ES.closeConnection();
        }
    }

    private static ESDetails details() throws Exception {
        ESDetails d = new ESDetails();
        d.setElasticSearchHost("127.0.0.1");
        d.setElsaticSearchPort(port());
        d.setElasticSearchProtocol("http");
        d.setUsername("elastic");
        d.setPassword("secret");
        d.setPMTDashboardUrl("http://dash");
        return d;
    }

    private void connect(int cfPort) throws Exception {
        assertTrue(agent.intializeNodeWithEs(details(), cfPort));
        heartbeat(n -> true);
    }

    /**
     * Polls for up to 30 seconds. A missing document gives a missing node, which is not an object.
     * hb keeps the last read so a failed assertion shows it.
     */
    private static JsonNode heartbeat(Predicate<JsonNode> until) throws Exception {
        JsonNode[] hb = {null};
        await(() -> (hb[0] = source()).isObject() && until.test(hb[0]), 30000);
        assertTrue("heartbeat " + hb[0], hb[0].isObject() && until.test(hb[0]));
        return hb[0];
    }

    private static JsonNode source() {
        return get("/instance-heartbeat/_doc/" + CONF.getInstanceId()).path("_source");
    }

    /**
     * Accepts a ConfigMap or a JsonNode; an absent name gives empty text, so the names a and b on
     * {a:1} give "1|".
     */
    private static String fields(Object from, String... names) {
        JsonNode node = JSON.valueToTree(from);
        return String.join("|", Arrays.stream(names).map(name -> node.path(name).asText()).toArray(String[]::new));
    }

    /**
     * Wraps checked exceptions so the method can be called inside await's lambdas.
     */
    private static JsonNode get(String path) {
        try {
            return JSON.readTree(http("GET", path, null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(String path, String body) throws Exception {
        http("PUT", path + "?refresh=true", body);
    }

    /**
     * A datagram sent to this group and port must reach the agent's listener, as the multicast
     * test expects.
     */
    private static void multicast(byte[] m) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(m, m.length, InetAddress.getByName("229.0.0.3"), 46864));
        }
    }

    /**
     * The file holds a one-element Vector around the settings map, the form writeSettings writes.
     */
    private ConfigMap read() throws Exception {
        try (XMLDecoder in = new XMLDecoder(new FileInputStream(file))) {
            return (ConfigMap) ((Vector<?>) in.readObject()).get(0);
        }
    }

    /**
     * Runs in the child JVM of loadKeepsInstanceIdentityUntilReset. It exits explicitly so that
     * threads the agent started cannot keep that JVM alive and block waitFor.
     */
    public static class Reset {
        public static void main(String[] args) throws Exception {
            new MonitoringServiceImpl(CFService.getFile("neo-monitoring.xml")).start();
            System.exit(0);
        }
    }
}
