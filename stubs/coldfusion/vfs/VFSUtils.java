// Stand-in for the host server's in-memory file system: metadata of the files it holds.
package coldfusion.vfs;

import coldfusion.runtime.Struct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VFSUtils {
	private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public static Map getGlobalVFSMetaData() {
		long used = 0;
		for (byte[] content : files.values()) {
			used += content.length;
		}
		Struct meta = new Struct();
		meta.put("files", files.size());
		meta.put("used", used);
		return meta;
	}
}
