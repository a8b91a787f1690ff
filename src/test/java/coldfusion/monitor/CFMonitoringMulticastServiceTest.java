/*
 * Exercises the agent's multicast protocol from the dashboard server's side. One static socket
 * joins the group on a free port that the agent's settings also name; it sends JSON messages to
 * the agent and reads what the agent broadcasts. The agent is built once for the class, on a
 * settings file written with a flush interval of 1. The tests share that agent, its settings file
 * and Configuration.INSTANCE, so the stop test restarts it in finally. Outcomes are observed
 * through the settings file and the datastore's heartbeat document.
 */
package coldfusion.monitor;

import static coldfusion.monitor.TestDatastore.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.monitor.module.MonitoringServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class CFMonitoringMulticastServiceTest {
    static final ObjectMapper JSON = new ObjectMapper();
    static File file;
    static InetAddress group;
    static int port;
    // The dashboard server's side of the group.
    static MulticastSocket peer;
    static MonitoringServiceImpl agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        TestDatastore.serverRoot();
        // This is the fixed server port the es_details test expects to see in the heartbeat when a
        // message carries no cfport.
        System.setProperty("coldfusion.port", "8611");
        // Binding port 0 asks the OS for a free port number, which the group then uses.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        ConfigMap settings = new ConfigMap();
        settings.put("esflushinterval", 1);
        settings.put("multicastport", port);
        TestDatastore.writeSettings(settings);
        file = CFService.getFile("neo-monitoring.xml");
        group = InetAddress.getByName("229.0.0.3");
        peer = new MulticastSocket(port);
        peer.joinGroup(new InetSocketAddress(group, port), null);
        // The 30-second timeout makes receive throw instead of hanging when an expected message
        // never comes.
        peer.setSoTimeout(30000);
        agent = new MonitoringServiceImpl(file);
        ServiceFactory.setMonitoringService(agent);
        agent.start();
    }

    static void send(String text) throws Exception {
        byte[] data = text.getBytes(UTF_8);
        // Messages go to the group, so the peer also receives its own datagrams, and receive must
        // skip past them.
        peer.send(new DatagramPacket(data, data.length, group, port));
    }

    static String removed(String uuid, String host) {
        return "{\"type\":\"node_removed\",\"uuid\":\"" + uuid + "\",\"host\":\"" + host + "\",\"port\":9200}";
    }

    // The next message in the group whose field has the value.
    static JsonNode receive(String field, String value) throws Exception {
        // 64 KiB is above the largest UDP payload, so no datagram is truncated.
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            peer.receive(p);
            try {
                JsonNode msg = JSON.readTree(new String(buf, 0, p.getLength(), UTF_8));
                // path returns a missing node for an absent field and for a non-object message
                // such as [1,2]. Its asText is empty, so such messages are skipped instead of
                // failing the test.
                if (value.equals(msg.path(field).asText())) {
                    return msg;
                }
            } catch (JsonProcessingException e) {
                // the test's own malformed message
            }
        }
    }

    static boolean settingsHave(String text) {
        try {
            return Files.readString(file.toPath()).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    static JsonNode heartbeat() {
        try {
            String id = Configuration.INSTANCE.getInstanceId();
            return JSON.readTree(TestDatastore.http("GET", "/instance-heartbeat/_doc/" + id, null)).path("_source");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void reloadAnnouncesNodeToGroup() throws Exception {
        // A new display name makes the agent broadcast node_up; receive picks it out by that name
        // among the other group traffic.
        agent.reload(Configuration.INSTANCE.getServerHostName(), 0, "announced", null, false);
        JsonNode msg = receive("display_name", "announced");
        assertEquals("node_up", msg.path("type").asText());
        assertEquals(Configuration.INSTANCE.getUuid(), msg.path("uuid").asText());
        assertEquals(Configuration.INSTANCE.getInstanceId(), msg.path("instance_id").asText());
    }

    // A datastore where nothing listens, then the right one without cfport: this server's port.
    @Test
    public void datastoreDetailsConnectAgent() throws Exception {
        // es is the test datastore's port, and closed is a port just freed, so nothing should be
        // listening on it.
        int es = TestDatastore.port(), closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        send("{\"type\":\"es_details\",\"host\":\"127.0.0.1\",\"port\":" + closed + "}");
        send("{\"type\":\"es_details\",\"host\":\"127.0.0.1\",\"port\":" + es + "}");
        // Reaching port 8611 shows the agent passed over the dead datastore and fell back to the
        // coldfusion.port property because cfport was absent.
        await(() -> heartbeat().path("port").asInt() == 8611, 30000);
        assertTrue(heartbeat().path("instance_id").asText().endsWith("_8611"));
        // A later message that carries cfport overrides the port the heartbeat reports, while
        // es_port stays the datastore's port.
        send("{\"type\":\"es_details\",\"host\":\"127.0.0.1\",\"port\":" + es + ",\"cfport\":8512}");
        await(() -> heartbeat().path("port").asInt() == 8512, 30000);
        assertEquals(8512, heartbeat().path("port").asInt());
        assertEquals(es, heartbeat().path("es_port").asInt());
    }

    @Test
    public void malformedAndForeignMessagesAreIgnored() throws Exception {
        send("{oops");
        send("[1,2]");
        send(removed("another-node", "other.invalid"));
        // Reading the test's own node_removed back shows the datagram reached the group before its
        // absence from the settings is checked.
        receive("host", "other.invalid");
        // This short await is expected to time out, because a node_removed for another uuid must
        // not write its host into the settings.
        await(() -> settingsHave("other.invalid"), 1500);
        assertFalse(settingsHave("other.invalid"));
        send(removed(Configuration.INSTANCE.getUuid(), "removed.invalid"));
        // Only a node_removed that names this instance's uuid writes its host into the settings
        // file.
        await(() -> settingsHave("removed.invalid"), 30000);
        assertTrue(settingsHave("removed.invalid"));
    }

    @Test
    public void stopEndsListener() throws Exception {
        agent.stop();
        try {
            send(removed(Configuration.INSTANCE.getUuid(), "stopped.invalid"));
            // The echo confirms the datagram reached the group, so an unchanged settings file
            // means the stopped agent no longer listens.
            receive("host", "stopped.invalid");
            await(() -> settingsHave("stopped.invalid"), 1500);
            assertFalse(settingsHave("stopped.invalid"));
        } finally {
            // The agent is restarted in finally because every test in the class shares it.
            agent.start();
        }
    }
}
