/*
 * Joins a multicast group and runs a daemon listener thread that decodes each datagram as UTF-8
 * JSON and dispatches on its type to the monitoring agent. startMulticastService opens and joins
 * the socket and starts the listener; broadcastNodeUpMessage and stopMulticastService do nothing
 * until a start has succeeded. stop clears the socket field first, then leaves the group and
 * closes the socket, which ends the listener's blocking receive. start and stop are synchronized
 * against each other, and the field is volatile so the sender reads it without locking. es_details
 * messages pass datastore details to the agent; node_removed for this node's uuid calls
 * setBlankEsSetting.
 */
package coldfusion.monitor.discovery;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.module.MonitoringServiceImpl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the dashboard server over a multicast group, one JSON object per datagram:
 * sends {"type":"node_up", ...heartbeat fields}; receives
 * {"type":"es_details","host","port","protocol","username","password","dashboard_url","cfport"}
 * and {"type":"node_removed","uuid","host","port"}.
 */
public class CFMonitoringMulticastService {

    private Logger logger = CFLogs.MONITOR_LOG;
    private final ObjectMapper mapper = new ObjectMapper();
    private final String groupIp;
    private final int port;
    private final MonitoringServiceImpl agent;
    private InetSocketAddress group;
    private volatile MulticastSocket socket;
    private Thread listener;

    public CFMonitoringMulticastService(String groupIp, int port, MonitoringServiceImpl agent) {
        this.groupIp = groupIp;
        this.port = port;
        this.agent = agent;
    }

    public synchronized void startMulticastService() {
        if (socket != null) {
            return;
        }
        MulticastSocket s = null;
        try {
            group = new InetSocketAddress(InetAddress.getByName(groupIp), port);
            // Binds to the group's port so datagrams sent to the group reach this socket; node_up
            // messages go out to the same port.
            s = new MulticastSocket(port);
            // Loopback is on, so this node also receives its own node_up messages, which handle
            // ignores.
            s.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
            s.joinGroup(group, null);
            // Set only after the join succeeds, so a failed start leaves socket null and a later
            // start can retry.
            socket = s;
            // The listener gets this socket itself rather than the field, so its loop tests the
            // socket it reads from even after stop has cleared the field.
            MulticastSocket joined = s;
            listener = new Thread(() -> listen(joined), "monitor-multicast-listener");
            listener.setDaemon(true);
            listener.start();
            logger.info("Joined multicast group " + groupIp + ":" + port);
        } catch (IOException ex) {
            // Closes a socket that was opened but not joined, which releases the port.
            if (s != null) {
                s.close();
            }
            logger.error("Could not join multicast group " + groupIp + ":" + port, ex);
        }
    }

