// Stand-in for the host server's cache helper: keeps the cache properties per cache name.
package coldfusion.tagext.io.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheTagHelper {
	private static final Map<String, Map> properties = new ConcurrentHashMap<>();

	// A null cache name means the default cache.
	public static void setCacheProperties(Map props, String cacheName) {
		properties.put(cacheName == null ? "" : cacheName, new HashMap(props));
	}

	public static Map getCacheProperties(String cacheName) {
		return properties.get(cacheName == null ? "" : cacheName);
	}
}
