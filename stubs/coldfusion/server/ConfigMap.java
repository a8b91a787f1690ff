// Stand-in for the host server's settings map, the element stored in a service's settings file.
package coldfusion.server;

import java.util.HashMap;

public class ConfigMap extends HashMap<Object, Object> {
	public ConfigMap() {
	}
}