    public void broadcastNodeUpMessage() {
        // Read once into a local so a concurrent stop cannot null it between the check and the
        // send.
        MulticastSocket s = socket;
        if (s == null) {
            return;
        }
        try {
            Map<?, ?> heartBeat = agent.getHeartBeat();
            // Copied so the type key is added without changing the agent's map; a heartbeat field
            // named type is overwritten.
            Map<Object, Object> message = new HashMap<>(heartBeat);
            message.put("type", "node_up");
            byte[] data = JSONConverter.toJson(message).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(data, data.length, group));
        } catch (IOException ex) {
            logger.error("Could not send node up message to " + groupIp + ":" + port, ex);
        }
    }

    public synchronized void stopMulticastService() {
        MulticastSocket s = socket;
        if (s == null) {
            return;
        }
        // Cleared before closing, so broadcasts and a second stop already see the service as
        // stopped.
        socket = null;
        try {
            // A failed leave is only logged; the socket is closed anyway.
            s.leaveGroup(group, null);
        } catch (IOException ex) {
            logger.warn("Could not leave multicast group " + groupIp + ":" + port + ": " + ex.getMessage());
        }
        s.close();
        // The closed socket ends the listener's receive.
        if (listener != Thread.currentThread()) {
            try {
                // Waits at most two seconds; if the listener is still inside handle, stop returns
                // and the thread ends on its own.
                listener.join(2000);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
        listener = null;
    }

    private void listen(MulticastSocket s) {
        // 65536 bytes holds any UDP datagram, so no message is cut short; the buffer is reused
        // because each String copies the bytes before the next receive.
        byte[] buf = new byte[65536];
        while (!s.isClosed()) {
            // A new packet each time restores the full length; a reused one would keep the
            // previous message's shorter length and truncate the next.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (IOException ex) {
                // An exception after close is how the loop normally ends, so it is not logged, and
                // the loop test then exits.
                if (!s.isClosed()) {
                    logger.error("Error receiving multicast message", ex);
                }
                continue;
            }
            try {
                // Only the received length is decoded, not the rest of the buffer.
                handle(new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
            } catch (Exception ex) {
                logger.error("Error handling multicast message from " + packet.getSocketAddress(), ex);
            }
        }
    }

    private void handle(String text) {
        JsonNode msg;
        try {
            msg = mapper.readTree(text);
        } catch (JsonProcessingException ex) {
            logger.warn("Ignored malformed multicast message: " + ex.getOriginalMessage());
            return;
        }
        // Arrays, scalars and empty input stop here, so the switch only sees JSON objects.
        if (msg == null || !msg.isObject()) {
            logger.warn("Ignored multicast message that is not a JSON object");
            return;
        }
        // A missing type reads as an empty string and falls to the default branch.
        String type = msg.path("type").asText();
        switch (type) {
            // Every node's node_up, this node's own included through loopback, is accepted and
            // ignored.
            case "node_up":
                return;
            case "es_details":
                // asInt gives 0 for a missing or non-numeric port, so such a message is dropped; a
                // port sent as a numeric string such as "9200" still passes.
                if (msg.path("host").asText().isEmpty() || msg.path("port").asInt() <= 0) {
                    logger.warn("Ignored es_details message without host or port");
                    return;
                }
                ESDetails details = new ESDetails();
                details.setElasticSearchHost(msg.path("host").asText());
                details.setElsaticSearchPort(msg.path("port").asInt());
                // A missing, null or empty protocol becomes http; credentials and dashboard url
                // become empty strings.
                details.setElasticSearchProtocol(text(msg, "protocol", "http"));
                details.setUsername(text(msg, "username", ""));
                details.setPassword(text(msg, "password", ""));
                details.setPMTDashboardUrl(text(msg, "dashboard_url", ""));
                // Without cfport the details apply to this instance's own port from Configuration.
                int cfPort = msg.hasNonNull("cfport") ? msg.get("cfport").asInt() : Integer.parseInt(Configuration.INSTANCE.getInstancePort());
                logger.info("Datastore details received for " + details.getElasticSearchHost() + ":" + details.getElsaticSearchPort());
                agent.intializeNodeWithEs(details, cfPort);
                return;
            case "node_removed":
                // Only a message naming this node's uuid acts; equals is called on the message's
                // text, so a null uuid in Configuration never matches.
                if (msg.path("uuid").asText().equals(Configuration.INSTANCE.getUuid())) {
                    logger.info("This node was removed from the dashboard");
                    // A missing port is passed as 0 and a missing host as an empty string.
                    agent.setBlankEsSetting(text(msg, "host", ""), msg.path("port").asInt(0));
                }
                return;
            default:
                logger.warn("Ignored multicast message of unknown type '" + type + "'");
        }
    }

    // A field's text; def when it is missing, null or empty.
    private static String text(JsonNode msg, String field, String def) {
        JsonNode value = msg.get(field);
        // asText of an object or array is empty, so such a value also gives the default.
        return value == null || value.isNull() || value.asText().isEmpty() ? def : value.asText();
    }
}
