// Starts a real Elasticsearch node (from Maven Central's packages) for runs and tests; it is not part of the agent.
package datastore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.script.mustache.MustachePlugin;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchNode extends Node {

    private ElasticsearchNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> settings.get("node.name")),
                List.of(Netty4Plugin.class, MustachePlugin.class), true);
    }

    public static ElasticsearchNode start(int port, Path dataDir) throws Exception {
        configureLogging();
        Settings settings = Settings.builder()
                .put("path.home", dataDir.toAbsolutePath().toString())
                .put("node.name", "datastore-" + port)
                .put("cluster.name", "datastore-" + port)
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                // a near-full disk would otherwise make indices read-only
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        ElasticsearchNode node = new ElasticsearchNode(settings);
        node.start();
        // HTTP is bound once start() returns; wait until the cluster can serve requests
        URL url = new URL("http://127.0.0.1:" + port + "/_cluster/health?wait_for_status=yellow&timeout=60s");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (conn.getResponseCode() != 200) {
            node.close();
            throw new IllegalStateException("Elasticsearch node not ready: HTTP " + conn.getResponseCode());
        }
        return node;
    }

    // Console at WARN, no log4j shutdown hook (the node is closed by our own hook).
    private static void configureLogging() {
        ConfigurationBuilder<BuiltConfiguration> b = ConfigurationBuilderFactory.newConfigurationBuilder();
        b.setConfigurationName("datastore").setShutdownHook("disable");
        b.add(b.newAppender("console", "Console").addAttribute("target", "SYSTEM_ERR")
                .add(b.newLayout("PatternLayout").addAttribute("pattern", "%d{HH:mm:ss} %-5p [%c{1}] %m%n")));
        b.add(b.newRootLogger(Level.WARN).add(b.newAppenderRef("console")));
        BuiltConfiguration config = b.build();
        if (!"datastore".equals(Configurator.initialize(config).getConfiguration().getName())) {
            Configurator.reconfigure(config);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "esdata");
        long t0 = System.currentTimeMillis();
        ElasticsearchNode node = start(port, dataDir);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Elasticsearch " + org.elasticsearch.Version.CURRENT + " on http://127.0.0.1:" + port
                + " (data " + dataDir.toAbsolutePath() + ", started in " + (System.currentTimeMillis() - t0) + " ms)");
        Thread.currentThread().join();
    }
}
