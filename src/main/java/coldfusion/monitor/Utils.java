/*
 * One static helper that builds the instance id stored in Configuration, joining host, name and
 * port with underscores.
 */
package coldfusion.monitor;

public class Utils {

    /**
     * Builds the id of an instance from host, name and port, e.g. "web1_cfusion_8500".
     * Characters other than [A-Za-z0-9._-] become '_' so the id is safe in a URL path.
     */
    public static String getInstanceId(String host, String name, String port) {
        // Null parts become empty, so a null port gives "web1_cfusion_".
        String id = (host == null ? "" : host) + "_" + (name == null ? "" : name) + "_" + (port == null ? "" : port);
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
