/*
 * Helpers that every monitoring test shares. port starts one local datastore node, the first time
 * it is called, and all other helpers reach the node through it. serverRoot and writeSettings
 * prepare the folder and the settings file that the agent reads. The port and the node live for
 * the whole JVM, while each serverRoot call points coldfusion.rootdir at a new temporary folder.
 */
package coldfusion.monitor;

import coldfusion.server.CFService;
import coldfusion.server.ConfigMap;

import datastore.ElasticsearchNode;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * One real datastore node per test JVM, plain HTTP to it (the dashboard server's part), and a
 * server root folder holding the example's first-run settings file.
 */
public final class TestDatastore {
    /**
     * 0 until the node is started; later calls reuse the port.
     */
    private static int port;

    /**
     * synchronized so that callers racing on the first call start only one node.
     */
    public static synchronized int port() throws Exception {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            ElasticsearchNode.start(port, Files.createTempDirectory("esdata"));
        }
        return port;
    }

    /** Agent settings pointing at the node; bulks are flushed every second. */
    public static ConfigMap settings() throws Exception {
        ConfigMap settings = new ConfigMap();
        settings.put("elasticsearchhost", "127.0.0.1");
        settings.put("elasticsearchport", port());
        settings.put("esflushinterval", 1);
        return settings;
    }

    /** Sends a request to the node and returns the body; refreshes first so searches see all. */
    public static String http(String method, String path, String body) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + port();
        client.send(HttpRequest.newBuilder(URI.create(base + "/_refresh")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.discarding());
        // The method name is passed through as given, so DELETE, PUT and POST share this path; a
        // null body sends none.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        // Error statuses are not thrown. The error JSON comes back as the body, and callers see it
        // as missing fields.
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Number of documents in an index pattern, -1 when there is none. */
    public static long count(String index) throws Exception {
        String body = http("GET", "/" + index + "/_count", null);
        int at = body.indexOf("\"count\":");
        // Parses by hand: the 8 characters of "count": are skipped, so {"count":42,"_shards":{}}
        // gives 42 after splitting at the first comma or brace. A missing index returns a body
        // without count, which gives -1.
        return at < 0 ? -1 : Long.parseLong(body.substring(at + 8).split("[,}]")[0]);
    }

    /**
     * Polls every 100 ms and returns quietly when time runs out, so callers must check the
     * condition again. Some tests use the timeout on purpose to show that something does not
     * happen.
     */
    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /** A fresh server root (server/cfusion) with the example's settings file; the host reads it from now on. */
    public static File serverRoot() throws Exception {
        // Each call makes a new temporary folder. The source path is relative, so the tests must
        // run from the project root.
        File root = Files.createTempDirectory("server").resolve("cfusion").toFile();
        root.mkdirs();
        Files.copy(Path.of("stubs/server/cfusion/neo-monitoring.xml"), new File(root, "neo-monitoring.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("coldfusion.rootdir", root.getPath());
        return root;
    }

    /** Writes the agent's settings file in the form the host's ServiceBase reads. */
    public static void writeSettings(ConfigMap settings) throws Exception {
        try (XMLEncoder out = new XMLEncoder(new FileOutputStream(CFService.getFile("neo-monitoring.xml")))) {
            // Wrapped in a one-element Vector, which readers unwrap with get(0).
            out.writeObject(new Vector<>(List.of(settings)));
        }
    }
}
